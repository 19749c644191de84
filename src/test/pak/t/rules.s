7 a,6
7 b,4
7 sum,0
7 dif,0
7 pro,0
7 quo,0
7 rem,0
7 cpy,0
7 lit,0
7 yes,0
7 no,0
8 sum=a+b
8 dif=a-b
8 pro=a*b
8 quo=a/b
8 rem=a%b
8 cpy=b
8 lit=42
9 a>5
8 yes=1
a
9 a<5
8 no=1
a
8 ms=4
;
8 lit=0

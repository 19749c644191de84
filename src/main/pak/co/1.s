M /s1.pak
3 /m1,/tiles.png
0 2,13
> u
< 1,d,5,2
< 1,d,10,1
< 1,d,16,2
8 ms=1
I

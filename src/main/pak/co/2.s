M /s2.pak
3 /m2,/tiles.png
0 2,2
> r
< 2,d,10,6
< 2,d,17,8
< 1,d,6,12
8 ms=2
I

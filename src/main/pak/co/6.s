M /s6.pak
3 /m6,/tiles.png
0 2,13
> u
< 6,d,8,3
d 1,2
8 ms=6
I

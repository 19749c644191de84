M /s4.pak
3 /m4,/tiles.png
0 2,5
> r
< 4,l,9,4
< 4,l,13,8
< 4,l,17,2
8 ms=4
I

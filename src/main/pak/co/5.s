M /s5.pak
3 /m5,/tiles.png
0 6,11
> u
< 5,d,5,2
8 ms=5
I

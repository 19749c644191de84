M /s3.pak
3 /m3,/tiles.png
0 5,9
> u
< 3,r,0,1
< 1,d,9,4
8 ms=3
I

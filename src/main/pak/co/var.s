7 ms,0
7 tb,0
7 RZ,0
7 HT,0

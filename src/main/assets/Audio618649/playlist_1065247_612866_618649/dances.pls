[playlist]
NumberOfEntries=2
File1=02_dance_one.wav
Title1=First dance
Length1=1
File2=03_dance_two.wav
Title2=Second dance
Length2=1
Version=2

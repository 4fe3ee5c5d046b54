package com.altarel.IMP.equalizer;

parcelable HXEqualizer;

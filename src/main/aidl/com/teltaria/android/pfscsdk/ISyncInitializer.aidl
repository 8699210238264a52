package com.teltaria.android.pfscsdk;

interface ISyncInitializer {
    int initiate(inout Bundle inOut);
}

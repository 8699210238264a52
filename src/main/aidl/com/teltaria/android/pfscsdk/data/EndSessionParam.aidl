package com.teltaria.android.pfscsdk.data;

parcelable EndSessionParam;

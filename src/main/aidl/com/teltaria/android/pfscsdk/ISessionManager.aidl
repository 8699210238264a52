package com.teltaria.android.pfscsdk;

import com.teltaria.android.pfscsdk.ISyncListener;

interface ISessionManager {
    int startSyncWithCallback(String syncMode, in Bundle extras, ISyncListener listener);
    int stopSync(in Uri store, in Bundle extras);
    int getSyncSessionStatus(in Uri store);
}

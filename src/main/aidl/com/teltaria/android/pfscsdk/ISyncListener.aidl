package com.teltaria.android.pfscsdk;

interface ISyncListener {
    void onPauseSession(in Bundle extras);
    void onEndSession(in Bundle extras);
    void onMessageCompleted(in Bundle extras);
    void onRejectedRecord(in Bundle extras);
    void onSkippedRecord(in Bundle extras);
}

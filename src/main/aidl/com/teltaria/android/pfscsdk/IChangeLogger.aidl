package com.teltaria.android.pfscsdk;

interface IChangeLogger {
    void beginTransaction();
    void endTransaction(boolean commit);
    String[] getServerRecordUris(in Uri[] records);
    int registerInsertRecord(in Uri record, in ContentValues header, in Bundle extras);
    int registerUpdateRecord(in Uri record, in ContentValues header, in Bundle extras);
    int registerDeleteRecord(in Uri record, in Bundle extras);
    int getRecordSyncStatus(in Uri record);
    int resetAllRecordsSyncStatus(in Uri store, in Bundle extras);
}

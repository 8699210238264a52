/*
 * Keeps a persistent set of record keys whose registered body still has to be sent, as a single
 * shared key-value store. Marking a record stores the value 1 under its key, and a record counts
 * as pending whenever a lookup of its key returns non-null.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.Context;

import com.teltaria.android.pfscsdk.impl.KeyValueDatabase;

/**
 * Records whose registered body is waiting to be sent (by record URI).
 */
public class PendedRecordDatabase extends KeyValueDatabase {

    /**
     * Private so that getInstance is the only way to get one; it opens the store file at schema
     * version 1.
     */
    private PendedRecordDatabase(Context context) {
        super(context, "pfscsdk_pendedrecord.db", 1);
    }

    public static PendedRecordDatabase getInstance(Context context) {
        return instance(PendedRecordDatabase.class, context, PendedRecordDatabase::new);
    }

    /**
     * Returns whatever put reports, so a false result means the mark was not written.
     */
    public boolean setBodyPending(String record) {
        return put(record, 1L);
    }

    public boolean isBodyPending(String record) {
        return get(record) != null;
    }
}

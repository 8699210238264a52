/*
 * Keeps a set of header properties per record URI in a key-value store, written with putHeader and
 * read back with getHeader.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.content.Context;

import com.teltaria.android.pfscsdk.impl.KeyValueDatabase;

/**
 * Registered header properties waiting to be sent (by record URI).
 */
public class PendedPropertyDatabase extends KeyValueDatabase {

    private PendedPropertyDatabase(Context context) {
        super(context, "pfscsdk_pendedproperty.db", 1);
    }

    public static PendedPropertyDatabase getInstance(Context context) {
        return instance(PendedPropertyDatabase.class, context, PendedPropertyDatabase::new);
    }

    public boolean putHeader(String record, ContentValues header) {
        return putAll(record, header);
    }

    /** The header, or null if none is waiting. */
    public ContentValues getHeader(String record) {
        ContentValues header = getAll(record);
        // An empty result becomes null, so a stored empty header reads as none waiting.
        return header.size() == 0 ? null : header;
    }
}

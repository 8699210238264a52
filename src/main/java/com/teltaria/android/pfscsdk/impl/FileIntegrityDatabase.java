/*
 * Stores two named values, size and mtime, per record key. ChangeLogger writes them when a body is
 * registered, and RecordIOProviderImpl compares them with the file before reading the body.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;

/**
 * Size and modification time of each registered body (by record URI), to tell whether the file
 * changed after it was registered.
 */
public class FileIntegrityDatabase extends KeyValueDatabase {

    private FileIntegrityDatabase(Context context) {
        super(context, "pfscsdk_integrity.db", 1);
    }

    public static FileIntegrityDatabase getInstance(Context context) {
        return instance(FileIntegrityDatabase.class, context, FileIntegrityDatabase::new);
    }

    /** Records the file as it is now. */
    public boolean put(String record, File file) {
        ContentValues values = new ContentValues();
        // Both values go through putAll, which replaces any earlier pair for the record.
        values.put("size", file.length());
        values.put("mtime", file.lastModified());
        return putAll(record, values);
    }

    /** False if the file differs from what was recorded; true if it matches or nothing was. */
    public boolean isUnchanged(String record, File file) {
        ContentValues values = getAll(record);
        // An empty result means nothing was recorded, so the file passes. Otherwise both length
        // and modification time must equal what put saw, so a file rewritten to the same size but
        // with a newer time fails.
        return values.size() == 0 || (values.getAsLong("size") == file.length()
                && values.getAsLong("mtime") == file.lastModified());
    }
}

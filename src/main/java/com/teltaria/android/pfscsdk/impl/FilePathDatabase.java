/*
 * Keeps one value per record key, the body file path, using the single-value form of
 * KeyValueDatabase. Unlike the other databases, it is opened by initiate, fetched without a
 * context and closed by dispose.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;

/**
 * The body file of each registered record (by record URI).
 */
public class FilePathDatabase extends KeyValueDatabase {

    private FilePathDatabase(Context context) {
        super(context, "pfscsdk_filepath.db", 2);
    }

    public static boolean initiate(Context context) {
        return open(FilePathDatabase.class, context, FilePathDatabase::new);
    }

    public static FilePathDatabase getInstance() {
        // Null before initiate has run or after dispose.
        return instance(FilePathDatabase.class);
    }

    public static void dispose() {
        close(FilePathDatabase.class);
    }

    public String getPath(String record) {
        Object path = get(record);
        return path == null ? null : path.toString();
    }

    public boolean setPath(String record, String path) {
        return put(record, path);
    }
}

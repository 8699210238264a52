/*
 * Fetches a file row's server guid through the content resolver by row id, as a body download
 * needs it.
 */
package com.brivelor.sync;

import android.content.Context;
import android.database.Cursor;

import com.brivelor.sync.provider.DatabaseHelper;

/**
 * Looks up what a body download needs from the files table.
 */
class DownloadHelper {

    /**
     * @return the server guid of the file row, or null if the row is missing or not yet synced
     */
    static String getFileGUID(Context context, int fileID) {
        Cursor c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                new String[] { "guid" }, "_id=?", new String[] { Integer.toString(fileID) }, null);
        // A null cursor or no matching row gives null, and the cursor is closed in every case,
        // including when reading throws.
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}

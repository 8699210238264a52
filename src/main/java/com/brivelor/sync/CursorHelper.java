/*
 * Column-by-name reads of the cursor's current row; getColumnIndex returns -1 for an unknown
 * column, which both methods turn into a default instead of an error.
 */
package com.brivelor.sync;

import android.database.Cursor;

/**
 * Reads a cursor's column by name; a column missing from the cursor reads as null or 0.
 */
class CursorHelper {

    static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }
}

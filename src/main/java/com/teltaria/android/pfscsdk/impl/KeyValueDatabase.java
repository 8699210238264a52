/*
 * Gives each subclass its own SQLite file holding table kv, whose rows are (key k, name n, value
 * v) with (k, n) unique. A static map keeps one shared instance per subclass. Subclasses store
 * several named values per key through putAll and getAll, or one value under the empty name
 * through put and get. Reads and writes on an instance are synchronized on it, and instance lookup
 * is synchronized on the class.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Base of the SDK databases: one table of values by key and name (name "" for a single value per
 * key). Values keep their SQLite type. A version change drops the old data.
 */
public abstract class KeyValueDatabase extends SQLiteOpenHelper {

    /**
     * Holds one instance per concrete subclass, keyed by its Class, and is touched only inside the
     * synchronized static methods.
     */
    private static final Map<Class<?>, KeyValueDatabase> INSTANCES = new HashMap<Class<?>, KeyValueDatabase>();

    /**
     * Kept so instance() can tell whether a cached instance was built for the same application
     * context.
     */
    private final Context context;

    protected KeyValueDatabase(Context context, String name, int version) {
        super(context.getApplicationContext(), name, null, version);
        this.context = context.getApplicationContext();
    }

    /** The open instance of type for the application of context, created if needed. */
    protected static synchronized <T extends KeyValueDatabase> T instance(Class<T> type, Context context,
            Function<Context, T> create) {
        KeyValueDatabase db = INSTANCES.get(type);
        // A cached instance built for another application context is replaced by a new one.
        if (db == null || db.context != context.getApplicationContext()) {
            db = create.apply(context);
            INSTANCES.put(type, db);
        }
        return type.cast(db);
    }

    /** The open instance of type, or null. */
    protected static synchronized <T extends KeyValueDatabase> T instance(Class<T> type) {
        return type.cast(INSTANCES.get(type));
    }

    /** Opens the instance of type; false if its database cannot be opened. */
    protected static <T extends KeyValueDatabase> boolean open(Class<T> type, Context context,
            Function<Context, T> create) {
        try {
            // getWritableDatabase forces the file to be created or migrated now, so an open
            // failure shows up here as false rather than on first use.
            instance(type, context, create).getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /** Closes the instance of type. */
    protected static synchronized void close(Class<?> type) {
        KeyValueDatabase db = INSTANCES.remove(type);
        if (db != null) {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // v has no declared type, so SQLite keeps each value's own storage class, and getAll reads
        // it back by that class.
        db.execSQL("CREATE TABLE kv (k TEXT NOT NULL, n TEXT NOT NULL, v, PRIMARY KEY (k, n))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, drops every stored value and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS kv");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /** Replaces the values of key: each entry of values is stored under its name. */
    protected synchronized boolean putAll(String key, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes putAll a full replacement: names missing from values disappear,
            // and an empty values removes the key entirely.
            db.delete("kv", "k=?", new String[] { key });
            for (String name : values.keySet()) {
                ContentValues row = new ContentValues();
                row.put("k", key);
                row.put("n", name);
                Utility.put(row, "v", values.get(name));
                // insert returns -1 on failure. Returning false here skips
                // setTransactionSuccessful, so the finally block also rolls back the delete.
                if (db.insert("kv", null, row) < 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** The values of key by name (empty if none). */
    protected synchronized ContentValues getAll(String key) {
        ContentValues values = new ContentValues();
        Cursor c = getReadableDatabase().query("kv", new String[] { "n", "v" }, "k=?", new String[] { key }, null,
                null, null);
        try {
            while (c.moveToNext()) {
                // Values come back by their stored type, so a long stays a Long; TEXT falls into
                // the default branch.
                switch (c.getType(1)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(c.getString(0));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(c.getString(0), c.getLong(1));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(c.getString(0), c.getDouble(1));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(c.getString(0), c.getBlob(1));
                    break;
                default:
                    values.put(c.getString(0), c.getString(1));
                }
            }
        } finally {
            c.close();
        }
        return values;
    }

    /** Sets the single value of key. */
    protected boolean put(String key, Object value) {
        ContentValues values = new ContentValues();
        // The value goes under the empty name, which is where get reads it.
        Utility.put(values, "", value);
        return putAll(key, values);
    }

    /** The single value of key, or null. */
    protected Object get(String key) {
        // Null both when the key has no row and when its value is stored as SQL NULL.
        return getAll(key).get("");
    }

    public synchronized boolean remove(String key) {
        try {
            // Deletes every named value of the key; a key with no rows still gives true.
            getWritableDatabase().delete("kv", "k=?", new String[] { key });
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /** Deletes every value. */
    public synchronized boolean resetData() {
        try {
            getWritableDatabase().delete("kv", null, null);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }
}

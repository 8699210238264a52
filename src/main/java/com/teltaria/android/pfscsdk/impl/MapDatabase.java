/*
 * Stores one value per name in its own database file using the single-value form. getValue returns
 * stored values through toString, so any stored type reads as text.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;

/**
 * Values of the service by name: the schema version of each SDK database.
 */
public class MapDatabase extends KeyValueDatabase {

    private MapDatabase(Context context) {
        super(context, "pfscsdk_map.db", 1);
    }

    public static MapDatabase getInstance(Context context) {
        return instance(MapDatabase.class, context, MapDatabase::new);
    }

    /** The value stored under key, or null. */
    public String getValue(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean put(String key, String value) {
        // The cast selects the inherited put(String, Object) instead of this method, which would
        // otherwise call itself.
        return put(key, (Object) value);
    }
}

/*
 * Persists one long anchor per content URI in a singleton key-value store, opened by initiate,
 * reached through getInstance and closed by dispose.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;

/**
 * The server anchor of each data store (by content URI): where the next session's changes start.
 */
public class SyncAnchorDatabase extends KeyValueDatabase {

    private SyncAnchorDatabase(Context context) {
        super(context, "pfscsdk_anchor.db", 2);
    }

    public static boolean initiate(Context context) {
        // Passes the private constructor as the factory, so open is the only path that creates the
        // instance.
        return open(SyncAnchorDatabase.class, context, SyncAnchorDatabase::new);
    }

    public static SyncAnchorDatabase getInstance() {
        return instance(SyncAnchorDatabase.class);
    }

    public static void dispose() {
        close(SyncAnchorDatabase.class);
    }

    /** 0 when the data store has not synced yet. */
    public long getAnchor(String store) {
        Object anchor = get(store);
        // Any stored Number is widened to long.
        return anchor == null ? 0 : ((Number) anchor).longValue();
    }

    public boolean setAnchor(String store, long anchor) {
        return put(store, anchor);
    }
}

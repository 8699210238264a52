/*
 * Validates a SyncSetting and reports the first problem as a message, or null when every check
 * passes. Data stores are checked before sync modes, because the mode checks look up the store
 * names collected in the first pass. setContext has to come first, since the provider check goes
 * through the context's package manager.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;
import android.net.Uri;

import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks the settings: at least one data store, each named once with a content URI served by a
 * provider of the app; at least one sync mode, each named once, on a known data store, with a
 * known direction.
 */
public class SyncSettingValidator {

    /**
     * Exact, case-sensitive values; null is not in the set, so a missing direction fails.
     */
    private static final Set<String> DIRECTIONS = new HashSet<String>(Arrays.asList("twoway", "put", "get"));

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param errMsg receives what is wrong
     */
    public boolean isValidSyncSetting(SyncSetting setting, Receiver<String> errMsg) {
        // errMsg.value is overwritten on every call, with null on success.
        errMsg.value = check(setting);
        return errMsg.value == null;
    }

    private String check(SyncSetting setting) {
        Set<String> stores = new HashSet<String>();
        for (SyncSetting.DataStore store : setting.dataStores) {
            Uri uri = store.contentUri == null ? null : Uri.parse(store.contentUri);
            // add returns false on a repeat, so the second store with the same name fails.
            if (store.name == null || !stores.add(store.name)) {
                return "data store without a name or named twice: " + store.name;
            } else if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null
                    || context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) == null) {
                return "data store " + store.name + ": no provider for " + store.contentUri;
            }
        }
        Set<String> modes = new HashSet<String>();
        for (SyncSetting.SyncMode mode : setting.syncModes) {
            if (mode.name == null || !modes.add(mode.name) || !stores.contains(mode.dataStore)
                    || !DIRECTIONS.contains(mode.direction)) {
                return "sync mode " + mode.name + ": unnamed, named twice, unknown data store or direction";
            }
        }
        // Empty lists pass both loops, so emptiness is checked last; with no stores, any mode has
        // already failed the store lookup.
        return stores.isEmpty() || modes.isEmpty() ? "no data store or no sync mode" : null;
    }
}

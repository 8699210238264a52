/*
 * Holds the read settings together with the engine directory and answers lookups by position: data
 * store index by content URI or by record URI, the record URI for an index and luid, and a sync
 * mode by name. Indexes are positions in the dataStores list, the same numbers SessionManager
 * hands to the engine.
 */
package com.teltaria.android.pfscsdk.impl.data;

import android.content.ContentUris;
import android.net.Uri;

import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.io.File;

/**
 * The checked settings the service runs with, plus where the engine keeps its data.
 */
public class Setting {

    public final SyncSetting setting;
    public final File engineDir;

    public Setting(SyncSetting setting, File engineDir) {
        this.setting = setting;
        this.engineDir = engineDir;
    }

    /** Index of the data store whose content URI is store, or -1. */
    public int getDataStoreIndex(Uri store) {
        for (int i = 0; i < setting.dataStores.size(); i++) {
            // Exact string comparison, so a URI that differs only in case or in a trailing slash
            // is not found.
            if (setting.dataStores.get(i).contentUri.equals(String.valueOf(store))) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the data store holding record (content URI + "/" + luid), or -1. */
    public int getDataStoreIndexOfRecord(Uri record) {
        String s = String.valueOf(record);
        int slash = s.lastIndexOf('/');
        return slash < 0 || !s.substring(slash + 1).matches("\\d+") ? -1
                : getDataStoreIndex(Uri.parse(s.substring(0, slash)));
    }

    public Uri getRecordUri(int store, long luid) {
        // Appends luid as a path segment, which getDataStoreIndexOfRecord splits off again.
        return ContentUris.withAppendedId(Uri.parse(setting.dataStores.get(store).contentUri), luid);
    }

    public SyncSetting.SyncMode getSyncMode(String name) {
        for (SyncSetting.SyncMode mode : setting.syncModes) {
            // The first match wins; validated settings hold each name once.
            if (mode.name.equals(name)) {
                return mode;
            }
        }
        return null;
    }
}

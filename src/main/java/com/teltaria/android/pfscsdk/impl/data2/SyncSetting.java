/*
 * Plain mutable holder that SyncSettingGenerator fills, SyncSettingValidator checks and Setting
 * wraps; the lists keep XML order, which fixes each data store's index.
 */
package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings XML as read: data stores, sync modes and the test suspend mode.
 */
public class SyncSetting {

    /** A data store: its name and the content URI of its records. */
    public static class DataStore {
        public String name;
        public String contentUri;
    }

    /**
     * A sync mode: the data store it syncs, its direction ("twoway", "put" or "get"), whether
     * bodies travel, and the sync extras key holding the one luid it is limited to (optional).
     */
    public static class SyncMode {
        public String name;
        public String dataStore;
        public String direction;
        public boolean body;
        public String arrangement;
    }

    /**
     * Created empty and filled in place by the reader.
     */
    public final List<DataStore> dataStores = new ArrayList<DataStore>();
    public final List<SyncMode> syncModes = new ArrayList<SyncMode>();

    /** When set, every session suspends before it reaches the server (test mode). */
    public String forceSuspendMode;
}

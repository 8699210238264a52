/*
 * Fans out sync events to the registered listeners, each keyed by a caller-chosen Long. The update
 * and delete events first mark the affected rows dirty in InstanceManager. A listener that reads a
 * KiiFile in its callback therefore already gets an instance that will reload.
 */
package com.brivelor.sync;

import android.content.ContentUris;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Hands the sync events to each registered {@link KiiNewEventListener}, in the order they were
 * registered.
 */
public class SyncEventObserver {

    /**
     * LinkedHashMap keeps insertion order for delivery; unregistering a key and registering it
     * again moves its listener to the end.
     */
    private final Map<Long, KiiNewEventListener> mListeners = new LinkedHashMap<Long, KiiNewEventListener>();

    /**
     * @return false, leaving the registered one, when the key is already taken
     */
    public synchronized boolean register(Long key, KiiNewEventListener listener) {
        if (mListeners.containsKey(key)) {
            return false;
        }
        mListeners.put(key, listener);
        return true;
    }

    public synchronized void unregister(Long key) {
        mListeners.remove(key);
    }

    // A listener may unregister while it is called, so the calls go to a copy.
    private void each(Consumer<KiiNewEventListener> event) {
        List<KiiNewEventListener> listeners;
        // Only the copy is made under the lock, and the callbacks run outside it, so a slow
        // listener never holds up register or unregister on other threads. A listener removed
        // after the copy was taken still gets this event.
        synchronized (this) {
            listeners = new ArrayList<KiiNewEventListener>(mListeners.values());
        }
        for (KiiNewEventListener l : listeners) {
            event.accept(l);
        }
    }

    public void notifySyncStart(String syncMode) {
        each(l -> l.onSyncStart(syncMode));
    }

    public void notifySyncComplete(SyncMsg msg) {
        each(l -> l.onSyncComplete(msg));
    }

    public void notifyLocalChangeSynced(Uri[] uris) {
        each(l -> l.onLocalChangeSynced(uris));
    }

    public void notifySyncInsert(Uri[] uris) {
        each(l -> l.onSyncInsert(uris));
    }

    public void notifySyncUpdate(Uri[] uris) {
        markDirty(uris);
        each(l -> l.onSyncUpdate(uris));
    }

    public void notifySyncDelete(Uri[] uris) {
        markDirty(uris);
        each(l -> l.onSyncDelete(uris));
    }

    /** The sync rewrote these rows: their live KiiFile instances reload on next use. */
    private static void markDirty(Uri[] uris) {
        for (Uri uri : uris) {
            // parseId reads the id from the last path segment, for example 42 from a URI ending in
            // files/42.
            InstanceManager.getInstance().setDirty(ContentUris.parseId(uri));
        }
    }

    public void notifyQuotaExceeded(Uri uri) {
        each(l -> l.onQuotaExceeded(uri));
    }
}

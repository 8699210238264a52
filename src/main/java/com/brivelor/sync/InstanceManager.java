/*
 * Tracks, per database row id, the KiiFile objects currently alive for that row, so that a sync
 * which rewrites the row can flag all of them at once. add registers an instance under its id and
 * prunes collected references along the way. setDirty is reached from SyncEventObserver on update
 * or delete; it looks up the still-live instances through live and flags each one. All pool access
 * is synchronized on the single shared instance.
 */
package com.brivelor.sync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The pool of live KiiFile instances, keyed by their row id. When a sync rewrites a row behind
 * their back, the instances of that row are marked dirty and reload their properties on the next
 * getter call. Instances are held weakly, so the pool does not keep them alive.
 */
public class InstanceManager {

    private static final InstanceManager INSTANCE = new InstanceManager();

    /**
     * One list per row id. A list is created on the first add for that id, and its cleared
     * references are removed only when add walks that list again.
     */
    private final Map<Long, List<WeakReference<KiiFile>>> mPool = new HashMap<Long, List<WeakReference<KiiFile>>>();

    private InstanceManager() {
    }

    public static InstanceManager getInstance() {
        return INSTANCE;
    }

    /** Registers a file under its current row id; unsaved files (id -1) are not pooled. */
    synchronized void add(KiiFile file) {
        if (file.mId == -1) {
            return;
        }
        List<WeakReference<KiiFile>> refs = mPool.get(file.mId);
        if (refs == null) {
            refs = new ArrayList<WeakReference<KiiFile>>();
            mPool.put(file.mId, refs);
        }
        // When the same object is already pooled, returning here keeps one reference per instance,
        // so setDirty flags it only once.
        for (Iterator<WeakReference<KiiFile>> it = refs.iterator(); it.hasNext();) {
            KiiFile f = it.next().get();
            if (f == null) {
                it.remove();
            } else if (f == file) {
                return;
            }
        }
        refs.add(new WeakReference<KiiFile>(file));
    }

    /** Marks every live instance of the row as dirty, so each reloads from the database. */
    synchronized void setDirty(long id) {
        for (KiiFile f : live(id)) {
            f.setDirty(true);
        }
    }

    private List<KiiFile> live(long id) {
        List<KiiFile> files = new ArrayList<KiiFile>();
        List<WeakReference<KiiFile>> refs = mPool.get(id);
        if (refs != null) {
            for (WeakReference<KiiFile> ref : refs) {
                KiiFile f = ref.get();
                // an instance re-saved under another id is no longer this row's
                if (f != null && f.mId == id) {
                    files.add(f);
                }
            }
        }
        return files;
    }
}

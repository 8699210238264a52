package com.brivelor.sync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The pool of live KiiFile instances, keyed by their row id. When a row changes or goes away
 * behind their back (a sync, another instance), the instances of that row are told: a dirty one
 * reloads its properties on the next getter call, a deleted one forgets its id. Instances are held
 * weakly, so the pool does not keep them alive.
 */
public class InstanceManager {

    private static final InstanceManager INSTANCE = new InstanceManager();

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
    public synchronized void setDirty(long id) {
        for (KiiFile f : live(id)) {
            f.setDirty(true);
        }
    }

    /** Marks every live instance of the row as deleted and drops the row from the pool. */
    public synchronized void setDeleted(long id) {
        for (KiiFile f : live(id)) {
            f.setDeleted();
        }
        mPool.remove(id);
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

/*
 * Receives the engine's session events and relays them as Bundles to the ISyncListeners registered
 * at sync start. Progress rows go through the service's ProgressResolver, which is cleared at
 * session start and at each end or pause. onEndSession also stores the new anchor and adds the
 * stored-bytes figure to the end parameters. End and pause are a session's last events: broadcast
 * unregisters every listener and notifies the session manager before calling them.
 */
package com.teltaria.android.pfscsdk.impl;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.data.EndSessionParam;
import com.teltaria.android.pfscsdk.impl.measure.SessionListenerWrapper;

/**
 * Turns the engine's session events into {@link ISyncListener} callbacks to the listeners of the
 * session, keeps the anchor the session ended with and the progress rows.
 */
public class SessionListenerImpl implements ISessionListener, StartSyncListener {

    /**
     * Lets broadcast call any ISyncListener method with the same RemoteException handling.
     */
    private interface Callback {
        void call(ISyncListener listener) throws RemoteException;
    }

    private final PFSyncService service;
    private final SyncAnchorDatabase anchors;
    /**
     * RemoteCallbackList removes listeners whose process died and guards its own list.
     */
    private final RemoteCallbackList<ISyncListener> callbacks = new RemoteCallbackList<ISyncListener>();

    public SessionListenerImpl(PFSyncService service, SyncAnchorDatabase anchors) {
        this.service = service;
        this.anchors = anchors;
    }

    @Override
    public void onStartSync(String syncMode, Bundle extras, ISyncListener listener) {
        // A sync started without a listener adds nothing.
        if (listener != null) {
            callbacks.register(listener);
        }
    }

    @Override
    public void onStartSession(int store) {
        service.getProgressResolver().clear();
    }

    @Override
    public void onProgress(int store, long luid, int percent, boolean up, int sessionPercent) {
        service.getProgressResolver().setProgress(uri(store, luid), percent, up, sessionPercent);
    }

    @Override
    public void onSkippedRecord(int store, long luid, int reason) {
        Uri uri = uri(store, luid);
        // The path comes from the body path stored at registration and may be null.
        onSkippedRecord(uri, service.getFilePathDatabase().getPath(uri.toString()), reason);
    }

    /** reason: 0 body missing, 1 body changed since registered, 2 body unreadable. */
    public void onSkippedRecord(Uri record, String path, int reason) {
        final Bundle b = new Bundle();
        b.putParcelable("skippedRecordUri", record);
        b.putString("skippedFilePath", path);
        b.putInt("skipReason", reason);
        broadcast(l -> l.onSkippedRecord(b), false);
    }

    @Override
    public void onRejectedRecord(int store, long luid, int reason) {
        final Bundle b = new Bundle();
        b.putParcelable("recordUri", uri(store, luid));
        b.putInt("rejectReason", reason);
        broadcast(l -> l.onRejectedRecord(b), false);
    }

    @Override
    public void onMessageCompleted(int store, long[] synced, long[] rejected, long[] purged) {
        final Bundle b = new Bundle();
        b.putStringArray("syncedRecords", uris(store, synced));
        b.putStringArray("rejectedRecords", uris(store, rejected));
        b.putStringArray("purgedRecords", uris(store, purged));
        broadcast(l -> l.onMessageCompleted(b), false);
    }

    @Override
    public void onEndSession(int store, int endReason, String detail, long anchor, long storedBytes) {
        // A negative anchor leaves the stored one unchanged; the anchor is keyed by the data
        // store's content URI.
        if (anchor >= 0) {
            anchors.setAnchor(service.getSetting().setting.dataStores.get(store).contentUri, anchor);
        }
        // The parameter object comes from SessionListenerWrapper and is filled in place.
        EndSessionParam param = SessionListenerWrapper.getEndSessionParam();
        if (storedBytes >= 0) {
            EndSessionParam.DataStoreStat stat = new EndSessionParam.DataStoreStat();
            stat.dataStoreId = service.getSetting().setting.dataStores.get(store).name;
            stat.totalObjSize = storedBytes;
            // Only this store's figure is set, replacing any array already there.
            param.sessionStat.dataStores = new EndSessionParam.DataStoreStat[] { stat };
        }
        final Bundle b = end(endReason, detail);
        b.putParcelable("endSessionParam", param);
        broadcast(l -> l.onEndSession(b), true);
    }

    /** The session stopped before reaching the server (endReason 7: paused). */
    public void onPauseSession(int store, int endReason, String detail) {
        final Bundle b = end(endReason, detail);
        broadcast(l -> l.onPauseSession(b), true);
    }

    public void killCallbackList() {
        callbacks.kill();
    }

    private Bundle end(int endReason, String detail) {
        service.getProgressResolver().clear();
        Bundle b = new Bundle();
        b.putInt("endReason", endReason);
        b.putString("endReasonDetail", detail);
        return b;
    }

    /**
     * Calls every listener of the session. The last event of a session drops them and ends the
     * session first, so a listener may start the next one from the callback.
     */
    private void broadcast(Callback callback, boolean last) {
        // beginBroadcast must be paired with finishBroadcast before another broadcast can begin.
        // The listeners are copied out so the calls themselves run after finishBroadcast.
        ISyncListener[] listeners = new ISyncListener[callbacks.beginBroadcast()];
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = callbacks.getBroadcastItem(i);
            if (last) {
                callbacks.unregister(listeners[i]);
            }
        }
        callbacks.finishBroadcast();
        if (last) {
            // The session manager is told before any listener runs, so a listener that starts a
            // new sync from this callback registers into an emptied list.
            service.getSessionManager().onSessionEnd();
        }
        for (ISyncListener listener : listeners) {
            try {
                callback.call(listener);
            } catch (RemoteException e) {
                // A dead listener is only logged, and the remaining listeners are still called.
                Log.w(PFSyncService.TAG, "listener gone", e);
            }
        }
    }

    private Uri uri(int store, long luid) {
        return service.getSetting().getRecordUri(store, luid);
    }

    private String[] uris(int store, long[] luids) {
        String[] a = new String[luids.length];
        // Order is kept, so luids {5, 9} give the URIs of records 5 and 9 in that order; an empty
        // array gives an empty array.
        for (int i = 0; i < a.length; i++) {
            a[i] = uri(store, luids[i]).toString();
        }
        return a;
    }
}

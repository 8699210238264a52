/*
 * Validates a sync request against the settings, takes the single session slot, tells the start
 * listeners and posts the session to the engine thread. The session field is the shared lock
 * between calls. A fresh token is set by compareAndSet and cleared in three ways: by the posted
 * task when it finishes, by onSessionEnd, or here when posting fails. stopSync and
 * getSyncSessionStatus read the slot and the engine without taking the slot. The device id,
 * anchor, credentials and headers are read on the calling thread, so later changes don't reach a
 * session that is already posted.
 */
package com.teltaria.android.pfscsdk.impl;

import android.net.Uri;
import android.os.Bundle;

import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.ISessionManager;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts sessions of the sync modes of the settings on the engine thread, one at a time, and stops
 * them. Sync extras: "url", "authUsername", "authPassword", "HTTP_HEADERS" (a Bundle of header
 * strings) and, for a mode with an arrangement, the luid under the arrangement key.
 */
public class SessionManager extends ISessionManager.Stub {

    /**
     * Key under which the device id is kept in MapDatabase; overwriteDeviceId writes it and every
     * session start reads it.
     */
    private static final String DEVICE_ID = "deviceId";

    private final PFSyncService service;
    private final Setting setting;
    private final SyncAnchorDatabase anchors;
    /**
     * Notified in list order for every start that took the slot, before the session is posted.
     */
    private final List<StartSyncListener> listeners;
    /** Token of the session started and not ended yet; null when none. */
    private final AtomicReference<Object> session = new AtomicReference<Object>();

    public SessionManager(PFSyncService service, Setting setting, SyncAnchorDatabase anchors,
            List<StartSyncListener> listeners) {
        this.service = service;
        this.setting = setting;
        this.anchors = anchors;
        this.listeners = listeners;
    }

    /** Keeps the device id the sessions send; false if it cannot be stored. */
    public boolean overwriteDeviceId(String deviceId) {
        return MapDatabase.getInstance(service).put(DEVICE_ID, deviceId);
    }

    /** @return 0 started, 2 unknown mode or no extras, 6 busy (transaction open), 8 a session runs */
    @Override
    public int startSyncWithCallback(String syncMode, Bundle extras, ISyncListener listener) {
        // Null for an unknown name; getSyncMode compares names with equals, so case matters.
        final SyncSetting.SyncMode mode = setting.getSyncMode(syncMode);
        String arranged = mode == null || mode.arrangement == null || extras == null ? null
                : extras.getString(mode.arrangement);
        // A value under the arrangement key must be all decimal digits, so "42" passes and "-1" or
        // "" is rejected; a missing key leaves arranged null and the request passes unlimited.
        if (mode == null || extras == null || (arranged != null && !arranged.matches("\\d+"))) {
            return Result.INVALID_ARGS.code();
        }
        final Long luid = arranged == null ? null : Long.valueOf(arranged);
        // Position of the mode's data store in the settings list; the same index goes to the
        // engine and selects the content URI for the anchor.
        final int store = indexOf(mode.dataStore);
        // 0 when the store has never synced, as SyncAnchorDatabase.getAnchor returns.
        final long anchor = anchors.getAnchor(setting.setting.dataStores.get(store).contentUri);
        final String deviceId = MapDatabase.getInstance(service).getValue(DEVICE_ID);
        final String url = extras.getString("url");
        final String user = extras.getString("authUsername");
        final String password = extras.getString("authPassword");
        final Map<String, String> headers = new HashMap<String, String>();
        Bundle headerBundle = extras.getBundle("HTTP_HEADERS");
        // Without an HTTP_HEADERS bundle an empty set is iterated, so headers ends up empty rather
        // than null.
        for (String key : headerBundle == null ? new HashSet<String>() : headerBundle.keySet()) {
            headers.put(key, headerBundle.getString(key));
        }
        // The engine may not exist yet; then the transaction check is skipped.
        WrenchManager running = PFSEngineThreadExecutor.getEngine();
        // Checked before the slot is taken, so a busy engine leaves session untouched.
        if (running != null && running.isInTransaction()) {
            return Result.BUSY.code();
        }
        // A new object per call lets the posted task clear only its own token, never one that a
        // later start installed after onSessionEnd.
        final Object token = new Object();
        // Only one concurrent start can win; the others see the slot taken and get RUNNING.
        if (!session.compareAndSet(null, token)) {
            return Result.RUNNING.code();
        }
        // Listeners run on the calling thread while the slot is held, so they are told of the
        // start even if posting then fails.
        for (StartSyncListener l : listeners) {
            l.onStartSync(syncMode, extras, listener);
        }
        try {
            PFSEngineThreadExecutor.post(engine -> {
                try {
                    // In test mode the session is reported as paused instead of being run, and a
                    // continue intent is sent.
                    if (service.isSuspendRequiredByTestMode()) {
                        service.getSessionListener().onPauseSession(store, 7, "forceSuspendMode");
                        service.sendTestContinueIntent();
                    } else {
                        // The first flag is false only for "get" and the second only for "put", so
                        // "twoway" sets both.
                        engine.runSession(store, !"get".equals(mode.direction), !"put".equals(mode.direction),
                                mode.body, luid, anchor, deviceId, url, user, password, headers);
                    }
                } finally {
                    // Frees the slot even when runSession throws; compareAndSet leaves a newer
                    // token alone.
                    session.compareAndSet(token, null);
                }
                return null;
            });
        } catch (PFSEngineException e) {
            // Posting failed, so no task will clear the slot; it is released here.
            session.set(null);
            return Result.NG.code();
        }
        return Result.OK.code();
    }

    /** @return 0 stop requested, 5 no session runs */
    @Override
    public int stopSync(Uri store, Bundle extras) {
        WrenchManager engine = PFSEngineThreadExecutor.getEngine();
        // A stop needs both a taken slot and an existing engine.
        if (session.get() == null || engine == null) {
            return Result.NOT_FOUND.code();
        }
        // Only asks the engine to stop; the slot is freed later by the posted task's finally or by
        // onSessionEnd.
        engine.stop();
        return Result.OK.code();
    }

    /** Percent done of the running session. */
    @Override
    public int getSyncSessionStatus(Uri store) {
        // Taken from the service's progress resolver, whichever session is running.
        return service.getProgressResolver().getSessionPercent();
    }

    /** The session ended: another may start. */
    void onSessionEnd() {
        // Clears whatever token is set, unlike the posted task's compareAndSet.
        session.set(null);
    }

    /**
     * Settings that passed SyncSettingValidator have every mode's dataStore among the store names,
     * and this search depends on that.
     */
    private int indexOf(String dataStore) {
        int i = 0;
        while (!setting.setting.dataStores.get(i).name.equals(dataStore)) {
            i++;
        }
        return i;
    }
}

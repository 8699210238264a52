/*
 * Decorator around the engine's session listener that keeps the measures of the current session in
 * static state. That state is shared with the transport and record IO wrappers through
 * package-level counters. onStartSession resets the measures and stamps the start time,
 * onEndSession computes the duration and logs the totals, and every event is forwarded unchanged.
 * All access to the static state is synchronized on the class.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import android.util.Log;

import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.data.EndSessionParam;

/**
 * Passes the engine's session events on and measures the session: its start and duration here,
 * traffic through {@link TransportProviderWrapper}, bodies through {@link RecordIOProviderWrapper}.
 */
public class SessionListenerWrapper implements ISessionListener {

    /**
     * Replaced with a fresh object at each session start, so a reference taken earlier from
     * getEndSessionParam keeps the previous session's figures.
     */
    private static EndSessionParam current = new EndSessionParam();
    /**
     * Not part of EndSessionParam; it is only logged at session end.
     */
    private static long bodyBytes;

    private final ISessionListener listener;

    public SessionListenerWrapper(ISessionListener listener) {
        this.listener = listener;
    }

    /** The measures of the running (or last) session. */
    public static synchronized EndSessionParam getEndSessionParam() {
        return current;
    }

    static synchronized void countRoundTrip(long requestSize, long responseSize) {
        // Two posts of 100 and 250 bytes answered with 40 and 60 give 2 round trips, 350 bytes up
        // and 100 down.
        current.sessionStat.roundTripCount++;
        current.sessionStat.totalReqmsgSize += requestSize;
        current.sessionStat.totalRespmsgSize += responseSize;
    }

    static synchronized void countBody(long size) {
        bodyBytes += size;
    }

    @Override
    public void onStartSession(int store) {
        synchronized (SessionListenerWrapper.class) {
            // Reset before the inner listener is told, so counts from the session's first round
            // trip go into the new object.
            current = new EndSessionParam();
            current.sessionStat.startSyncTime = System.currentTimeMillis();
            bodyBytes = 0;
        }
        listener.onStartSession(store);
    }

    @Override
    public void onProgress(int store, long luid, int percent, boolean up, int sessionPercent) {
        listener.onProgress(store, luid, percent, up, sessionPercent);
    }

    @Override
    public void onSkippedRecord(int store, long luid, int reason) {
        listener.onSkippedRecord(store, luid, reason);
    }

    @Override
    public void onRejectedRecord(int store, long luid, int reason) {
        listener.onRejectedRecord(store, luid, reason);
    }

    @Override
    public void onMessageCompleted(int store, long[] synced, long[] rejected, long[] purged) {
        listener.onMessageCompleted(store, synced, rejected, purged);
    }

    @Override
    public void onEndSession(int store, int endReason, String detail, long anchor, long storedBytes) {
        synchronized (SessionListenerWrapper.class) {
            EndSessionParam.SessionStat s = current.sessionStat;
            // End time minus the start stamped in onStartSession; the fields keep their values
            // afterwards for getEndSessionParam.
            s.totalSyncTime = System.currentTimeMillis() - s.startSyncTime;
            Log.d(PFSyncService.TAG, String.format("session: %d round trips, %d bytes up, %d down, bodies %d bytes, %d ms",
                    s.roundTripCount, s.totalReqmsgSize, s.totalRespmsgSize, bodyBytes, s.totalSyncTime));
        }
        // Forwarded outside the lock, so the inner listener runs without holding the class
        // monitor.
        listener.onEndSession(store, endReason, detail, anchor, storedBytes);
    }
}

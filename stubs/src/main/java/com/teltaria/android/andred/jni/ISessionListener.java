/*
 * Callbacks that report a session: its start, per-record progress, skips, rejections, completed
 * messages and end.
 */
package com.teltaria.android.andred.jni;

/** Session events of the engine (stand-in for the native PF sync engine's listener interface). */
public interface ISessionListener {

    void onStartSession(int store);

    /** percent of one record's transfer (up or down) and of the whole session. */
    void onProgress(int store, long luid, int percent, boolean up, int sessionPercent);

    /** reason: 0 body missing, 1 body changed since registered, 2 body unreadable. */
    void onSkippedRecord(int store, long luid, int reason);

    /** reason as the server gave it (5: quota). */
    void onRejectedRecord(int store, long luid, int reason);

    void onMessageCompleted(int store, long[] synced, long[] rejected, long[] purged);

    /**
     * @param anchor      the server anchor to keep, or -1 when the session did not fetch all changes
     * @param storedBytes bytes the server holds for the data store, -1 if unknown
     */
    void onEndSession(int store, int endReason, String detail, long anchor, long storedBytes);
}

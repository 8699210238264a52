package com.teltaria.android.andred.jni;

import java.util.Map;

/**
 * Local record access for the engine (stand-in for the native PF sync engine's record IO
 * interface). Property values are String, Long, Integer, Double, Boolean, byte[] or null.
 */
public interface IRecordIOProvider {

    /** Registered header properties of a record waiting to be sent; null if there are none. */
    Map<String, Object> readProperties(int store, long luid);

    /**
     * Body to send; null with skip[0] = -1 when no body is waiting, or with the skip reason
     * (0 missing, 1 changed since registered, 2 unreadable).
     */
    byte[] readBody(int store, long luid, int[] skip);

    /** Whether a body registered for the record is still waiting to be sent. */
    boolean hasPendingBody(int store, long luid);

    /** The record reached the server (with its body if bodySent). */
    void onRecordSent(int store, long luid, boolean bodySent);

    /** Creates a local record for a new server record; returns its luid, or -1. */
    long createRecord(int store, Map<String, Object> properties);

    /** Writes a server record's header (and body if not null) into the local record. */
    boolean writeRecord(int store, long luid, Map<String, Object> properties, byte[] body);

    /** Deletes a local record that was deleted on the server. */
    boolean deleteRecord(int store, long luid);
}

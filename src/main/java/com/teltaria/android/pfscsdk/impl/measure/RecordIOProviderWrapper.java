/*
 * Decorator around the engine's record IO: every call is forwarded unchanged and its result
 * returned. The sizes of bodies read and written are added to the shared counter in
 * SessionListenerWrapper. Property reads, sends and deletes are not counted.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.IRecordIOProvider;

import java.util.Map;

/**
 * Passes the engine's record IO on and counts the body bytes read and written.
 */
public class RecordIOProviderWrapper implements IRecordIOProvider {

    private final IRecordIOProvider io;

    public RecordIOProviderWrapper(IRecordIOProvider io) {
        this.io = io;
    }

    @Override
    public Map<String, Object> readProperties(int store, long luid) {
        return io.readProperties(store, luid);
    }

    @Override
    public byte[] readBody(int store, long luid, int[] skip) {
        // Counted after the read, so the size is that of the returned body; a null body counts
        // zero.
        byte[] body = io.readBody(store, luid, skip);
        SessionListenerWrapper.countBody(body == null ? 0 : body.length);
        return body;
    }

    @Override
    public boolean hasPendingBody(int store, long luid) {
        return io.hasPendingBody(store, luid);
    }

    @Override
    public void onRecordSent(int store, long luid, boolean bodySent) {
        io.onRecordSent(store, luid, bodySent);
    }

    @Override
    public long createRecord(int store, Map<String, Object> properties) {
        return io.createRecord(store, properties);
    }

    @Override
    public boolean writeRecord(int store, long luid, Map<String, Object> properties, byte[] body) {
        // Counted before the write, whether or not the write succeeds.
        SessionListenerWrapper.countBody(body == null ? 0 : body.length);
        return io.writeRecord(store, luid, properties, body);
    }

    @Override
    public boolean deleteRecord(int store, long luid) {
        return io.deleteRecord(store, luid);
    }
}

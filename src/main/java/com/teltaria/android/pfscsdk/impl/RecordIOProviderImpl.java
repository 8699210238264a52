/*
 * Acts as the engine's record source and sink. On the send side it reads what ChangeLogger stored
 * under the record URI key (the header, the pending-body flag, the body path and its size and
 * time), and onRecordSent clears them. On the receive side it forwards to RechdrRecbodyResolver.
 * Keys come from Setting.getRecordUri, so they must equal the toString of the URI given to
 * ChangeLogger.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.os.Bundle;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Local records for the engine: registered headers and bodies to send (skipped when the body is
 * missing, changed since it was registered or unreadable), and received records written through
 * {@link RechdrRecbodyResolver}.
 */
public class RecordIOProviderImpl implements IRecordIOProvider, StartSyncListener {

    private final PFSyncService service;
    private final Setting setting;
    private final RechdrRecbodyResolver resolver;

    public RecordIOProviderImpl(PFSyncService service, Setting setting, RechdrRecbodyResolver resolver) {
        this.service = service;
        this.setting = setting;
        this.resolver = resolver;
    }

    @Override
    public void onStartSync(String syncMode, Bundle extras, ISyncListener listener) {
        // Temporary bodies left from an earlier sync are removed before the new one starts.
        resolver.clearTemporaryFiles();
    }

    @Override
    public Map<String, Object> readProperties(int store, long luid) {
        ContentValues header = PendedPropertyDatabase.getInstance(service).getHeader(key(store, luid));
        // No stored header means nothing to send, which gives null.
        return header == null ? null : Utility.toMap(header);
    }

    @Override
    public byte[] readBody(int store, long luid, int[] skip) {
        String key = key(store, luid);
        if (!hasPendingBody(store, luid)) {
            // Returns null without setting skip[0].
            return null;
        }
        String path = service.getFilePathDatabase().getPath(key);
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            // skip[0] uses the codes of SessionListenerImpl.onSkippedRecord: 0 missing file, 1
            // size or time changed, 2 read error.
            skip[0] = 0;
        } else if (!FileIntegrityDatabase.getInstance(service).isUnchanged(key, file)) {
            skip[0] = 1;
        } else {
            try {
                // The whole file is read into memory in one array.
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                skip[0] = 2;
            }
        }
        return null;
    }

    @Override
    public boolean hasPendingBody(int store, long luid) {
        return PendedRecordDatabase.getInstance(service).isBodyPending(key(store, luid));
    }

    @Override
    public void onRecordSent(int store, long luid, boolean bodySent) {
        String key = key(store, luid);
        // The header is cleared once the record is sent. The pending flag and size and time are
        // cleared only when the body went too, so an unsent body stays pending for a later
        // session.
        PendedPropertyDatabase.getInstance(service).remove(key);
        if (bodySent) {
            PendedRecordDatabase.getInstance(service).remove(key);
            FileIntegrityDatabase.getInstance(service).remove(key);
        }
    }

    @Override
    public long createRecord(int store, Map<String, Object> properties) {
        return resolver.insert(store, properties);
    }

    @Override
    public boolean writeRecord(int store, long luid, Map<String, Object> properties, byte[] body) {
        return resolver.update(store, luid, properties, body);
    }

    @Override
    public boolean deleteRecord(int store, long luid) {
        return resolver.delete(store, luid);
    }

    private String key(int store, long luid) {
        return setting.getRecordUri(store, luid).toString();
    }
}

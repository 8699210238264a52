/*
 * Serves the app's change-log interface. Each call resolves the record URI to a data store index
 * through Setting and takes the luid from the URI's trailing id, then runs the matching engine
 * call on the engine thread through the private call helper. After the engine accepts a
 * registration, the record's header, body path, pending-body flag and file size and time are
 * stored in the SDK databases under the record URI string. RecordIOProviderImpl reads these back
 * when a session sends the record, and a delete clears all four. Engine failures become null in
 * call, and code() turns a null Result into NG.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.IChangeLogger;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;

import java.io.File;

/**
 * Registers local changes of records (content URI + "/" + luid) with the engine and keeps, for
 * the next session, their header, body file ("_recordFilepath" of the header), and whether the
 * body is to be sent (extras "isRemainderUpdated"; an insert sends it unless told otherwise).
 * Results are the codes of {@link Result}.
 */
public class ChangeLogger extends IChangeLogger.Stub {

    private final Setting setting;
    private final PFSyncService service;

    public ChangeLogger(Setting setting, PFSyncService service) {
        this.setting = setting;
        this.service = service;
    }

    @Override
    public void beginTransaction() {
        // The engine's result is dropped; a failed call is only logged.
        call(engine -> engine.beginTransaction());
    }

    /** Keeps the registrations made since beginTransaction, or rolls them back. */
    @Override
    public void endTransaction(boolean commit) {
        call(engine -> engine.endTransaction(commit));
    }

    /** "data store name/guid" of each record; null for a record without a server record. */
    @Override
    public String[] getServerRecordUris(Uri[] records) {
        String[] uris = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            int store = setting.getDataStoreIndexOfRecord(records[i]);
            // A URI outside every data store skips parseId and the engine call, so its entry stays
            // null.
            long luid = store < 0 ? 0 : ContentUris.parseId(records[i]);
            // Both a null guid from the engine and a failed engine call leave the entry null.
            String guid = store < 0 ? null : call(engine -> engine.getGuid(store, luid));
            // The entry is the data store's configured name, a slash, then the guid.
            uris[i] = guid == null ? null : setting.setting.dataStores.get(store).name + "/" + guid;
        }
        return uris;
    }

    @Override
    public int registerInsertRecord(Uri record, ContentValues header, Bundle extras) {
        return register(record, header, extras, true);
    }

    /** An update of a record the engine does not know registers it as new. */
    @Override
    public int registerUpdateRecord(Uri record, ContentValues header, Bundle extras) {
        return register(record, header, extras, false);
    }

    @Override
    public int registerDeleteRecord(Uri record, Bundle extras) {
        int store = setting.getDataStoreIndexOfRecord(record);
        // The URI is rejected before the engine is touched.
        if (store < 0) {
            return Result.INVALID_ARGS.code();
        }
        long luid = ContentUris.parseId(record);
        Result result = call(engine -> engine.deleteRecord(store, luid));
        // Only a delete the engine accepted clears the stored header, pending flag, size and time,
        // and body path; on any other result they are kept.
        if (result == Result.OK) {
            String key = record.toString();
            PendedPropertyDatabase.getInstance(service).remove(key);
            PendedRecordDatabase.getInstance(service).remove(key);
            FileIntegrityDatabase.getInstance(service).remove(key);
            service.getFilePathDatabase().remove(key);
        }
        // A failed engine call gives a null result, which code() reports as NG.
        return code(result);
    }

    /** 0 unknown, 2 synced, other: a change waits to be sent (numbering: WrenchManager). */
    @Override
    public int getRecordSyncStatus(Uri record) {
        int store = setting.getDataStoreIndexOfRecord(record);
        // A URI outside every data store reads as 0, the same as a record the engine does not
        // know.
        if (store < 0) {
            return 0;
        }
        long luid = ContentUris.parseId(record);
        Integer status = call(engine -> engine.getStatus(store, luid));
        // A failed engine call also reads as 0.
        return status == null ? 0 : status;
    }

    /** Forgets every record of the data store and its anchor: the next session starts afresh. */
    @Override
    public int resetAllRecordsSyncStatus(Uri store, Bundle extras) {
        // The index is looked up from the data store URI itself, not from a record URI.
        int index = setting.getDataStoreIndex(store);
        if (index < 0) {
            return Result.INVALID_ARGS.code();
        }
        Result result = Utility.doResetDatastoreTask(index, new PropertyConditionVec(),
                new ResetType(ResetType.CHANGE_LOG));
        // The anchor is keyed by the store URI string and is zeroed only after the engine reset
        // returned OK. If storing it fails, the call reports NG even though the engine reset
        // already happened.
        if (result == Result.OK && !SyncAnchorDatabase.getInstance().setAnchor(store.toString(), 0)) {
            result = Result.NG;
        }
        return result.code();
    }

    /**
     * Shared by insert and update. The header is copied, so the caller's ContentValues are
     * untouched and the _recordFilepath entry is never stored as a header property.
     */
    private int register(Uri record, ContentValues header, Bundle extras, boolean insert) {
        int store = setting.getDataStoreIndexOfRecord(record);
        if (store < 0 || header == null) {
            return Result.INVALID_ARGS.code();
        }
        long luid = ContentUris.parseId(record);
        ContentValues values = new ContentValues(header);
        String path = values.getAsString("_recordFilepath");
        values.remove("_recordFilepath");
        // an update of a record the engine does not know registers it as new, so its body goes too
        Integer status = insert ? null : call(engine -> engine.getStatus(store, luid));
        // body is true when the engine reports status 0; otherwise it comes from
        // isRemainderUpdated, which defaults to the insert flag. For example, an insert without
        // extras sends its body, while an update with status 2 and no extras sends only its
        // header.
        boolean body = Integer.valueOf(0).equals(status)
                || (extras == null ? insert : extras.getBoolean("isRemainderUpdated", insert));
        File file = path == null ? null : new File(path);
        // A body that will be sent must be readable now. A missing path or an unreadable file
        // fails before the engine records anything.
        if (body && (file == null || !file.canRead())) {
            return Result.BODY_UNREADABLE.code();
        }
        // UniqueKey is passed to the engine and also stays in the stored header.
        String uniqueKey = values.getAsString("UniqueKey");
        Result result = call(engine -> insert ? engine.insertRecord(store, luid, uniqueKey)
                : engine.updateRecord(store, luid, uniqueKey));
        String key = record.toString();
        // The steps run in order and stop at the first failure: the header, then the body path
        // only when one was given, then the pending flag and size and time only when the body
        // goes. Any failure turns an engine OK into NG.
        if (result == Result.OK && !(PendedPropertyDatabase.getInstance(service).putHeader(key, values)
                && (path == null || service.getFilePathDatabase().setPath(key, path))
                && (!body || (PendedRecordDatabase.getInstance(service).setBodyPending(key)
                        && FileIntegrityDatabase.getInstance(service).put(key, file))))) {
            result = Result.NG;
        }
        return code(result);
    }

    private static int code(Result result) {
        return result == null ? Result.NG.code() : result.code();
    }

    /** Runs task on the engine thread; null if the engine fails. */
    private static <T> T call(PFSEngineThreadExecutor.Task<T> task) {
        // Every engine failure is logged and folded into null, so callers cannot tell a failure
        // from a task that returned null.
        try {
            return PFSEngineThreadExecutor.call(task);
        } catch (PFSEngineException e) {
            Log.e(PFSyncService.TAG, Utility.getStackTraceAsString(e));
            return null;
        }
    }
}


/*
 * Applies server records to the app's content provider for RecordIOProviderImpl. insert creates a
 * row holding only UniqueKey and returns its id from the returned URI. update writes the header
 * and then the body in separate provider updates, and delete removes the row. Bodies are handed
 * over as temporary files under the cache directory, which clearTemporaryFiles empties when a sync
 * starts.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Writes records received from the server into the app's provider: a new record is inserted
 * without LocalPath; the header goes as an update of content-uri/# carrying "_data_type"; the body
 * as an update carrying "_recordFilepath" (a temporary file the provider takes); a server deletion
 * as a delete of content-uri/# with the id as argument.
 */
public class RechdrRecbodyResolver {

    private final Setting setting;
    private final ContentResolver resolver;
    private final SessionListenerImpl listener;
    private final File tmpDir;

    public RechdrRecbodyResolver(Setting setting, ContentResolver resolver, SessionListenerImpl listener,
            PFSyncService service) {
        this.setting = setting;
        this.resolver = resolver;
        this.listener = listener;
        this.tmpDir = new File(service.getCacheDir(), "pfsbodies");
    }

    /** Inserts a record for a new server record; returns its id, or the record holding its unique key. */
    public long insert(int store, Map<String, Object> properties) {
        ContentValues values = new ContentValues();
        Object uniqueKey = properties.get("UniqueKey");
        if (uniqueKey != null) {
            values.put("UniqueKey", uniqueKey.toString());
        }
        Uri uri = resolver.insert(Uri.parse(setting.setting.dataStores.get(store).contentUri), values);
        // -1 when the provider returns no URI; otherwise the id is the URI's last path segment.
        return uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
    }

    public boolean update(int store, long luid, Map<String, Object> properties, byte[] body) {
        Uri uri = setting.getRecordUri(store, luid);
        // Every update and delete also passes the luid as the _id selection argument.
        String[] args = { Long.toString(luid) };
        Object uniqueKey = properties.get("UniqueKey");
        if (uniqueKey != null) {
            // the provider refuses a header whose unique key another row holds, so the row takes it first
            ContentValues key = new ContentValues();
            key.put("UniqueKey", uniqueKey.toString());
            // This update goes to the store's content URI without _data_type, before the header
            // update below.
            resolver.update(Uri.parse(setting.setting.dataStores.get(store).contentUri), key, "_id=?", args);
        }
        ContentValues header = Utility.toContentValues(properties);
        if (uniqueKey == null) {
            header.remove("UniqueKey"); // a null unique key is no key
        }
        // The "rechdr" value tags this update as a header write, separate from the body update.
        header.put("_data_type", "rechdr");
        boolean ok = resolver.update(uri, header, "_id=?", args) > 0;
        if (body == null) {
            return ok;
        }
        File tmp = null;
        try {
            // The mkdirs result is ignored; a directory that cannot be made fails in
            // createTempFile and is reported as reason 2.
            tmpDir.mkdirs();
            tmp = File.createTempFile("body", null, tmpDir);
            Files.write(tmp.toPath(), body);
        } catch (IOException e) {
            // tmp is null when createTempFile failed, so the skip carries a null path; a write
            // failure reports the partly written file's path.
            listener.onSkippedRecord(uri, tmp == null ? null : tmp.getPath(), 2);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("_recordFilepath", tmp.getPath());
        // The body update runs even when the header update matched no row. The result is true only
        // if both updates touched a row.
        return resolver.update(uri, values, "_id=?", args) > 0 && ok;
    }

    public boolean delete(int store, long luid) {
        // True only when the provider deleted at least one row.
        return resolver.delete(setting.getRecordUri(store, luid), "_id=?", new String[] { Long.toString(luid) }) > 0;
    }

    /** Removes temporary bodies the provider did not take. */
    public void clearTemporaryFiles() {
        // listFiles gives null when the directory does not exist yet, which the loop condition
        // covers.
        File[] files = tmpDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}

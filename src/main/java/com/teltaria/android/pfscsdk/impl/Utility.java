/*
 * Static helpers for the service: a null-aware string comparison, rewriting data store content
 * URIs per app, running a data store reset on the engine thread, and converting between
 * ContentValues and plain maps for the engine. toContentValues sends each value through put, which
 * narrows every number to long or double. A round trip from a map through ContentValues and back
 * can therefore change numeric types.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utility {

    /** Equal strings, or both null. */
    public static boolean stringEqueals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Appends "." + appId to the authority of each data store's content URI, so that
     * content://base/files becomes content://base.appId/files.
     * 
     * @return false if a content URI has no authority (that one is left as it is)
     */
    public static boolean updateContentUris(List<SyncSetting.DataStore> dataStores, String appId) {
        // Stays true only if every store had an authority; the loop keeps going after a failure,
        // so the other stores are still rewritten.
        boolean retval = true;
        for (SyncSetting.DataStore store : dataStores) {
            Uri uri = store.contentUri == null ? null : Uri.parse(store.contentUri);
            if (uri == null || uri.getAuthority() == null) {
                retval = false;
            } else {
                // Only the authority changes; buildUpon keeps the path, query and fragment.
                store.contentUri = uri.buildUpon().authority(uri.getAuthority() + "." + appId).build().toString();
            }
        }
        return retval;
    }

    /** Resets a data store of the engine on the engine thread. */
    public static Result doResetDatastoreTask(final int index, final PropertyConditionVec filter, final ResetType type) {
        try {
            // call hands the engine's reset result back to this thread.
            return PFSEngineThreadExecutor.call(engine -> engine.resetDatastore(index, filter, type));
        } catch (PFSEngineException e) {
            // A failure to run the task is logged with its stack trace and reported as NG instead
            // of being thrown.
            Log.e(PFSyncService.TAG, getStackTraceAsString(e));
            return Result.NG;
        }
    }

    public static boolean isResultOK(Result result) {
        return result == Result.OK;
    }

    public static String getStackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace also prints the causes, so they appear in the string.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Header values as the engine takes them. */
    public static Map<String, Object> toMap(ContentValues values) {
        // LinkedHashMap keeps the order in which valueSet yields the entries.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /** Values of a type ContentValues holds (String, Long, Integer, Double, Boolean, byte[], null). */
    public static ContentValues toContentValues(Map<String, Object> map) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            put(values, e.getKey(), e.getValue());
        }
        return values;
    }

    /**
     * Checks run in order: null, then byte[], Boolean, Double or Float as double, any other Number
     * as long, and anything else as its toString; Integer 7 becomes Long 7, Float 1.5 becomes
     * Double 1.5, and Character 'x' becomes "x".
     */
    public static void put(ContentValues values, String key, Object v) {
        if (v == null) {
            values.putNull(key);
        } else if (v instanceof byte[]) {
            values.put(key, (byte[]) v);
        } else if (v instanceof Boolean) {
            values.put(key, (Boolean) v);
        } else if (v instanceof Double || v instanceof Float) {
            values.put(key, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            values.put(key, ((Number) v).longValue());
        } else {
            values.put(key, v.toString());
        }
    }
}

package com.brivelor.mobilesdk.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Utility class for application related information.
 */
public class AppUtil {

    /**
     * App Key stored in Manifest file.
     */
    public static final String PREF_UM_APP_KEY = "app-key";

    /**
     * App ID stored in Manifest file.
     */
    public static final String PREF_UM_APP_ID = "app-id";

    /**
     * TAG for Log
     */
    private static final String TAG = AppUtil.class.getSimpleName();

    /**
     * @param context context.
     * @return APP_ID and APP_KEY for this application.
     */
    public static Bundle getAppInfo(Context context) {

        Bundle bundle = new Bundle();
        try {
            PackageManager pm = context.getPackageManager();
            // Without GET_META_DATA the returned metaData is left null, so the flag is required
            // for reading manifest values.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle info = ai.metaData;
            String appKey = getString(info, PREF_UM_APP_KEY);
            String appId = getString(info, PREF_UM_APP_ID);
            // The key itself is not written to the log
            Log.v(TAG, "appKey: " + (appKey == null ? "null" : "***"));
            Log.v(TAG, "appId: " + appId);
            bundle.putString(PREF_UM_APP_KEY, appKey);
            bundle.putString(PREF_UM_APP_ID, appId);
            return bundle;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Failure is rethrown unchecked, so callers never receive a bundle missing either key.
            throw new RuntimeException();
        }
    }

    /**
     * @param bundle bundle which stores information.
     * @param key    the key.
     * @return the value for the given key
     */
    private static String getString(Bundle bundle, String key) {
        Object value = bundle.get(key);
        // Numeric manifest values arrive as Integer or Long, so both are turned back into strings.
        // A missing key (null) or any other type, such as Boolean or Float, throws.
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof Long) {
            return value.toString();
        } else {
            throw new RuntimeException("Invalid value given on Manifest file: " + key + ": " + value);
        }
    }
}

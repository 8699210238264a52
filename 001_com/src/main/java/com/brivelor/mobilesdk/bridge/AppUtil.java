package com.brivelor.mobilesdk.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class AppUtil {
    private static final String TAG = "AppUtil";

    public static final String PREF_UM_APP_KEY = "app-key";
    public static final String PREF_UM_APP_ID = "app-id";

    /**
     * Copies the app-key and app-id manifest meta-data strings into a new Bundle under the same
     * keys; a missing entry is stored as null.
     */
    public static Bundle getAppInfo(Context context) {
        Bundle result = new Bundle();
        try {
            // Without GET_META_DATA, metaData is not filled in.
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String appKey = bundle.getString(PREF_UM_APP_KEY);
            String appId = bundle.getString(PREF_UM_APP_ID);
            // The key itself is not written to the log
            Log.v(TAG, "appKey: " + (appKey == null ? "null" : "***"));
            Log.v(TAG, "appId: " + appId);
            result.putString(PREF_UM_APP_KEY, appKey);
            result.putString(PREF_UM_APP_ID, appId);
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Rethrown unchecked so callers need no catch; the cause is only printed above.
            throw new RuntimeException();
        }
    }
}

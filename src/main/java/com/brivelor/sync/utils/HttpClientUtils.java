/*
 * Builds the User-Agent header value from the SDK version stored in SyncPref and the device's
 * Android release and model.
 */
package com.brivelor.sync.utils;

import android.os.Build;

import com.brivelor.sync.SyncPref;

/**
 * HTTP helpers shared by the SDK's requests.
 */
public class HttpClientUtils {

    /**
     * The User-Agent the SDK sends: its name and version, then the Android release and device.
     */
    public static String getUserAgent() {
        return "BrivelorSync/" + SyncPref.getSDKVersion() + " (Linux; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }
}

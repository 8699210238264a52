/*
 * Wraps read settings into a Setting whose engine directory is "pfsengine" under the app's
 * internal files directory.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;

import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.io.File;

/**
 * Turns checked settings into the {@link Setting} the service runs with.
 */
public class SyncSettingConverter {

    public static Setting convert(SyncSetting syncSetting, Context context) {
        // new File only names the path; nothing here creates the directory.
        return new Setting(syncSetting, new File(context.getFilesDir(), "pfsengine"));
    }
}

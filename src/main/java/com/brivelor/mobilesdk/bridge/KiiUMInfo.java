/*
 * Holds the credentials and app identity of a user from the app's own user management, all
 * gathered when the object is built. The app id and key come from the bundle AppUtil.getAppInfo
 * returns and the server URL from SyncPref's sync URL. All three are read once at construction, so
 * later changes to either source are not seen, and only the account name can change afterwards.
 */
package com.brivelor.mobilesdk.bridge;

import android.content.Context;
import android.os.Bundle;

import com.brivelor.sync.SyncPref;

/**
 * A virtual (UM) user: an account of the app's own user management, synced under the app's id
 * and key (read from the manifest through {@link AppUtil#getAppInfo(Context)}) instead of a Kii
 * account. Its server URL is the sync URL set for the SDK (KiiClient.setServerBaseUrl).
 */
public class KiiUMInfo {

    private final String mUserId;
    private final String mPassword;
    private final String mAccountType;
    private String mAccountName;
    private final String mAppId;
    private final String mAppKey;
    private final String mServerUrl;

    /**
     * @param context     the application context, to read the app id and key
     * @param userId      the user's id in the app's user management
     * @param password    the user's password
     * @param accountType the type of the account
     * @param accountName the account name; null takes the user id when set on KiiClient
     */
    public KiiUMInfo(Context context, String userId, String password, String accountType,
            String accountName) {
        // Bundle.getString gives null for a missing key, so an app without these entries yields a
        // null id and key.
        Bundle app = AppUtil.getAppInfo(context);
        mUserId = userId;
        mPassword = password;
        mAccountType = accountType;
        mAccountName = accountName;
        mAppId = app.getString(AppUtil.PREF_UM_APP_ID);
        mAppKey = app.getString(AppUtil.PREF_UM_APP_KEY);
        // Captured now; a sync URL set after construction does not reach this object.
        mServerUrl = SyncPref.getSyncUrl();
    }

    public String getUserId() {
        return mUserId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getServerUrl() {
        return mServerUrl;
    }
}

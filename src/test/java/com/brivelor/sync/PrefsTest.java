/*
 * Unit tests, run under Robolectric, for settings, manifest app info, result codes and stored
 * preferences. A field holds the application context, and AndroidHost.reset runs after every test
 * so that no host state carries over. Only the settings test installs the AndroidHost.Providers
 * shadow and starts the providers. The other tests run against a manifest without the provider, or
 * touch only static helpers. The preferences test relies on the order of its own steps: accounts,
 * then stored lists and the picture, then server URLs and credentials, then clearing.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.brivelor.example.AndroidHost;
import com.brivelor.mobilesdk.bridge.AppUtil;
import com.brivelor.sync.provider.DatabaseHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings, app info, result codes, preferences; and a manifest without the provider. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        AndroidHost.reset();
    }

    @Test
    @Config(shadows = AndroidHost.Providers.class)
    public void settings() throws Exception {
        // Starts the providers before getInstance, because without them getInstance throws, as
        // manifestWithoutProviderFailsStart shows.
        ClientTestBase.startProviders(ctx);
        KiiClient client = AndroidHost.call(() -> KiiClient.getInstance(ctx));
        client.setIdentityUrl("http://127.0.0.1:1/app/identity/");
        client.setServerBaseUrl("http://127.0.0.1:2");
        // Each client setter is read back through SyncPref below, so the client writes into the
        // same store the static SyncPref getters read.
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON_WIFI_ONLY);
        client.setGenerateThumbnail(false);
        client.setUrlQueryStringObfuscate(true);
        client.setAutoDelete(false);
        assertEquals("http://127.0.0.1:1/app/identity/", SyncPref.getIdentityUrl());
        assertEquals(Arrays.asList("http://127.0.0.1:2/sync", "http://127.0.0.1:2/share", "http://127.0.0.1:2/resource",
                "http://127.0.0.1:2/push"), Arrays.asList(SyncPref.getSyncUrl(), SyncPref.getShareUrl(),
                SyncPref.getResourceUrl(), SyncPref.getPushUrl()));
        assertEquals(SyncPref.AUTO_UPDATE_ON_WIFI_ONLY, SyncPref.getAutoUpdate());
        assertFalse(SyncPref.getGenerateThumbnail());
        assertTrue(SyncPref.getBoolean(SyncPref.PREF_URL_QUERY_OBFUSCATE));
        // setAutoDelete(false) above surfaces here as the purge-on-server-delete flag.
        assertFalse(SyncPref.getAutoPurgeServerDeleteContent());

        // Inserts three bare rows with statuses NO_BODY, NO_BODY and SYNCED, so counting by
        // NO_BODY gives 2 and a status that no row holds gives 0.
        for (int status : new int[] { KiiFile.STATUS_NO_BODY, KiiFile.STATUS_NO_BODY, KiiFile.STATUS_SYNCED }) {
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
        }
        assertEquals(2, client.getCountKiiFile(KiiFile.STATUS_NO_BODY));
        assertEquals(0, client.getCountKiiFile(KiiFile.STATUS_SERVER_DELETE_REQUEST));
    }

    @Test
    public void manifestWithoutProviderFailsStart() throws Exception {
        // If the first failed start cached a partly built client, the second call would return it
        // and reach fail() instead of throwing again.
        for (int i = 0; i < 2; i++) { // a failed start leaves no client behind
            try {
                AndroidHost.call(() -> KiiClient.getInstance(ctx));
                fail();
            } catch (RuntimeException e) {
                assertEquals("Can not find GenericSyncContentProvider declaration in the Manifest.", e.getMessage());
            }
        }
    }

    @Test
    public void appInfoFromManifest() {
        Bundle info = AppUtil.getAppInfo(ctx);
        assertEquals("demoapp", info.getString(AppUtil.PREF_UM_APP_ID));
        assertEquals("demokey", info.getString(AppUtil.PREF_UM_APP_KEY));

        // Changes the package's meta-data in place. Each later getAppInfo call sees the change, so
        // the method reads the manifest on every call rather than once.
        Bundle meta = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData;
        // Numeric meta-data is turned into text: the int 42 comes back as "42" and the long 7 as
        // "7".
        meta.putInt(AppUtil.PREF_UM_APP_ID, 42);
        meta.putLong(AppUtil.PREF_UM_APP_KEY, 7L);
        assertEquals("42", AppUtil.getAppInfo(ctx).getString(AppUtil.PREF_UM_APP_ID));
        assertEquals("7", AppUtil.getAppInfo(ctx).getString(AppUtil.PREF_UM_APP_KEY));
        // With the app key gone, getAppInfo throws a RuntimeException whose message ends with the
        // missing value, "null".
        meta.remove(AppUtil.PREF_UM_APP_KEY);
        try {
            AppUtil.getAppInfo(ctx);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid value given on Manifest file: app-key: null", e.getMessage());
        }
    }

    @Test
    public void resultCodes() {
        // Pins the mapping: 201 gives 0; 409, 100 and 300 give their negations; 600 and 0 give
        // ERROR_UNKNOWN_STATUSCODE.
        assertEquals(0, SyncMsg.convertStatusCodeToKiiError(201));
        assertEquals(-409, SyncMsg.convertStatusCodeToKiiError(409));
        assertEquals(-100, SyncMsg.convertStatusCodeToKiiError(100));
        assertEquals(-300, SyncMsg.convertStatusCodeToKiiError(300));
        assertEquals(SyncMsg.ERROR_UNKNOWN_STATUSCODE, SyncMsg.convertStatusCodeToKiiError(600));
        assertEquals(SyncMsg.ERROR_UNKNOWN_STATUSCODE, SyncMsg.convertStatusCodeToKiiError(0));

        SyncMsg msg = new SyncMsg();
        msg.sync_result = SyncMsg.ERROR_SERVER_QUOTA_EXCEEDED;
        msg.sync_resultMsg = SyncMsg.SYNC_MSG_SERVER_QUOTA_EXCEEDED;
        msg.fullSyncRequested = true;
        // The copy constructor and clone must both carry the result code, the message and the
        // full-sync flag.
        for (SyncMsg copy : new SyncMsg[] { new SyncMsg(msg), msg.clone() }) {
            assertEquals(SyncMsg.ERROR_SERVER_QUOTA_EXCEEDED, copy.sync_result);
            assertEquals(SyncMsg.SYNC_MSG_SERVER_QUOTA_EXCEEDED, copy.sync_resultMsg);
            assertTrue(copy.fullSyncRequested);
        }
    }

    @Test
    public void preferences() {
        // The SyncPref store is set up straight from the context here, with no client.
        SyncPref.init(ctx);
        SyncPref.setAccounts(SyncPref.ACCOUNT_TYPE_EMAIL, "a@x.org", false);
        SyncPref.setAccounts(SyncPref.ACCOUNT_TYPE_PHONE, "+8190", true);
        SyncPref.setAccounts(SyncPref.ACCOUNT_TYPE_KII_ID, "k1", true);
        // A second KII_ID account does not replace the first, so getKiiId still gives "k1".
        SyncPref.setAccounts(SyncPref.ACCOUNT_TYPE_KII_ID, "k2", true); // only the first is kept
        assertEquals("a@x.org", SyncPref.getDefaultEmailAccount());
        assertEquals("+8190", SyncPref.getDefaultPhoneAccount());
        assertEquals("k1", SyncPref.getKiiId());
        assertTrue(SyncPref.getAccountValidated());
        // clearAccounts reports true and removes the stored accounts, so the default email reads
        // back as null.
        assertTrue(SyncPref.clearAccounts());
        assertNull(SyncPref.getDefaultEmailAccount());

        // The account list round-trips through the preferences with its address and verified flag.
        SyncPref.saveKiiUserAccounts(Arrays.asList(new KiiAccount("a@x.org", "EMAIL", true)));
        List<KiiAccount> accounts = SyncPref.getKiiUserAccounts();
        assertEquals("a@x.org", accounts.get(0)._address);
        assertTrue(accounts.get(0).verified);
        byte[] pic = { 9, 8, 7 };
        assertTrue(SyncPref.setProfilePic(pic));
        assertArrayEquals(pic, SyncPref.getProfilePic());

        // Before addServerUrls there is no resource URL, so no download URL can be built.
        assertNull(SyncPref.getDownloadHttpGetUrl("G")); // no resource URL yet
        SyncPref.addServerUrls("http://127.0.0.1:2");
        SyncPref.setKiiId("k 1");
        SyncPref.setPassword("p&w");
        SyncPref.setAppName("demo");
        // A null guid gives null even once the server URLs are set.
        assertNull(SyncPref.getDownloadHttpGetUrl(null));
        // Credentials are form-encoded into the query: "k 1" becomes "k+1" and "p&w" becomes
        // "p%26w", after the path /resource/resource-body/guid.G.
        assertEquals("http://127.0.0.1:2/resource/resource-body/guid.G?username=k+1&password=p%26w&app=demo",
                SyncPref.getDownloadHttpGetUrl("G"));

        // Clearing keeps the app name "demo" but drops the id and the server URLs set above.
        assertTrue(SyncPref.clearAllWithoutAppId());
        assertEquals("demo", SyncPref.getAppName());
        assertNull(SyncPref.getKiiId());
        assertNull(SyncPref.getSyncUrl());
    }
}

/*
 * Tests start-up and identity against the stub server with no sync started. This covers provider
 * queries on a fresh install, the init broadcast, the virtual user, registration, log in, profile,
 * password and account changes, and user lookups. Each test checks the client's return code, then
 * the stub server's user records and what SyncPref stored. The codes seen are 0 for success, -409
 * for an address already taken, -401 for a wrong password, -5 for an empty password, -2 and -3 for
 * refused connects, -404 for an unknown user and -13 when the service cannot be reached.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brivelor.example.AndroidHost;
import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.Users;

/** Start, virtual user, register, log in, profile and accounts. */
public class IdentityTest extends ClientTestBase {

    @Test
    public void startAnswersEveryProviderUri() throws Exception {
        // Every path the provider serves must answer a query on a fresh install with a non-null,
        // empty cursor.
        for (String path : new String[] { "files", "files/1", "people", "accounts", "recipients", "share_files",
                "shareto", "progress" }) {
            Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, path),
                    null, null, null, null);
            assertNotNull(path, c);
            assertEquals(path, 0, c.getCount());
            c.close();
        }
        // The provider authority ends in the app name that SyncPref reports.
        assertEquals("com.brivelor.sync.generic.demo", DatabaseHelper.FileColumns.FILE_CONTENT_URI.getAuthority());
        assertEquals("demo", SyncPref.getAppName());
    }

    @Test
    public void startBroadcastsInitCompleteWhileDbCleared() throws Exception {
        // The flag is set before the client starts again, so the restarted client sees it during
        // start-up.
        SyncPref.setDbCleared(true);
        // Resets the host so the next getInstance starts the client anew instead of reusing it.
        AndroidHost.reset();
        client = call(() -> KiiClient.getInstance(ctx));
        // The first broadcast sent by the application is the init-complete one.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(KiiClient.ACTION_INIT_COMPLETE, sent.getAction());
        assertEquals("demo", sent.getStringExtra(KiiClient.EXTRAS_APP_ID));
        assertTrue(sent.getBooleanExtra(KiiClient.EXTRAS_DB_CLEARED, false));
        // Confirming the reset clears the flag again.
        client.resetByUpgradeVerified();
        assertFalse(SyncPref.getDbCleared());
    }

    @Test
    public void virtualUserRoundTrip() {
        KiiUMInfo info = new KiiUMInfo(ctx, "vu1", "vpw", "UM", null);
        client.setKiiUMInfo(info);
        KiiUMInfo back = client.getKiiUMInfo();
        assertEquals("vu1", back.getUserId());
        assertEquals("vpw", back.getPassword());
        assertEquals("UM", back.getAccountType());
        // No account name was given, so it falls back to the user id.
        assertEquals("vu1", back.getAccountName());
        assertEquals("demoapp", back.getAppId());
        assertEquals("demokey", back.getAppKey());
        // App id, key and server URL come from the client's own settings; the server URL is the
        // base URL plus "/sync".
        assertEquals(server.getBaseUrl() + "/sync", back.getServerUrl());
        // Setting the virtual user alone counts as logged in.
        assertTrue(SyncPref.isLoggedIn());
        try {
            // An empty password is rejected with a RuntimeException, whose message speaks of null.
            client.setKiiUMInfo(new KiiUMInfo(ctx, "vu1", "", "UM", null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Password null is not accepted", e.getMessage());
        }
    }

    @Test
    public void registerThenSameAddressAgain() throws Exception {
        // Registers with a phone number and server site "eu"; the stub then finds the user by the
        // phone number as well as by the address.
        assertEquals(0, (int) call(() -> client.register("a@x.org", "pw", "JP", "Ann", "+8190", null, "eu")));
        Users.User u = server.users.find("+8190");
        assertEquals("Ann", u.displayName);
        assertEquals(u, server.users.check("a@x.org", "pw"));
        // The same address again is refused with -409, whatever the other details are.
        assertEquals(-409, (int) call(() -> client.register("a@x.org", "other", "JP", "Bob", null)));
    }

    @Test
    public void connectStoresProfile() throws Exception {
        call(() -> client.register("a@x.org", "pw", "JP", "Ann", "+8190", null, "eu"));
        assertEquals(0, (int) call(() -> client.connect("a@x.org", "pw")));
        assertEquals(server.users.find("a@x.org").kiiId, SyncPref.getKiiId());
        assertEquals("a@x.org", SyncPref.getUsername());
        assertEquals("pw", SyncPref.getPassword());
        assertEquals("Ann", SyncPref.getDisplayName());
        assertEquals("JP", SyncPref.getCountry());
        assertEquals("eu", SyncPref.getServerSite());
        // After log in the default email and phone accounts come from the profile the server
        // holds.
        assertEquals("a@x.org", SyncPref.getDefaultEmailAccount());
        assertEquals("+8190", SyncPref.getDefaultPhoneAccount());
        List<KiiAccount> accounts = SyncPref.getKiiUserAccounts();
        // The phone account is second in the stored list.
        assertEquals("+8190", accounts.get(1)._address);
        assertEquals(SyncPref.ACCOUNT_TYPE_PHONE, accounts.get(1)._type);
        assertTrue(SyncPref.isLoggedIn());
        // With no arguments, connect reuses the stored credentials; before any log in it returns
        // -2.
        assertEquals(0, client.connect());
        // by kii id, she is still the same user
        assertEquals(0, (int) call(() -> client.connect(SyncPref.getKiiId(), "pw")));
        assertEquals("a@x.org", SyncPref.getUsername());
        assertEquals(0, (int) call(() -> client.connect("a@x.org", "pw")));
    }

    @Test
    public void connectRefusals() throws Exception {
        assertEquals(-2, client.connect());
        newUser("a@x.org", "pw");
        assertEquals(-401, (int) call(() -> client.connect("a@x.org", "bad")));
        assertEquals(-5, (int) call(() -> client.connect("a@x.org", "")));
        // While logged in as one user, connecting as another who does not exist gives -3.
        assertEquals(-3, (int) call(() -> client.connect("b@x.org", "pw")));
        SyncPref.clearAllWithoutAppId();
        client.setIdentityUrl(server.getIdentityUrl());
        // Once the prefs are cleared, the same unknown user gives -404 from the server.
        assertEquals(-404, (int) call(() -> client.connect("b@x.org", "pw")));
    }

    @Test
    public void unreachableServiceGivesIoCode() throws Exception {
        newUser("a@x.org", "pw");
        int port;
        // Opens a socket on a free port and closes it, so the port most likely has nothing
        // listening and a connection there fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client.setIdentityUrl("http://127.0.0.1:" + port + "/app/identity/");
        assertEquals(-13, (int) call(() -> client.connect("a@x.org", "pw")));
        // A failed profile change leaves the local display name as it was.
        assertEquals(-13, (int) call(() -> client.setDisplayName("Zed")));
        assertEquals("Nick a@x.org", SyncPref.getDisplayName());
    }

    @Test
    public void profileAndPassword() throws Exception {
        Users.User me = server.users.find(newUser("a@x.org", "pw"));
        assertEquals(0, (int) call(() -> client.setDisplayName("Zed")));
        assertEquals("Zed", me.displayName);
        assertEquals("Zed", SyncPref.getDisplayName());

        byte[] pic = { 1, 2, 3 };
        assertEquals(0, (int) call(() -> client.setProfilePic(pic)));
        assertArrayEquals(pic, me.profilePicture);
        // A successful upload of the picture clears the pending profile-update flag.
        assertFalse(SyncPref.getUpdateProfile());

        // A wrong old password is refused with -401, and nothing changes.
        assertEquals(-401, (int) call(() -> client.changePassword("bad", "pw2")));
        assertEquals(0, (int) call(() -> client.changePassword("pw", "pw2")));
        assertEquals("pw2", SyncPref.getPassword());
        // The old password stops working after the change.
        assertEquals(-401, (int) call(() -> client.connect("a@x.org", "pw")));
        assertEquals(0, (int) call(() -> client.connect("a@x.org", "pw2")));
    }

    @Test
    public void accountsAndLookups() throws Exception {
        Users.User me = server.users.find(newUser("a@x.org", "pw"));
        assertEquals(0, (int) call(() -> client.addAccount("+8190", KiiClient.ACCOUNT_TYPE_PHONE)));
        assertEquals(me, server.users.find("+8190"));
        assertEquals("+8190", SyncPref.getDefaultPhoneAccount());
        assertEquals(2, SyncPref.getKiiUserAccounts().size());
        // Adding an account that is already taken is refused with -409.
        assertEquals(-409, (int) call(() -> client.addAccount("+8190", KiiClient.ACCOUNT_TYPE_PHONE)));

        assertEquals(0, (int) call(() -> client.removeAccount("+8190", KiiClient.ACCOUNT_TYPE_PHONE)));
        assertNull(server.users.find("+8190"));
        assertNull(SyncPref.getDefaultPhoneAccount());
        // Removing an account that is already gone gives -404.
        assertEquals(-404, (int) call(() -> client.removeAccount("+8190", KiiClient.ACCOUNT_TYPE_PHONE)));

        assertEquals(0, (int) call(() -> client.remindPassword("a@x.org")));
        assertEquals(1, me.reminders);
        assertEquals(-404, (int) call(() -> client.remindPassword("nobody@x.org")));

        // Returns only the addresses that belong to registered users.
        assertEquals(Arrays.asList("a@x.org"),
                call(() -> KiiClient.checkIsKiiUser(Arrays.asList("nobody@x.org", "a@x.org"), "JP")));

        // Returns one KUser per address in input order; an address with no user keeps that address
        // as its kii id.
        List<KUser> found = call(() -> IdentityManager.getKiiUsers(Arrays.asList("a@x.org", "nobody@x.org"),
                "EMAIL", SyncPref.getKiiId(), SyncPref.getPassword()));
        assertTrue(found.get(0).isKiiUser());
        assertEquals(me.kiiId, found.get(0).getKiiId());
        assertEquals("Nick a@x.org", found.get(0).getDisplayName());
        assertFalse(found.get(1).isKiiUser());
        assertEquals("nobody@x.org", found.get(1).getKiiId());
        // Wrong credentials give null instead of a list.
        assertNull(call(() -> IdentityManager.getKiiUsers(Arrays.asList("a@x.org"), "EMAIL", me.kiiId, "bad")));
    }
}

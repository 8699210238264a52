/*
 * Robolectric tests that build PFSyncService, bind its AIDL interfaces by intent action, and drive
 * initialization, change logging and sync sessions against a StubServer reached through
 * getBaseUrl(). start() runs before every test to launch the server with one user and set up the
 * generic provider's URIs. stop() destroys the controller and shuts the server down, so each test
 * must assign controller first. sync() starts a two-way session and blocks until the listener's
 * onEndSession hands back the end extras. broadcast() reads what the service announced from
 * Robolectric's recorded broadcasts.
 */
package com.teltaria.android.pfscsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.sync.provider.GenericSyncProvider;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.pfscsdk.data.EndSessionParam;
import com.teltaria.android.pfscsdk.impl.FilePathDatabase;
import com.teltaria.android.pfscsdk.impl.MapDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** PFSyncService as SyncManager binds and drives it, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PFSyncServiceTest {

    /**
     * Record URIs are this collection plus "/<id>", under the authority start() passes to
     * initUris; FILES + "/7" is the record the session test uploads.
     */
    private static final String FILES = "content://com.brivelor.sync.generic.demo/files";

    private StubServer server;
    /**
     * Assigned by initiate() or by the test itself; stop() destroys it with no null check, so a
     * test that never builds the service fails in teardown.
     */
    private ServiceController<PFSyncService> controller;

    @Before
    public void start() throws Exception {
        server = new StubServer(0, "demoapp", "demokey").start();
        // The password "pw" is what sync() sends for sessions meant to succeed; the auth test
        // sends "wrong" to get an authentication failure.
        server.users.create("pw", "Ann", "JP", "local", "ann@example.com", null);
        GenericSyncProvider.initUris("com.brivelor.sync.generic.demo");
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.brivelor.sync.generic.demo").close();
    }

    @After
    public void stop() {
        controller.destroy();
        server.stop();
    }

    /**
     * Each call builds and creates a fresh service without destroying the one controller held
     * before. initiate() writes its outputs (initResult, isReset) into the Bundle it was given,
     * which is why that Bundle is returned.
     */
    private Bundle initiate() throws Exception {
        controller = Robolectric.buildService(PFSyncService.class).create();
        Bundle b = new Bundle();
        b.putString("appId", "demo");
        assertEquals(0, ISyncInitializer.Stub.asInterface(
                controller.get().onBind(new Intent("com.teltaria.android.pfscsdk.ISyncInitializer"))).initiate(b));
        return b;
    }

    /**
     * deviceId may be null; putExtra then stores a null, which the device id test expects the
     * service to reject.
     */
    private Intent bind(String action, String deviceId) {
        Intent intent = new Intent("com.teltaria.android.pfscsdk." + action);
        intent.putExtra("appId", "demo");
        intent.putExtra("deviceId", deviceId);
        return intent;
    }

    @Test
    public void initiateReportsDataResetOnlyWhenTheDatabasesAreNewOrTheirVersionChanged() throws Exception {
        Bundle b = initiate();
        assertEquals(0, b.getInt("initResult"));
        assertTrue(b.getBoolean("isReset"));
        // Besides filling the Bundle, initiate broadcasts INITIALIZED with the same initResult;
        // the -1 default makes a missing extra fail the check.
        Intent initialized = broadcast("INITIALIZED");
        assertEquals(0, initialized.getIntExtra("initResult", -1));
        assertTrue(broadcast("DATARESET").getBooleanExtra("isReset", false));
        // The SDK's own version joined with the engine's; with the WrenchManager shown (version
        // "1.0", revision "java") this reads "PFSyncService/1.0-r14709 (PFSEngine/1.0-java)".
        assertEquals("PFSyncService/1.0-r14709 (PFSEngine/" + WrenchManager.getVersionString() + "-"
                + WrenchManager.getRevisionString() + ")", PFSyncService.getVersionString());

        // Initiating again reuses the databases the first run created, so no reset is reported.
        controller.destroy();
        assertEquals(false, initiate().getBoolean("isReset"));

        controller.destroy();
        // Puts "1" under FilePathDatabase's class name in MapDatabase, which the test treats as a
        // changed database version: the next initiate must report a reset again.
        MapDatabase.getInstance(RuntimeEnvironment.getApplication()).put(FilePathDatabase.class.getName(), "1");
        assertTrue(initiate().getBoolean("isReset"));
    }

    @Test
    public void missingOrInvalidSettingsFailAndDeviceIdIsChecked() throws Exception {
        // The service is created but never initiated here. A "preference" extra of "none" or the
        // logconfig name must make onBind return null and broadcast INITIALIZED with initResult 2.
        controller = Robolectric.buildService(PFSyncService.class).create();
        for (String xml : new String[] { "none", "com.teltaria.android.pfscsdk.PFSyncService.logconfig" }) {
            Intent intent = bind("ISessionManager", "dev");
            intent.putExtra("preference", xml);
            assertNull(controller.get().onBind(intent));
            assertEquals(2, broadcast("INITIALIZED").getIntExtra("initResult", 0));
        }
        initiate();
        // After a successful initiate, a null device id and a 37-character one must both make
        // onBind throw IllegalArgumentException.
        for (String id : new String[] { null, "0123456789012345678901234567890123456" }) {
            try {
                controller.get().onBind(bind("ISessionManager", id));
                // fail() throws AssertionError, which the catch below does not take, so a bind
                // that accepts the id fails the test.
                fail("device id " + id);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void registeredRecordReachesTheServerInASession() throws Exception {
        initiate();
        IChangeLogger logger = IChangeLogger.Stub.asInterface(controller.get().onBind(bind("IChangeLogger", "dev")));
        // The 5-byte body "hello" goes to the cache dir and is named by _recordFilepath; the
        // session later reports totalObjSize 5, and the server hands back the same bytes.
        File body = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.txt");
        Files.write(body.toPath(), "hello".getBytes());
        Uri record = Uri.parse(FILES + "/7");
        ContentValues header = new ContentValues();
        header.put("UniqueKey", "k7");
        header.put("Title", "a.txt");
        header.put("_recordFilepath", body.getPath());
        Bundle extras = new Bundle();
        extras.putBoolean("isRemainderUpdated", true);
        // The first registration returns 0; the same UniqueKey "k7" under record 8 is refused with
        // 3 as a duplicate.
        assertEquals(0, logger.registerInsertRecord(record, header, extras));
        assertEquals(3, logger.registerInsertRecord(Uri.parse(FILES + "/8"), header, extras));
        assertEquals(WrenchManager.STATUS_NEW, logger.getRecordSyncStatus(record));
        // k9 is registered inside a transaction that endTransaction(false) rolls back, so record 9
        // then reads 0, unknown to the change log.
        logger.beginTransaction();
        header.put("UniqueKey", "k9");
        assertEquals(0, logger.registerInsertRecord(Uri.parse(FILES + "/9"), header, extras));
        logger.endTransaction(false);
        assertEquals(0, logger.getRecordSyncStatus(Uri.parse(FILES + "/9")));

        Bundle end = sync(server.getBaseUrl() + "/sync", "pw");
        assertEquals(0, end.getInt("endReason"));
        EndSessionParam param = end.getParcelable("endSessionParam");
        // One round trip: the engine sends all waiting changes in a single request.
        assertEquals(1, param.sessionStat.roundTripCount);
        // The request must be larger than the 5 body bytes alone, and a response must have come
        // back.
        assertTrue(param.sessionStat.totalReqmsgSize > 5 && param.sessionStat.totalRespmsgSize > 0);
        assertEquals(5, param.sessionStat.dataStores[0].totalObjSize);
        // Once the server has accepted the record and no body is left waiting, it reads
        // STATUS_SYNCED (2).
        assertEquals(WrenchManager.STATUS_SYNCED, logger.getRecordSyncStatus(record));
        String uri = logger.getServerRecordUris(new Uri[] { record })[0];
        // The server record URI ends in the guid; "a/b/g1" yields "g1".
        String guid = uri.substring(uri.lastIndexOf('/') + 1);
        // Reads the body back straight from the server's resource endpoint, with credentials in
        // the query, and compares it with what was registered.
        try (InputStream in = new URL(server.getBaseUrl() + "/resource/resource-body/guid." + guid
                + "?username=kii1&password=pw&app=demo").openStream()) {
            assertArrayEquals("hello".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void sessionEndsWithTheTransportOrAuthFailure() throws Exception {
        initiate();
        // Port 1 on the loopback address is expected to refuse the connection, so the session ends
        // with reason 3.
        Bundle end = sync("http://127.0.0.1:1/sync", "pw");
        assertEquals(3, end.getInt("endReason"));
        end = sync(server.getBaseUrl() + "/sync", "wrong");
        assertEquals(2, end.getInt("endReason"));
        assertEquals("AUTHFAILED", end.getString("endReasonDetail"));
    }

    /** The last broadcast of the action. */
    private static Intent broadcast(String action) {
        // Keeps the last broadcast with the prefixed action, so repeated announcements (as in the
        // settings loop) yield the newest; if none was sent it returns null, and callers then fail
        // with a NullPointerException.
        Intent last = null;
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = ("com.teltaria.android.pfscsdk." + action).equals(i.getAction()) ? i : last;
        }
        return last;
    }

    /** Runs a two-way session as SyncManager starts it; returns the onEndSession extras. */
    private Bundle sync(String url, String password) throws Exception {
        ISessionManager sessions = ISessionManager.Stub.asInterface(controller.get().onBind(bind("ISessionManager", "dev")));
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putString("authUsername", "kii1");
        extras.putString("authPassword", password);
        extras.putParcelable("HTTP_HEADERS", new Bundle());
        // The listener may run on another thread. The latch and the one-slot array carry its
        // result back, and await() makes end[0] visible once it returns true.
        CountDownLatch done = new CountDownLatch(1);
        Bundle[] end = new Bundle[1];
        // 0 means the session was accepted; its outcome arrives only through onEndSession.
        assertEquals(0, sessions.startSyncWithCallback("syncmode_generic_twoway_sync", extras, new ISyncListener.Stub() {
            public void onPauseSession(Bundle b) {
            }

            public void onEndSession(Bundle b) {
                end[0] = b;
                done.countDown();
            }

            public void onMessageCompleted(Bundle b) {
            }

            public void onRejectedRecord(Bundle b) {
            }

            public void onSkippedRecord(Bundle b) {
            }
        }));
        // A session that never ends fails here after 20 seconds instead of hanging the run.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return end[0];
    }
}

/*
 * Checks that with auto update on, a change made on another device arrives without a refresh call,
 * and that the Wi-Fi-only mode holds that sync back until the active network is Wi-Fi. A listener
 * registered before each test counts completed syncs. A file has arrived once there is one local
 * file and two completed syncs: the explicit refresh and then the automatic one. Waiting runs the
 * main looper in 50 ms steps under a limit measured in push poll intervals.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivelor.sync.push.PushNotificationService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** With auto update on, a change on the server is synced without a call. */
public class AutoUpdateTest extends SyncTestBase {

    /**
     * Counts onSyncComplete calls over the whole test; arrived reads it to tell the automatic sync
     * from the explicit one.
     */
    private final AtomicInteger completed = new AtomicInteger();

    @Before
    public void countSyncs() {
        // Registered under key 1; every sync of the test, explicit or automatic, reaches it.
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onSyncComplete(SyncMsg msg) {
                completed.incrementAndGet();
            }
        });
    }

    /** The file arrived and the sync that brought it ended. */
    private boolean arrived() {
        // Two, not one: the refresh before the change already counted one sync, so only a second
        // completion proves the automatic sync finished.
        return KiiFileUtil.listKiiFiles(ctx).length == 1 && completed.get() == 2;
    }

    @Test
    public void serverChangeIsSyncedWithoutACall() throws Exception {
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON);
        // Syncs once by hand so the server change made below is the only thing left for the
        // automatic sync.
        assertEquals(0, (int) call(client::refresh));
        // switched off for a while, then on again
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_OFF);
        // Stays off for two poll intervals, so the later switch back on has to start polling again
        // for the change to be seen.
        Thread.sleep(2 * PushNotificationService.POLL_INTERVAL);
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON);
        putFromOtherDevice(me, "c.txt", "gamma");
        assertTrue(waitUntil(this::arrived, 5 * PushNotificationService.POLL_INTERVAL));
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_ON_WIFI_ONLY);
        // Mobile is active before any change exists, so the automatic sync has a reason to wait
        // from the start.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, (int) call(client::refresh));
        putFromOtherDevice(me, "c.txt", "gamma");
        // two questions to the push server go by without a sync
        assertFalse(waitUntil(() -> KiiFileUtil.listKiiFiles(ctx).length > 0, 2 * PushNotificationService.POLL_INTERVAL + 500));
        // Only the network type changes here; the file has to arrive from this switch alone.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(waitUntil(this::arrived, 5 * PushNotificationService.POLL_INTERVAL));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type the active network, marked connected and available, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until done holds (true) or ms went by (false). */
    private static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Checks the clock before each pass and sleeps 50 ms after each failed check; for example,
        // with ms = 250 the condition is tested about five times before false is returned.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Runs what was posted to the main looper, since sync callbacks and broadcasts queued
            // there would never run otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}

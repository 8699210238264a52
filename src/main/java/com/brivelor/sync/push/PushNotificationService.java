/*
 * Runs a background thread that polls a change feed and triggers a KiiClient refresh when the
 * server reports changes. onStartCommand starts the thread if none is running, and onDestroy
 * interrupts it. The thread loops in poll, calling check once per round and sleeping POLL_INTERVAL
 * between rounds. check owns the stored anchor: it reads the anchor before each request and writes
 * a new one only after an unchanged answer or a successful refresh.
 */
package com.brivelor.sync.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.KiiClient;
import com.brivelor.sync.SyncMsg;
import com.brivelor.sync.SyncPref;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the files up to date while auto update is on: asks the push URL
 * ({@code GET <push url>?username&password&since=<anchor>}, answer {@code {"anchor":n,"changed":b}})
 * whether the user's server data changed since the last anchor, and if so runs a refresh, on
 * Wi-Fi only in {@link SyncPref#AUTO_UPDATE_ON_WIFI_ONLY} mode. The anchor is kept once the
 * refresh succeeded. Started by SyncManager, it runs while the app runs and asks only while auto
 * update is on.
 */
public class PushNotificationService extends Service {
    private static final String TAG = "PushNotificationService";

    /** Time between two questions to the push URL, in ms. */
    public static final long POLL_INTERVAL = 2000;

    /**
     * SyncPref key of the last accepted anchor; until one is stored, requests go out with since=0.
     */
    private static final String PREF_PUSH_ANCHOR = "push_anchor";

    private Thread mPoller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running thread. START_STICKY asks the system to
        // restart the service after it is killed, and the next onStartCommand then starts a new
        // poller.
        if (mPoller == null || !mPoller.isAlive()) {
            mPoller = new Thread(this::poll, TAG);
            mPoller.start();
        }
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        if (mPoller != null) {
            mPoller.interrupt();
            mPoller = null;
        }
        super.onDestroy();
    }

    private void poll() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The conditions are read again every round, so turning auto update off or logging
                // out stops the requests within about one interval, without ending the thread.
                if (SyncPref.getAutoUpdate() != SyncPref.AUTO_UPDATE_OFF && SyncPref.isLoggedIn()
                        && !TextUtils.isEmpty(SyncPref.getPushUrl())) {
                    check();
                }
            } catch (IOException | JSONException e) {
                // A failed round leaves the anchor untouched, so the next round repeats the same
                // since value.
                Log.w(TAG, "push check failed: " + e.getMessage());
            }
            try {
                // An interrupt during the sleep ends the thread. One that arrives mid-request is
                // seen by check before it refreshes, or at the loop test.
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void check() throws IOException, JSONException {
        long since = SyncPref.getLong(PREF_PUSH_ANCHOR, 0);
        String url = SyncPref.getPushUrl() + "?username=" + encode(SyncPref.getKiiId())
                + "&password=" + encode(SyncPref.getPassword()) + "&since=" + since;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "push server answered " + status);
                return;
            }
            JSONObject answer = new JSONObject(read(conn.getInputStream()));
            long anchor = answer.getLong("anchor");
            if (answer.getBoolean("changed")) {
                // Returning here skips saving the anchor, so each later round gets changed again
                // until Wi-Fi is up and a refresh succeeds.
                if (SyncPref.getAutoUpdate() == SyncPref.AUTO_UPDATE_ON_WIFI_ONLY && !isOnWifi()) {
                    Log.d(TAG, "server data changed; waiting for Wi-Fi");
                    return;
                } else if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                int r = KiiClient.getInstance(getApplicationContext()).refresh();
                Log.d(TAG, "server data changed; refresh: " + r);
                // A refresh that does not return OK keeps the old anchor, so the same change is
                // reported again on the next round.
                if (r != SyncMsg.OK) {
                    return;
                }
            }
            SyncPref.setLong(PREF_PUSH_ANCHOR, anchor);
        } finally {
            conn.disconnect();
        }
    }

    private boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which counts as not on
        // Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static String encode(String s) {
        try {
            // A null value is sent as an empty parameter.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads to the end of the stream, then decodes the whole body as UTF-8 for JSON
            // parsing.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

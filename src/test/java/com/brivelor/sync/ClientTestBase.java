/*
 * Prepares each test with a fresh application context, providers made on the main thread, a stub
 * server on a free port and a KiiClient pointed at that server. Setup runs in a fixed order:
 * providers, then server, then the client, whose identity and base URLs come from the server once
 * it is running. After each test the server is stopped and the host is reset. Subclasses run
 * blocking client calls through call and get a logged-in user from newUser.
 */
package com.brivelor.sync;

import android.content.Context;

import com.brivelor.example.AndroidHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The app as a new user runs it: KiiClient started on a worker thread in the app whose manifest
 * declares the provider, pointed at an in-process stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidHost.Providers.class, AndroidHost.Services.class })
public abstract class ClientTestBase {
    protected Context ctx;
    protected StubServer server;
    protected KiiClient client;

    @Before
    public void startClient() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        startProviders(ctx);
        // Port 0 lets the server choose a free port; the app id and key given here are the ones
        // IdentityTest later expects the client to report.
        server = new StubServer(0, "demoapp", "demokey").start();
        // Even getInstance goes through a worker thread, since it is a client call that may block.
        client = call(() -> KiiClient.getInstance(ctx));
        client.setIdentityUrl(server.getIdentityUrl());
        // Both URLs must be set before any identity or sync call, or those calls would not reach
        // the stub server.
        client.setServerBaseUrl(server.getBaseUrl());
    }

    @After
    public void stopClient() throws Exception {
        server.stop();
        AndroidHost.reset();
    }

    /**
     * Creates the app's providers on the main thread, as Android does when the app starts
     * (Robolectric creates them on first use, which may be on a worker thread).
     */
    static void startProviders(Context ctx) {
        // The client is closed at once; only its side effect of creating the provider is needed.
        ctx.getContentResolver().acquireContentProviderClient("com.brivelor.sync.generic.demo").close();
    }

    /** Runs a blocking client call on a worker thread, as an app must. */
    protected static <T> T call(Callable<T> work) throws Exception {
        return AndroidHost.call(work);
    }

    /** Registers a new user and logs in as him; returns his kii id. */
    protected String newUser(String email, String password) throws Exception {
        // Short-circuit order: connect runs only when register returned 0, and any nonzero code
        // from either step fails the test.
        if (call(() -> client.register(email, password, "JP", "Nick " + email, null)) != 0
                || call(() -> client.connect(email, password)) != 0) {
            throw new AssertionError("could not log in " + email);
        }
        // The kii id comes from the stub server's user list, not from the client's prefs.
        return server.users.find(email).kiiId;
    }
}

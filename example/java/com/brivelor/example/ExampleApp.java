/*
 * Runs the sync client end to end against an in-process StubServer inside Robolectric, with
 * AndroidHost's shadows hosting the app's providers and services. The single test takes one
 * account through register, connect, sync setup, uploads, refresh, listing, download, trash and
 * restore, and delete. Each step relies on the state the earlier ones left on the server and in
 * the local files. Calls that may wait on main-looper work go through AndroidHost.call, and show
 * prints every outcome and fails the test at the first check that is false.
 */
package com.brivelor.example;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivelor.sync.KiiClient;
import com.brivelor.sync.KiiFile;
import com.brivelor.sync.KiiFileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * An app's run of the SDK against the stand-in server, started in process:
 * {@code mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false}. It registers,
 * connects, uploads two files, refreshes, lists them, downloads one to a new path, moves one to
 * trash and restores it, deletes one, and prints each result code and what it checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidHost.Providers.class, AndroidHost.Services.class })
public class ExampleApp {

    private StubServer server;

    @After
    public void tearDown() throws Exception {
        // The hosted services are destroyed before the server is stopped.
        AndroidHost.reset();
        server.stop();
    }

    @Test
    public void run() throws Exception {
        server = new StubServer(0, "demoapp", "demokey").start();
        Context app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers on the main thread when the app starts.
        app.getContentResolver().acquireContentProviderClient("com.brivelor.sync.generic.demo").close();
        // The client is built through call like the other steps that may wait on the main looper,
        // then used directly from the main thread.
        KiiClient client = AndroidHost.call(() -> KiiClient.getInstance(app));
        // Both URLs are set before the first request, so every call below reaches this server.
        client.setIdentityUrl(server.getIdentityUrl());
        client.setServerBaseUrl(server.getBaseUrl());
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_OFF);
        System.out.println("stand-in server at " + server.getBaseUrl());

        // Result 0 counts as success here and in every later step.
        int r = client.register("ann@example.com", "secret", "US", "Ann", null);
        show("register", r, "the identity service created ann@example.com", r == 0);
        r = client.connect("ann@example.com", "secret");
        show("connect", r, "logged in as ann@example.com", r == 0);
        // Binds the sync service; uploads need its change logger.
        AndroidHost.call(() -> {
            client.initSync();
            return null;
        });

        File dir = app.getFilesDir();
        KiiFile a = KiiFileUtil.createKiiFileFromFile(write(new File(dir, "a.txt"), "first file"));
        KiiFile b = KiiFileUtil.createKiiFileFromFile(write(new File(dir, "b.txt"), "second file"));
        // Each upload must leave its file marked synced with a server guid assigned.
        for (KiiFile f : new KiiFile[] { a, b }) {
            r = AndroidHost.call(() -> client.upload(f));
            show("upload " + f.getTitle(), r, "status " + f.getStatus() + ", guid " + f.getGuid(),
                    r == 0 && f.getStatus() == KiiFile.STATUS_SYNCED && f.getGuid() != null);
        }

        r = AndroidHost.call(client::refresh);
        show("refresh", r, "last sync at " + client.getLastSuccessfulSyncTime(), r == 0);

        KiiFile[] files = KiiFileUtil.listKiiFiles(app);
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].getTitle();
        }
        // Titles are sorted so the check does not depend on the order listKiiFiles returns.
        Arrays.sort(titles);
        show("list", "-", files.length + " files " + Arrays.toString(titles),
                Arrays.equals(titles, new String[] { "a.txt", "b.txt" }));

        File copy = new File(dir, "a-copy.txt");
        r = AndroidHost.call(() -> client.download(a, copy.getPath(), false));
        // The copy must hold exactly the text written to a.txt, which checks the body's round trip
        // through the server.
        String body = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        show("download a.txt", r, "a-copy.txt holds \"" + body + "\"", r == 0 && body.equals("first file"));

        // Trash and restore work on b so that a stays available for the delete step.
        r = AndroidHost.call(() -> client.moveToTrash(b, false));
        show("move b.txt to trash", r, "in trash: " + b.isTrashed() + ", trash holds "
                + KiiFileUtil.listTrashFiles(app).length, r == 0 && b.isTrashed());
        File restored = new File(dir, "b-restored.txt");
        r = AndroidHost.call(() -> client.restore(b, restored.getPath(), false));
        show("restore b.txt", r, "in trash: " + b.isTrashed() + ", restored file exists: "
                + restored.exists(), r == 0 && !b.isTrashed() && restored.exists());

        // delete runs directly, not through call; only the refresh afterwards is expected to leave
        // a single file.
        r = client.delete(a);
        show("delete a.txt", r, "status " + a.getStatus() + " (delete requested)", r == 0);
        r = AndroidHost.call(client::refresh);
        KiiFile[] left = KiiFileUtil.listKiiFiles(app);
        show("refresh", r, left.length + " file(s) left", r == 0 && left.length == 1);
    }

    // Returns the path because createKiiFileFromFile is given a path, not a File.
    private static String write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static void show(String step, Object code, String checked, boolean ok) {
        // The step name is padded to 22 columns and the code right-aligned in 5, as in "upload
        // a.txt" followed by the code 0; FAILED is printed before the assertion stops the test.
        System.out.println(String.format("%-22s result %5s  %s%s", step, code, checked, ok ? "" : "  FAILED"));
        assertTrue(step + ": " + checked, ok);
    }
}

/*
 * Tests what the sync provider reports to the app and the file bodies it serves through the
 * content resolver. Each test gets the logged-in user and the bound client from SyncTestBase. The
 * first test installs a static handler on KiiClient to collect message codes, and the After method
 * clears it so no later test posts into a dead list. The other tests work on bare rows made by
 * newRow and feed bodies to them by updating the row with a "_recordFilepath" pointing at a file
 * in the cache directory.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the provider tells the app (handler messages, broadcasts) and the bodies it serves. */
public class ProviderTest extends SyncTestBase {

    @After
    public void dropHandler() {
        KiiClient.mDBCallBackHandler = null;
    }

    @Test
    public void providerTellsTheAppAndServesBodies() throws Exception {
        List<Integer> messages = new ArrayList<>();
        // The handler runs on the main looper, so messages reach the list only when the test idles
        // that looper.
        KiiClient.mDBCallBackHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                messages.add(m.what);
            }
        };
        // With auto delete off, a server-side delete marks the row instead of removing it, which
        // the second half of the test relies on.
        client.setAutoDelete(false);
        startSync();
        assertEquals(0, (int) call(() -> client.upload(newFile("a.txt", "alpha"))));
        // The record comes from the user's other device and carries an extra X-KiiFile-Read
        // property.
        String guid = putFromOtherDevice(me, "c.txt", "gamma", "X-KiiFile-Read=s:0");
        assertEquals(0, (int) call(client::refresh));
        // Advances the main looper by the provider's DELAY_TIME so that delayed messages are
        // delivered before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GenericSyncProvider.DELAY_TIME));
        // Passes the collected list as the failure message so that a miss shows which codes did
        // arrive.
        assertTrue(messages.toString(), messages.contains(1001) && messages.contains(1002));
        assertTrue(broadcast("com.brivelor.android.sync.NEW_SHARE_PICTURE"));

        KiiFile c = KiiFileUtil.listBySelection(ctx, "Title='c.txt'")[0];
        // The provider serves the downloaded body through a file descriptor opened on the row's
        // content URI.
        ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(c.getUri(), "r");
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("gamma", new String(in.readAllBytes()));
        }

        // deleted on the server: the row is marked, then purged
        otherDevice(me, PW, "anchor=0&get=0&bodies=0", "op=delete&luid=1&guid=" + guid);
        assertEquals(0, (int) call(client::refresh));
        assertEquals(KiiFile.STATUS_SERVER_DELETE_REQUEST, c.getStatus());
        // A delete on the purge URI removes the marked rows. The looper is idled afterwards so
        // that the resulting message and broadcast are delivered.
        ctx.getContentResolver().delete(GenericSyncProvider.PURGE_DIRTY_CONTENT_URI, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, KiiFileUtil.listBySelection(ctx, "status=9").length);
        assertTrue(messages.contains(1003));
        assertTrue(broadcast("com.kiibox.action.SYNC_DATA_REFRESH_ALL"));
    }

    @Test
    public void headerUpdateOfOneFileTakesANewKeyAndLeavesTheOtherRows() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        assertEquals(0, (int) call(() -> client.upload(a)));
        // Adds a second, empty row. Only the row at a's URI may change.
        newRow();
        ContentValues header = new ContentValues();
        header.put("_data_type", "rechdr");
        header.put("Title", "b.txt");
        header.put("UniqueKey", "k1"); // no row holds it yet
        // files/# without a selection
        assertEquals(1, (int) call(() -> ctx.getContentResolver().update(a.getUri(), header, null, null)));
        assertEquals(1, KiiFileUtil.listBySelection(ctx, "Title='b.txt' AND UniqueKey='k1'").length);
    }

    @Test
    public void failedBodyCopyStoresNoLocalPath() throws Exception {
        Uri a = newRow();
        ContentValues body = new ContentValues();
        // The path names a file that was never written, so the body copy fails.
        body.put("_recordFilepath", new File(ctx.getCacheDir(), "gone").getPath());
        // A failed copy changes no row and leaves LocalPath null. The row made by newRow is the
        // only one here, so exactly one row matches.
        assertEquals(0, ctx.getContentResolver().update(a, body, null, null));
        assertEquals(1, KiiFileUtil.listBySelection(ctx, "LocalPath IS NULL").length);
    }

    @Test
    public void filesOpenedWhileTheirBodiesArriveGetTheirOwnBodies() throws Exception {
        Uri a = newRow();
        Uri b = newRow();
        // Both reads run on the common pool, because opening a row without a body blocks until the
        // body arrives.
        CompletableFuture<String> readA = CompletableFuture.supplyAsync(() -> open(a));
        CompletableFuture<String> readB = CompletableFuture.supplyAsync(() -> open(b));
        // Polls until both readers are waiting in the provider's wait list, so both bodies arrive
        // while both opens are blocked.
        while (GenericSyncProvider.mWaitList.size() < 2) {
            Thread.sleep(10);
        }
        for (Uri u : new Uri[] { a, b }) {
            // Names each temporary body after the row id (the URI's last segment), for example
            // "body 1" for row 1, so a reader woken with the wrong body fails the equality check.
            File tmp = new File(ctx.getCacheDir(), u.getLastPathSegment());
            Files.write(tmp.toPath(), ("body " + u.getLastPathSegment()).getBytes());
            ContentValues body = new ContentValues();
            body.put("_recordFilepath", tmp.getPath());
            ctx.getContentResolver().update(u, body, null, null);
        }
        assertEquals("body " + a.getLastPathSegment(), readA.get());
        assertEquals("body " + b.getLastPathSegment(), readB.get());
    }

    /**
     * Inserts a row with no values and returns its content URI.
     */
    private Uri newRow() {
        return ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, new ContentValues());
    }

    /**
     * Returns the body as text. Any exception comes back as its text instead of being thrown, so a
     * failed open shows up as the mismatched value in the assertion.
     */
    private String open(Uri uri) {
        try (FileInputStream in = new FileInputStream(
                ctx.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor())) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * True if any broadcast sent on the application had this action, regardless of order or how
     * many were sent.
     */
    private static boolean broadcast(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }
}

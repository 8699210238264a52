/*
 * Tests the upload paths of KiiClient against the sync server. Batch, single and express uploads,
 * update and the all-or-nothing updateKiiFiles are each followed by reading back the server's
 * bodies through SyncTestBase. Each test binds the sync service first. Local bodies are changed
 * with rewrite, which also moves the modification time forward so that an update sees a change.
 * The quota test sets an 8-byte limit on the server and checks both the rejection and the listener
 * callback.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Uploads through KiiClient reach the stand-in sync server. */
public class UploadTest extends SyncTestBase {

    @Test
    public void batchAndExpressUploads() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        KiiFile b = newFile("b.txt", "beta");
        assertEquals(0, (int) call(() -> client.upload(new KiiFile[] { a, b })));
        KiiFile c = newFile("c.txt", "gamma");
        assertEquals(0, (int) call(() -> client.uploadFileExpress(c)));
        Map<String, String> bodies = serverBodies(me);
        for (KiiFile f : new KiiFile[] { a, b, c }) {
            // Upload marks each passed KiiFile object as synced, including the one sent by
            // express.
            assertEquals(KiiFile.STATUS_SYNCED, f.getStatus());
        }
        assertEquals(Arrays.asList("alpha", "beta", "gamma"),
                Arrays.asList(bodies.get(a.getGuid()), bodies.get(b.getGuid()), bodies.get(c.getGuid())));
        // only a file the db does not hold yet takes the express path
        assertEquals(-56, client.uploadFileExpress(c));
    }

    @Test
    public void uploadLeavesSyncedRowAndServerBodyAndUpdateSendsTheChangedOne() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        assertEquals(0, (int) call(() -> client.upload(a)));
        assertEquals(KiiFile.STATUS_SYNCED, a.getStatus());
        assertEquals("alpha", serverBodies(me).get(a.getGuid()));
        rewrite(a, "alpha two");
        assertEquals(0, (int) call(() -> client.update(a)));
        assertEquals(KiiFile.STATUS_SYNCED, a.getStatus());
        assertEquals("alpha two", serverBodies(me).get(a.getGuid()));
    }

    /**
     * A missing body gives -51 and a directory throws UnsupportedOperationException. Neither
     * reaches the server.
     */
    @Test
    public void uploadRefusesMissingBodyAndDirectory() throws Exception {
        startSync();
        KiiFile gone = newFile("gone.txt", "x");
        new File(gone.getLocalPath()).delete();
        assertEquals(-51, client.upload(gone));
        File dir = new File(ctx.getFilesDir(), "dir");
        dir.mkdir();
        try {
            client.upload(KiiFile.createFromFile(dir.getPath(), null));
            throw new AssertionError("a directory was uploaded");
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(serverBodies(me).isEmpty());
    }

    @Test
    public void updateKiiFilesCommitsAsOne() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        KiiFile b = newFile("b.txt", "beta");
        assertEquals(0, (int) call(() -> client.upload(new KiiFile[] { a, b })));
        rewrite(a, "alpha two");
        rewrite(b, "beta two");
        assertEquals(0, (int) call(() -> client.updateKiiFiles(new KiiFile[] { a, b })));
        Map<String, String> bodies = serverBodies(me);
        assertEquals("alpha two", bodies.get(a.getGuid()));
        assertEquals("beta two", bodies.get(b.getGuid()));
    }

    @Test
    public void updateKiiFilesRollsBackAsOne() throws Exception {
        startSync();
        KiiFile c = newFile("c.txt", "gamma");
        KiiFile gone = newFile("gone.txt", "x");
        new File(gone.getLocalPath()).delete();
        // c is saved and registered, then the missing file fails: both transactions roll back
        assertEquals(-8, (int) call(() -> client.updateKiiFiles(new KiiFile[] { c, gone })));
        assertEquals(0, KiiFileUtil.listKiiFiles(ctx).length);
        // The refresh after the failure succeeds and shows that nothing reached the server either.
        assertEquals(0, (int) call(client::refresh));
        assertTrue(serverBodies(me).isEmpty());
    }

    @Test
    public void quotaRejectionGivesMinus74AndTellsListeners() throws Exception {
        startSync();
        // The limit is 8 bytes. "more than eight bytes" is 21 bytes and is rejected, while "small"
        // is 5 bytes and fits.
        server.sync.setQuota(me, 8);
        List<Uri> rejected = new ArrayList<>();
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onQuotaExceeded(Uri uri) {
                rejected.add(uri);
            }
        });
        KiiFile big = newFile("big.txt", "more than eight bytes");
        assertEquals(-74, (int) call(() -> client.upload(big)));
        assertEquals(KiiFile.STATUS_ERROR_REJECTEDBY_QUOTA, big.getStatus());
        assertEquals(Arrays.asList(big.getUri()), rejected);
        // A rejected file gets no guid, because the server never accepted it.
        assertNull(big.getGuid());
        // a file within the quota still goes up
        KiiFile small = newFile("s.txt", "small");
        call(() -> client.upload(small));
        assertEquals(KiiFile.STATUS_SYNCED, small.getStatus());
        assertEquals("small", serverBodies(me).get(small.getGuid()));
    }

    private static void rewrite(KiiFile f, String text) throws Exception {
        File file = new File(f.getLocalPath());
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // a later modification time than the one recorded at the last upload
        file.setLastModified(file.lastModified() + 2000);
    }
}

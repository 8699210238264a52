/*
 * Tests delete, trash and restore, download, purge of rows the server deleted, and wipe out
 * against the stub server. Each test drives client calls and then checks status codes, row status,
 * local files and what the server holds, read through SyncTestBase helpers. The codes seen here
 * are -118 for restoring a file that is not in the trash, -115 when the target path already
 * exists, -117 for downloading a file that never reached the server, and -1 for a refresh after
 * wipe out.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Delete, trash and restore, download, wipe out. */
public class DeleteTrashTest extends SyncTestBase {

    @Test
    public void deleteRemovesRowBodyAndServerRecord() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        KiiFile b = newFile("b.txt", "beta");
        assertEquals(0, (int) call(() -> client.upload(new KiiFile[] { a, b })));
        String guid = a.getGuid();
        // Runs without the worker thread: delete only marks the row and removes the local body,
        // and the server deletion waits for the next refresh.
        assertEquals(0, client.delete(a));
        assertEquals(KiiFile.STATUS_DELETE_REQUEST, a.getStatus());
        assertFalse(new File(a.getLocalPath()).exists());
        assertEquals(0, (int) call(client::refresh));
        // The same KiiFile object reports the status the refresh left behind.
        assertEquals(KiiFile.STATUS_UNMANAGED, a.getStatus());
        assertEquals(Arrays.asList("b.txt"), titles(KiiFileUtil.listKiiFiles(ctx)));
        assertFalse(serverBodies(me).containsKey(guid));
        // the original stays when asked to
        assertEquals(Arrays.asList(0), client.deleteFilesRemainOriginalFile(new KiiFile[] { b }));
        assertTrue(new File(b.getLocalPath()).exists());
        assertEquals(0, (int) call(client::refresh));
        // After b's deletion is synced the server keeps no body at all, even though b's local file
        // stayed.
        assertTrue(serverBodies(me).isEmpty());
    }

    @Test
    public void purgeDirtyRemovesRowsTheServerDeleted() throws Exception {
        // With auto delete off, rows the server deleted are kept and marked, so purgeDirty has
        // something to remove.
        client.setAutoDelete(false);
        String guid = putFromOtherDevice(me, "c.txt", "gamma");
        assertEquals(0, (int) call(client::refresh));
        // Another device of the same user deletes the record by its guid, so the next refresh
        // learns of it from the server.
        otherDevice(me, PW, "anchor=0&get=0&bodies=0", "op=delete&luid=1&guid=" + guid);
        assertEquals(0, (int) call(client::refresh));
        // Selects by the raw status value that marks rows left behind by a server-side delete.
        assertEquals(1, KiiFileUtil.listBySelection(ctx, "status=9").length);
        // Returns the number of rows it removed, here the single row for c.txt.
        assertEquals(1, KiiClient.purgeDirty(true));
        assertEquals(0, KiiFileUtil.listBySelection(ctx, "status=9").length);
        assertEquals(0, KiiFileUtil.listAll(ctx).length);
    }

    @Test
    public void trashAndRestoreRoundTrip() throws Exception {
        startSync();
        KiiFile b = newFile("b.txt", "beta");
        assertEquals(0, (int) call(() -> client.upload(b)));
        // Checked without the worker thread: a file that is not in the trash is refused with -118
        // before any work is done.
        assertEquals(-118, client.restore(b, null, false));
        assertEquals(0, (int) call(() -> client.moveToTrash(b, false)));
        assertTrue(b.isTrashed());
        assertFalse(new File(b.getLocalPath()).exists());
        assertEquals(Arrays.asList("b.txt"), titles(KiiFileUtil.listTrashFiles(ctx)));
        assertEquals(0, KiiFileUtil.listKiiFiles(ctx).length);
        File taken = new File(ctx.getFilesDir(), "taken.txt");
        taken.createNewFile();
        // An existing file at the target path is refused with -115, so the restore never
        // overwrites it.
        assertEquals(-115, client.restore(b, taken.getPath(), false));
        File back = new File(ctx.getFilesDir(), "back.txt");
        assertEquals(0, (int) call(() -> client.restore(b, back.getPath(), false)));
        assertFalse(b.isTrashed());
        assertEquals("beta", read(back.getPath()));
        assertEquals(0, KiiFileUtil.listTrashFiles(ctx).length);
        // Once restored, the file is back in the synced state, with no upload pending.
        assertEquals(KiiFile.STATUS_SYNCED, b.getStatus());

        // a file never uploaded goes up, in the trash, from its copy in the SDK's tmp folder
        KiiFile t = newFile("t.txt", "tango");
        // With true, a file never uploaded is first copied into the SDK's tmp folder and uploaded
        // from there, already marked as trash.
        assertEquals(0, (int) call(() -> client.moveToTrash(t, true)));
        assertTrue(new File(ctx.getExternalFilesDir(null), KiiFile.TMP_DIR).isDirectory());
        assertFalse(new File(ctx.getFilesDir(), "t.txt").exists());
        assertEquals("tango", serverBodies(me).get(t.getGuid()));
        // The trash mark travels as the p.SeemsLike header value on the server record.
        assertEquals("s:trash", serverHeader(me, t.getGuid()).get("p.SeemsLike"));
        assertEquals(0, (int) call(client::refresh));
        File tBack = new File(ctx.getFilesDir(), "t-back.txt");
        assertEquals(0, (int) call(() -> client.restore(t, tBack.getPath(), false)));
        assertEquals("tango", read(tBack.getPath()));
    }

    @Test
    public void downloadWritesTheServersBytes() throws Exception {
        putFromOtherDevice(me, "c.txt", "gamma");
        // refreshQuick is enough to bring in the row that download needs.
        assertEquals(0, (int) call(client::refreshQuick));
        KiiFile c = KiiFileUtil.listKiiFiles(ctx)[0];
        File target = new File(ctx.getFilesDir(), "c-copy.txt");
        assertEquals(0, (int) call(() -> client.download(c, target.getPath(), false)));
        assertEquals("gamma", read(target.getPath()));
        KiiFile fresh = KiiFileUtil.listKiiFiles(ctx)[0];
        assertEquals(KiiFile.STATUS_SYNCED, fresh.getStatus());
        // The download also moves the row's local path to the target and marks the row synced.
        assertEquals(target.getPath(), fresh.getLocalPath());
        // The same target again now exists, so it is refused with -115.
        assertEquals(-115, client.download(c, target.getPath(), false));
        startSync();
        // A local file that never reached the server cannot be downloaded, so the call returns
        // -117.
        assertEquals(-117, client.download(newFile("a.txt", "a"), target.getPath() + "2", false));
    }

    @Test
    public void wipeOutClearsPrefsRowsAndTheSyncState() throws Exception {
        startSync();
        KiiFile a = newFile("a.txt", "alpha");
        assertEquals(0, (int) call(() -> client.upload(a)));
        putFromOtherDevice(me, "c.txt", "gamma");
        assertEquals(0, (int) call(client::refresh));
        File pictures = new File(ctx.getExternalFilesDir(null), "pictures");
        assertEquals(2, pictures.list().length); // the body and .nomedia
        // Must run on the worker thread; afterwards the prefs, the file rows, the pictures folder
        // and the sync service's state for the record are all gone.
        assertEquals(0, (int) call(client::wipeOut));
        assertFalse(pictures.exists());
        assertFalse(SyncPref.isLoggedIn());
        assertNull(SyncPref.getKiiId());
        assertEquals(0, KiiFileUtil.listAll(ctx).length);
        // the sync service forgot the record
        assertEquals(0, SyncManager.getRecordSyncStatus(a.getUri()));
        // Called directly, refresh returns -1 at once.
        assertEquals(-1, client.refresh());
    }

    /**
     * Keeps the listing order, since the assertions compare ordered lists.
     */
    private static List<String> titles(KiiFile[] files) {
        List<String> t = new ArrayList<>();
        for (KiiFile f : files) {
            t.add(f.getTitle());
        }
        return t;
    }
}

/*
 * Tests the local file model, the provider, and people and share history, using rows made on this
 * device and no file sync. Before each test a 640x480 PNG and a text file are written into a Pics
 * folder, a png mime mapping is registered, and initSync runs on a worker thread. Files become
 * rows through createKiiFileFromFile and saveToDb. Share rows are inserted the way a sync writes
 * them, and history is recorded through ShareManager. The tests then read rows back through the
 * list helpers, KiiFile and KUser.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.MimeTypeMap;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.utils.FileUtils;
import com.brivelor.sync.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import stubserver.Users;

/** Local file model and people and share history, from rows made here. */
public class LocalDataTest extends ClientTestBase {
    private File pics;

    @Before
    public void files() throws Exception {
        // Lets mime lookups for .png give image/png, which the row read back from the URI must
        // report.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        pics = new File(ctx.getFilesDir(), "Pics");
        pics.mkdirs();
        // A 640x480 image; the thumbnail and resize checks below depend on these sizes.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "a.png"));
        Files.write(new File(pics, "b.txt").toPath(), "hello".getBytes());
        // initSync returns nothing, so it is wrapped in a Callable that returns null.
        call(() -> {
            client.initSync();
            return null;
        });
    }

    /**
     * Creates a row for a file in Pics and fails the test unless saving returns 0.
     */
    private KiiFile saved(String name) {
        KiiFile f = KiiFileUtil.createKiiFileFromFile(new File(pics, name).getPath());
        assertEquals(0, f.saveToDb());
        return f;
    }

    @Test
    public void localFilesListedFromTheirRows() throws Exception {
        KiiFile a = KiiFileUtil.createKiiFileFromFile(new File(pics, "a.png").getPath());
        // A KiiFile built from a file stays unmanaged until it is saved.
        assertEquals(KiiFile.STATUS_UNMANAGED, a.getStatus());
        assertEquals(0, a.saveToDb());
        KiiFile b = saved("b.txt"); // no unique key generator: no key, so no duplicate
        assertEquals(KiiFile.STATUS_PREPARE_TO_SYNC, b.getStatus());

        assertEquals(2, KiiFileUtil.listKiiFiles(ctx).length);
        // One folder entry for Pics, which holds both saved files.
        KiiFile[] folders = KiiFileUtil.listAllFolder(ctx, false);
        assertEquals(1, folders.length);
        assertEquals("Pics", folders[0].getBucketName());
        assertEquals(2, folders[0].listMy().length);
        // Three rows in all where listKiiFiles counts two files.
        assertEquals(3, KiiFileUtil.listAll(ctx).length);
        assertEquals("Pics", KiiFile.getAlbum(a.getBucketId()).getBucketName());
        assertEquals(2, KiiFileUtil.listFilesInFolder(pics.getPath()).length);
        // A raw selection on the Type column; only the PNG is an image.
        assertEquals(1, KiiFileUtil.listBySelection(ctx, "Type='Image'").length);
        assertEquals(2, client.getCountKiiFile(KiiFile.STATUS_PREPARE_TO_SYNC));

        KiiFile back = KiiFileUtil.createKiiFileFromUri(ctx, a.getUri());
        assertEquals("a.png", back.getTitle());
        assertEquals("image/png", back.getMimeType());
        assertEquals(new File(pics, "a.png").length(), back.getSize());

        File photos = new File(ctx.getFilesDir(), "Photos");
        // The folder is renamed on disk first; rename2 then only updates the rows, given the old
        // path and the new name, and returns a code per file.
        assertTrue(pics.renameTo(photos));
        assertArrayEquals(new int[] { 0, 0 }, KiiFileUtil.rename2(new KiiFile[] { a, b }, pics.getPath(), "Photos"));
        assertEquals(new File(photos, "a.png").getPath(), a.getLocalPath());
        // The bucket id is derived from the folder's absolute path, so a rename gives both files a
        // new bucket id.
        assertEquals(KiiFile.createBucketId(photos.getAbsolutePath()), a.getBucketId());
        assertEquals(a.getBucketId(), b.getBucketId());
        // folder names are plain text, not patterns
        File odd = new File(ctx.getFilesDir(), "P (1)+");
        assertTrue(photos.renameTo(odd));
        assertArrayEquals(new int[] { 0 }, KiiFileUtil.rename2(new KiiFile[] { a }, photos.getPath(), odd.getName()));
        // In a regex replacement "$1" would be read as a group reference; the expected path shows
        // the name kept as plain text.
        assertTrue(odd.renameTo(new File(ctx.getFilesDir(), "P$1")));
        assertArrayEquals(new int[] { 0 }, KiiFileUtil.rename2(new KiiFile[] { a }, odd.getPath(), "P$1"));
        assertEquals(new File(ctx.getFilesDir(), "P$1/a.png").getPath(), a.getLocalPath());
    }

    /** A unique key generator an app names in its manifest. */
    public static class NameKey implements KiiFile.UniqueKeyGenerator {
        @Override
        public String createUniqueKey(KiiFile file) {
            return "key:" + file.mTitle;
        }
    }

    @Test
    public void uniqueKeyGeneratorFromManifest() {
        // Puts the generator's class name into the app's meta-data under the key
        // "uniqukey_generator", spelled as it stands.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData
                .putString("uniqukey_generator", NameKey.class.getName());
        try {
            // Built before any row exists, yet it gets the same key as the saved file below.
            KiiFile early = KiiFileUtil.createKiiFileFromFile(new File(pics, "a.png").getPath());
            KiiFile a = saved("a.png");
            assertEquals("key:a.png", a.getUniqueKey());
            assertEquals(0, early.saveToDb()); // its key is taken: it saves onto that row
            assertEquals(a.getId(), early.getId());
            // Building from a path whose key is already stored gives a KiiFile bound to the
            // existing row.
            KiiFile again = KiiFileUtil.createKiiFileFromFile(a.getLocalPath());
            assertEquals(a.getId(), again.getId());
            assertEquals(1, KiiFileUtil.listKiiFiles(ctx).length);
        } finally {
            KiiFile.mUkeyGenerator = null; // the generator is kept for the process
        }
    }

    @Test
    public void providerDuplicatesOnlyByUniqueKey() {
        ContentValues cv = new ContentValues();
        cv.put("LocalPath", new File(pics, "b.txt").getPath());
        // Without a UniqueKey, two inserts of the same values make two rows.
        Uri first = ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
        assertNotEquals(first, ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv));
        cv.put("UniqueKey", "k");
        first = ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
        // With a UniqueKey, a second insert returns the URI of the row that already has that key.
        assertEquals(first, ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv));
    }

    @Test
    public void fingerprintThumbnailAndResize() throws Exception {
        KiiFile a = saved("a.png");
        byte[] bytes = Files.readAllBytes(new File(pics, "a.png").toPath());
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex, two digits per byte, of the MD5 digest over the file's bytes; the
        // fingerprint must equal it.
        for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", x));
        }
        assertEquals(md5.toString(), a.getFingerprint());
        assertArrayEquals(bytes, FileUtils.getFileBytes(a.getLocalPath()));
        // A missing file gives no fingerprint.
        assertNull(FileUtils.createFingerPrint(new File(pics, "none").getPath()));

        File thumb = new File(a.getThumbnail());
        // Thumbnails are stored in the internal ".thumbnail" folder.
        assertEquals(FileUtils.getInternalFilesDir(".thumbnail", ctx), thumb.getParentFile());
        assertTrue(thumb.length() > 0);
        // From the 640x480 source, kind 1 gives width 160, a quarter of 640, and kind 2 gives
        // height 240, half of 480.
        assertEquals(160, ImageUtils.createImageThumbnail2(ctx, a.getLocalPath(), 1).getWidth());
        assertEquals(240, ImageUtils.createImageThumbnail2(ctx, a.getLocalPath(), 2).getHeight());
        // A path outside the thumbnail folder is not deleted, so the call returns false.
        assertFalse(FileUtils.deleteThumbnail(ctx, a.getLocalPath())); // not the SDK's thumbnail
        assertTrue(FileUtils.deleteThumbnail(ctx, thumb.getPath()));

        // 640x480 needs no resize, so no copy is made and null is returned.
        assertNull(ImageUtils.resizeImage(ctx, a.getLocalPath(), "k")); // small enough
        File big = new File(pics, "big.png");
        ImageIO.write(new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "png", big);
        String copy = ImageUtils.resizeImage(ctx, big.getPath(), "k");
        // The resized copy of the 3000x1500 image goes to the external cache folder, named by the
        // hex of "k".hashCode() plus ".jpg".
        assertEquals(new File(FileUtils.getExternalFilesDir("cache", ctx), Integer.toHexString("k".hashCode()) + ".jpg"),
                new File(copy));
    }

    @Test
    public void statusProgressAndRead() throws Exception {
        KiiFile a = saved("a.png");
        ContentValues p = new ContentValues();
        p.put("RECORD_URI", a.getUri().toString());
        p.put("PERCENTAGE", 40);
        p.put("UPDOWN", 0);
        // A progress row for the record, with UPDOWN 0 and 40 percent, is enough to make the file
        // report upload progress 40 and the uploading-body status.
        ctx.getContentResolver().insert(DatabaseHelper.ProgressColumns.PROGRESS_CONTENT_URI, p);
        assertEquals(40, a.getUploadProgress());
        assertEquals(KiiFile.STATUS_UPLOADING_BODY, a.getStatus());
        assertEquals(new File(a.getLocalPath()).toURI().toURL(), a.getAvailableURL());

        a.setRead();
        KiiFile other = KiiFileUtil.createKiiFileFromUri(ctx, a.getUri());
        // The read flag is stored in the row, so a new object read from the URI sees it.
        assertEquals(KiiFile.READ, other.getRead());
    }

    /** A file row as a sync writes it. */
    private void row(String guid, String shareFrom, long created, long shareTime) {
        ContentValues cv = new ContentValues();
        cv.put("guid", guid);
        cv.put("Title", guid);
        cv.put("Type", "Image");
        cv.put("status", KiiFile.STATUS_NO_BODY);
        cv.put("ShareFrom", shareFrom);
        cv.put("read", "0");
        cv.put("CreationTime", created);
        cv.put("ShareTimestamp", shareTime);
        ctx.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
    }

    /**
     * Keeps list order, so callers can assert the order of the users.
     */
    private static List<String> ids(List<KUser> users) {
        String[] ids = new String[users.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = users.get(i).getKiiId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void peopleAndShareHistory() throws Exception {
        newUser("me@x.org", "pw");
        Users.User b = server.users.create("pw", "Bee", "JP", null, "b@x.org", null);
        // Among these rows only g2 names a sender, b, at share time 500.
        row("g1", "0", 1, 0);
        row("g2", b.kiiId, 2, 500);
        row("g3", "0", 3, 0);

        KUser bee = call(() -> KUser.updateUser(b.kiiId, true));
        KUser carl = call(() -> IdentityManager.getKiiUsers(Arrays.asList("c@y.org"), "EMAIL",
                SyncPref.getKiiId(), SyncPref.getPassword())).get(0);
        carl.saveToDb();
        // The boolean gives the direction: true records a share sent out, false one received, as
        // the directions asserted below show.
        ShareManager.saveShareHistory("g1", bee, 100, true);
        ShareManager.saveShareHistory("g1", carl, 200, true);
        ShareManager.saveShareHistory("g3", carl, 300, true);
        ShareManager.saveShareHistory("g2", bee, 500, false);

        assertEquals(Arrays.asList(b.kiiId, "c@y.org"), ids(KUser.getSharedKiiUsers(null)));
        assertEquals(Arrays.asList(b.kiiId), ids(KUser.getShareFromKiiUsers()));
        assertEquals(Arrays.asList(b.kiiId, "c@y.org"), ids(KUser.getShareToKiiUsers()));
        assertEquals("c@y.org", KUser.getMostOftenUser().getKiiId());
        // Bee is the last sender (g2 at 500), and carl the last recipient (g3 at 300, the latest
        // outbound share).
        assertEquals(b.kiiId, KUser.getLastShareFromUser().getKiiId());
        assertEquals("c@y.org", KUser.getLastShareToUser().getKiiId());
        assertEquals(b.kiiId, bee.getMostRecentUser().getKiiId()); // the g2 share came last
        KUser stored = KUser.getKiiUser(bee.getId());
        assertEquals("Bee", stored.getDisplayName());
        stored.saveToDb(); // keeps his accounts
        assertTrue(KUser.isInShareHistory("b@x.org"));
        assertFalse(KUser.isInShareHistory("c@y.org"));

        // History comes newest first: g2 at 500, then g1 at 100.
        List<KiiFile> history = bee.getShareHistory();
        assertEquals("g2", history.get(0).getTitle());
        assertEquals(500, history.get(0).mShareTime);
        assertEquals(KiiFile.DIRECTION_IN, history.get(0).mShareDirection);
        assertEquals(KiiFile.DIRECTION_OUT, history.get(1).mShareDirection);
        assertEquals("g1", bee.getShareToHistory().get(0).getTitle());
        assertEquals("g2", bee.getShareFromHistory().get(0).getTitle());
        assertEquals(1, bee.getNewItemsCount());
        assertEquals("b@x.org", bee.getAccounts().get(0)._address);
        // g1 was shared to both people; compared as sets, since the order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList(b.kiiId, "c@y.org")),
                new HashSet<String>(ids(KiiFileUtil.listBySelection(ctx, "guid='g1'")[0].mShareTo)));

        Parcel parcel = Parcel.obtain();
        bee.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A parcel round trip is checked by comparing toString output before and after.
        assertEquals(bee.toString(), KUser.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void shareCountsAndMergeIntoKiiUser() throws Exception {
        newUser("me@x.org", "pw");
        row("g1", "0", 1, 0);
        row("g2", "0", 2, 0);
        // b@x.org is no Kii user yet: a person of his own
        KUser before = call(() -> IdentityManager.getKiiUsers(Arrays.asList("b@x.org"), "EMAIL",
                SyncPref.getKiiId(), SyncPref.getPassword())).get(0);
        before.saveToDb();
        ShareManager.saveShareHistory("g1", before, 100, true);
        ShareManager.saveShareHistory("g1", before, 150, true); // same share again: no new picture
        ShareManager.saveShareHistory("g2", before, 120, true);
        // g1 counts once despite two shares, and g2 adds one more, so two pictures.
        assertEquals(2, KUser.getKiiUser(before.getId()).mPicAmount);
        // Keeps the largest time seen, not the last one written: the writes were 100, 150 and 120,
        // and 150 remains.
        assertEquals(150, KUser.getKiiUser(before.getId()).mLastInterActionTime);

        Users.User b = server.users.create("pw", "Bee", "JP", null, "b@x.org", null);
        KUser bee = call(() -> KUser.updateUser("b@x.org", true));
        assertNotEquals(before.getId(), bee.getId());
        assertNull(KUser.getKiiUser(before.getId()));
        assertEquals(Arrays.asList(b.kiiId), ids(KUser.getShareToKiiUsers()));
        // The old person's picture count and share history move over to the new one.
        assertEquals(2, KUser.getKiiUser(bee.getId()).mPicAmount);
        assertEquals(2, bee.getShareToHistory().size());
        assertNull(call(() -> KUser.updateUser("b@x.org", false))); // fetched within the hour
    }
}

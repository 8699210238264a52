/*
 * Tests what reaches this device from the server through refresh, refreshQuick and refreshHeader.
 * Each test first places records on the server with the SyncTestBase helpers, as the user's other
 * device or as a second user created on the server. It then runs one client call and checks the
 * local rows, the share lists or the return code. The last test registers a listener that reads
 * the progress and suspends in the middle of a refresh, then checks that a second refresh finishes
 * the work.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubserver.Users;

/** What the server holds arrives by refresh, refreshQuick and refreshHeader. */
public class TwoWaySyncTest extends SyncTestBase {

    @Test
    public void otherDevicesRecordArrivesByRefresh() throws Exception {
        String guid = putFromOtherDevice(me, "c.txt", "gamma", "UniqueKey=n:"); // no key, as the SDK sends it
        // Taken before the refresh, so the last successful sync time must not be earlier.
        long before = System.currentTimeMillis();
        assertEquals(0, (int) call(client::refresh));
        KiiFile[] files = KiiFileUtil.listKiiFiles(ctx);
        assertEquals(1, files.length);
        assertEquals("c.txt", files[0].getTitle());
        assertEquals(guid, files[0].getGuid());
        assertEquals("gamma", read(files[0].getLocalPath()));
        assertTrue(client.getLastSuccessfulSyncTime() >= before);
        // The used disk space equals the five bytes of "gamma".
        assertEquals(5, client.getServerUsedDiskSpace());
    }

    @Test
    public void refreshFailsWhenTheSyncServiceCannotStart() throws Exception {
        // Removes the preferences meta-data entry from every declared service that has meta-data.
        // The refresh is then expected to give -103.
        for (ServiceInfo s : shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).services) {
            if (s.metaData != null) {
                s.metaData.remove("com.teltaria.android.pfscsdk.PFSyncService.preferences"); // no sync settings
            }
        }
        assertEquals(-103, (int) call(client::refresh));
    }

    @Test
    public void fileSharedByAnotherUserArrivesWithPeopleAndHistory() throws Exception {
        // A second user on the server, who shares a file with the test user.
        Users.User bob = server.users.create(PW, "Bob", "US", null, "bob@example.com", null);
        putFromOtherDevice(bob.kiiId, "shared.txt", "from bob",
                "ShareTo=s:" + Uri.encode("[{\"type\":\"KII_ID\",\"address\":\"" + me + "\"}]"));
        assertEquals(0, (int) call(client::refresh));
        List<KUser> from = KUser.getShareFromKiiUsers();
        assertEquals(1, from.size());
        assertEquals(bob.kiiId, from.get(0).getKiiId());
        assertEquals("Bob", from.get(0).getDisplayName());
        List<KiiFile> history = from.get(0).getShareFromHistory();
        assertEquals(1, history.size());
        assertEquals("shared.txt", history.get(0).getTitle());
        // The sharer appears only as a sender, because the test user never shared anything.
        assertTrue(KUser.getShareToKiiUsers().isEmpty()); // not a recipient of her own file
    }

    @Test
    public void recordWithShareFromButNoShareTimeArrives() throws Exception {
        Users.User bob = server.users.create(PW, "Bob", "US", null, "bob@example.com", null);
        // a file another device of hers got from Bob, sent as the SDK sends it: ShareFrom, no ShareTimestamp
        putFromOtherDevice(me, "from-bob.txt", "kept", "ShareFrom=s:" + bob.kiiId);
        assertEquals(0, (int) call(client::refresh));
        assertEquals(1, KiiFileUtil.listBySelection(ctx, "ShareFrom='" + bob.kiiId + "'").length);
    }

    @Test
    public void refreshQuickBringsHeadersOnly() throws Exception {
        putFromOtherDevice(me, "c.txt", "gamma");
        // refreshQuick brings only the header: the row has a title but no local path, and its
        // status is NO_BODY.
        assertEquals(0, (int) call(client::refreshQuick));
        KiiFile[] files = KiiFileUtil.listKiiFiles(ctx);
        assertEquals(1, files.length);
        assertEquals("c.txt", files[0].getTitle());
        assertNull(files[0].getLocalPath());
        assertEquals(KiiFile.STATUS_NO_BODY, files[0].getStatus());
    }

    @Test
    public void refreshHeaderFetchesOneFilesHeader() throws Exception {
        startSync();
        KiiFile local = newFile("a.txt", "alpha");
        // Before upload the file has no guid, and refreshHeader gives -55 without going through
        // call.
        assertEquals(-55, client.refreshHeader(local, false));
        assertEquals(0, (int) call(() -> client.upload(local)));
        // Renames the record on the server as the other device does. refreshHeader must then
        // update the same KiiFile object in place.
        otherDevice(me, PW, "anchor=0&get=0&bodies=0", "op=replace&luid=1&guid=" + local.getGuid() + "&p.Title=s:renamed.txt");
        assertEquals(0, (int) call(() -> client.refreshHeader(local, false)));
        assertEquals("renamed.txt", local.getTitle());
    }

    @Test
    public void progressAndSuspendOfARunningSync() throws Exception {
        // Before any sync runs, suspend gives -103 and the progress is 0.
        assertEquals(-103, client.suspend());
        assertEquals(0, client.getProgress());
        for (String name : new String[] { "x1", "x2", "x3" }) {
            putFromOtherDevice(me, name, name);
        }
        List<Integer> seen = new ArrayList<>();
        client.registerNewEventListener(1L, new Events() {
            @Override
            public void onSyncInsert(Uri[] uris) {
                // the second of three incoming records: one third done
                if (KiiFileUtil.listKiiFiles(ctx).length == 2) {
                    seen.add(client.getProgress());
                    seen.add(client.suspend());
                }
            }
        });
        // The suspended refresh returns 4 and leaves only two rows. The progress resets to 0
        // afterwards.
        assertEquals(4, (int) call(client::refresh));
        assertEquals(Arrays.asList(33, 0), seen);
        assertEquals(2, KiiFileUtil.listKiiFiles(ctx).length);
        assertEquals(0, client.getProgress());
        client.unregisterNewEventListener(1L);
        // the stopped session kept the anchor: the next one brings the rest
        assertEquals(0, (int) call(client::refresh));
        assertEquals(3, KiiFileUtil.listKiiFiles(ctx).length);
    }
}

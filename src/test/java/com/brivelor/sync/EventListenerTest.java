/*
 * Checks that listeners registered under numeric keys get every sync event in order until they are
 * unregistered. Each Recorder adds a line made of its name, the event and the event's detail to
 * one shared list, and each test compares that list with the exact sequence expected. The first
 * test drives an insert, an update and a delete from another device through three refreshes. The
 * second checks per-key registration, that a taken key is refused, that unregistering stops
 * delivery, and that a read flag alone leaves the server header whole.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Registered listeners see every sync event, in order, until unregistered. */
public class EventListenerTest extends SyncTestBase {

    /**
     * One list shared by all recorders, so events from several listeners land in the single order
     * they arrived in.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * An inner class, so every instance writes to the test's events list.
     */
    private class Recorder extends Events {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onSyncStart(String syncMode) {
            events.add(name + " start " + syncMode);
        }

        @Override
        public void onSyncComplete(SyncMsg msg) {
            // Records sync_result, which is 0 for every successful sync expected in these tests.
            events.add(name + " complete " + msg.sync_result);
        }

        @Override
        public void onLocalChangeSynced(Uri[] uris) {
            events.add(name + " synced " + Arrays.toString(uris));
        }

        @Override
        public void onSyncInsert(Uri[] uris) {
            events.add(name + " insert " + Arrays.toString(uris));
        }

        @Override
        public void onSyncUpdate(Uri[] uris) {
            events.add(name + " update " + Arrays.toString(uris));
        }

        @Override
        public void onSyncDelete(Uri[] uris) {
            events.add(name + " delete " + Arrays.toString(uris));
        }
    }

    @Test
    public void listenersSeeStartCompleteInsertUpdateDelete() throws Exception {
        assertTrue(client.registerNewEventListener(1L, new Recorder("l")));
        String guid = putFromOtherDevice(me, "c.txt", "gamma");
        assertEquals(0, (int) call(client::refresh));
        // The URI of the row the first refresh inserted; the update and delete events must name
        // the same URI.
        String c = KiiFileUtil.listKiiFiles(ctx)[0].getUri().toString();
        // Another device renames the record to d.txt, which the next refresh must report as an
        // update of the same row.
        otherDevice(me, PW, "anchor=0&get=0&bodies=0", "op=replace&luid=1&guid=" + guid + "&p.Title=s:d.txt&p.Type=s:File");
        assertEquals(0, (int) call(client::refresh));
        otherDevice(me, PW, "anchor=0&get=0&bodies=0", "op=delete&luid=1&guid=" + guid);
        assertEquals(0, (int) call(client::refresh));
        // The mode string that onSyncStart reports for these refreshes.
        String mode = "syncmode_generic_twoway_sync";
        // Each refresh gives start, then its one change, then complete, so three refreshes give
        // nine entries in that order.
        assertEquals(Arrays.asList("l start " + mode, "l insert [" + c + "]", "l complete 0",
                "l start " + mode, "l update [" + c + "]", "l complete 0",
                "l start " + mode, "l delete [" + c + "]", "l complete 0"), events);
    }

    @Test
    public void eachListenerByKeyUntilUnregistered() throws Exception {
        startSync();
        assertTrue(client.registerNewEventListener(1L, new Recorder("one")));
        assertTrue(client.registerNewEventListener(2L, new Recorder("two")));
        // a taken key keeps its listener
        assertFalse(client.registerNewEventListener(1L, new Recorder("other")));
        KiiFile a = newFile("a.txt", "alpha");
        assertEquals(0, (int) call(() -> client.upload(a)));
        String mode = "syncmode_generic_twoway_sync";
        // Each event reaches every listener before the next event is sent: both starts, then both
        // synced, then both completes.
        assertEquals(Arrays.asList("one start " + mode, "two start " + mode, "one synced [" + a.getUri() + "]",
                "two synced [" + a.getUri() + "]", "one complete 0", "two complete 0"), events);
        events.clear();
        // Only key 1 is removed; key 2's listener stays registered.
        client.unregisterNewEventListener(1L);
        assertEquals(0, (int) call(client::refresh));
        // A refresh with nothing to sync still reports start and complete.
        assertEquals(Arrays.asList("two start " + mode, "two complete 0"), events);
        a.setRead(); // sends the read flag alone: the server keeps the rest of the header
        assertEquals(0, (int) call(client::refresh));
        assertEquals("s:a.txt", serverHeader(me, a.getGuid()).get("p.Title"));
    }
}

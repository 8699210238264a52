/*
 * Mirrors per-record transfer progress into a progress table of each record's own provider
 * authority. setProgress updates the record's row or inserts one, and remembers the record, so
 * clear deletes exactly the rows this session wrote. The session-wide percent is kept only in
 * memory.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.teltaria.android.pfscsdk.PFSyncService;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the session percent and, in the app provider's progress table (content://authority/progress,
 * columns RECORD_URI, PERCENTAGE, UPDOWN 0 up / 1 down), the progress of each record of the session.
 */
public class ProgressResolver {

    private final PFSyncService service;
    /**
     * Insertion-ordered, and duplicates collapse, so each record's row is deleted once.
     */
    private final Set<Uri> records = new LinkedHashSet<Uri>();
    /**
     * Volatile, so getSessionPercent reads it without taking the lock.
     */
    private volatile int sessionPercent;

    public ProgressResolver(PFSyncService service) {
        this.service = service;
    }

    public synchronized void setProgress(Uri record, int percent, boolean up, int sessionPercent) {
        this.sessionPercent = sessionPercent;
        ContentValues values = new ContentValues();
        values.put("PERCENTAGE", percent);
        values.put("UPDOWN", up ? 0 : 1);
        String[] args = { record.toString() };
        ContentResolver resolver = service.getContentResolver();
        // Insert only when the update matched no row, so each record keeps one row. For example,
        // 10% then 40% gives an insert, then an update leaving 40.
        if (resolver.update(progressUri(record), values, "RECORD_URI=?", args) < 1) {
            values.put("RECORD_URI", record.toString());
            resolver.insert(progressUri(record), values);
        }
        records.add(record);
    }

    /** Removes the progress rows of the session's records. */
    public synchronized void clear() {
        for (Uri record : records) {
            service.getContentResolver().delete(progressUri(record), "RECORD_URI=?", new String[] { record.toString() });
        }
        records.clear();
        sessionPercent = 0;
    }

    public int getSessionPercent() {
        return sessionPercent;
    }

    private static Uri progressUri(Uri record) {
        // Built from the record's authority, so records of different providers go to different
        // tables.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(record.getAuthority())
                .path("progress").build();
    }
}

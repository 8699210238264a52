/*
 * Stands in for the native PF sync engine (libpfsengine), which cannot be had: plain Java with only
 * what the SDK's impl package calls. It keeps the change log (luid, guid, status, unique key) of
 * each data store in a file of its directory, with transaction rollback, and runs a session as one
 * HTTP round trip through ITransportProvider to the sync server (wire format: see
 * stubserver.SyncHandler). Not thread-safe: the SDK calls it from its one engine thread (stop()
 * and isInTransaction() excepted).
 * Record status (getStatus), as the SDK reads it: 0 unknown to the log, 2 synced, 3 a change waits,
 * 4 the body waits, 5 a deletion waits, 6 registered and never sent. 1 is not used: the SDK reads
 * it, like 0, as a record still to be inserted.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WrenchManager {

    /** Record status: registered, never on the server. */
    public static final int STATUS_NEW = 6;
    /** Record status: the server has the record as registered. */
    public static final int STATUS_SYNCED = 2;
    /** Record status: a change is waiting to be sent. */
    public static final int STATUS_UPDATED = 3;
    /** Record status: on the server, but the registered body is still waiting to be sent. */
    public static final int STATUS_BODY_PENDING = 4;
    /** Record status: deletion waiting to be sent. */
    public static final int STATUS_DELETED = 5;

    private static class Entry {
        final long luid;
        String guid;
        int status;
        String uniqueKey;

        Entry(long luid, String guid, int status, String uniqueKey) {
            this.luid = luid;
            this.guid = guid;
            this.status = status;
            this.uniqueKey = uniqueKey;
        }
    }

    private final File file;
    private final boolean created;
    private final IRecordIOProvider io;
    private final ISessionListener listener;
    private final ITransportProvider transport;
    private List<Map<Long, Entry>> logs = new ArrayList<Map<Long, Entry>>();
    /** Copy of the logs taken by beginTransaction; null outside a transaction. */
    private volatile List<Map<Long, Entry>> snapshot;
    private volatile boolean stopped;

    public static String getVersionString() {
        return "1.0";
    }

    public static String getRevisionString() {
        return "java";
    }

    /**
     * Opens the change log kept in dir, creating it if it does not exist yet.
     */
    public WrenchManager(File dir, int stores, IRecordIOProvider io, ISessionListener listener,
            ITransportProvider transport) throws IOException {
        this.io = io;
        this.listener = listener;
        this.transport = transport;
        for (int i = 0; i < stores; i++) {
            logs.add(new LinkedHashMap<Long, Entry>());
        }
        dir.mkdirs();
        file = new File(dir, "changelog");
        created = !file.exists();
        if (created) {
            save();
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            int store = Integer.parseInt(f[0]);
            if (store < stores) {
                logs.get(store).put(Long.parseLong(f[1]),
                        new Entry(Long.parseLong(f[1]), dec(f[3]), Integer.parseInt(f[2]), dec(f[4])));
            }
        }
    }

    /** Whether the change log was created (empty) when the engine started. */
    public boolean isCreated() {
        return created;
    }

    public boolean isInTransaction() {
        return snapshot != null;
    }

    public Result insertRecord(int store, long luid, String uniqueKey) {
        Map<Long, Entry> log = log(store);
        if (log == null) {
            return Result.INVALID_ARGS;
        }
        Entry e = log.get(luid);
        if (e != null && e.status != STATUS_NEW) {
            return Result.LUID_IN_USE;
        }
        if (isDuplicate(log, luid, uniqueKey)) {
            return Result.DUPLICATE;
        }
        log.put(luid, new Entry(luid, null, STATUS_NEW, uniqueKey));
        return saveOutsideTransaction();
    }

    /** An update of a record the log does not know registers it as new. */
    public Result updateRecord(int store, long luid, String uniqueKey) {
        Map<Long, Entry> log = log(store);
        if (log == null) {
            return Result.INVALID_ARGS;
        }
        Entry e = log.get(luid);
        if (e == null) {
            return insertRecord(store, luid, uniqueKey);
        }
        if (e.status == STATUS_DELETED) {
            return Result.FORBIDDEN;
        }
        if (isDuplicate(log, luid, uniqueKey)) {
            return Result.DUPLICATE;
        }
        if (uniqueKey != null) {
            e.uniqueKey = uniqueKey;
        }
        if (e.status == STATUS_SYNCED) {
            e.status = STATUS_UPDATED;
        }
        return saveOutsideTransaction();
    }

    /** A record never sent is dropped from the log; others wait for the deletion to be sent. */
    public Result deleteRecord(int store, long luid) {
        Map<Long, Entry> log = log(store);
        Entry e = log == null ? null : log.get(luid);
        if (e == null) {
            return log == null ? Result.INVALID_ARGS : Result.NOT_FOUND;
        }
        if (e.guid == null) {
            log.remove(luid);
        } else {
            e.status = STATUS_DELETED;
        }
        return saveOutsideTransaction();
    }

    /** 0 when the log does not know the record. */
    public int getStatus(int store, long luid) {
        Entry e = log(store) == null ? null : log(store).get(luid);
        return e == null ? 0 : e.status;
    }

    public String getGuid(int store, long luid) {
        Entry e = log(store) == null ? null : log(store).get(luid);
        return e == null ? null : e.guid;
    }

    public Result beginTransaction() {
        if (snapshot != null) {
            return Result.BUSY;
        }
        List<Map<Long, Entry>> copy = new ArrayList<Map<Long, Entry>>();
        for (Map<Long, Entry> log : logs) {
            Map<Long, Entry> c = new LinkedHashMap<Long, Entry>();
            for (Entry e : log.values()) {
                c.put(e.luid, new Entry(e.luid, e.guid, e.status, e.uniqueKey));
            }
            copy.add(c);
        }
        snapshot = copy;
        return Result.OK;
    }

    /** Keeps the changes made since beginTransaction, or rolls them back. */
    public Result endTransaction(boolean commit) {
        if (snapshot == null) {
            return Result.NOT_FOUND;
        }
        if (!commit) {
            logs = snapshot;
        }
        snapshot = null;
        return save();
    }

    /** Clears the entries of the data store that match filter. */
    public Result resetDatastore(int store, PropertyConditionVec filter, ResetType type) {
        Map<Long, Entry> log = log(store);
        if (log == null || type.value != ResetType.CHANGE_LOG) {
            return Result.INVALID_ARGS;
        }
        for (Entry e : new ArrayList<Entry>(log.values())) {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("luid", Long.toString(e.luid));
            fields.put("guid", e.guid);
            fields.put("status", Integer.toString(e.status));
            if (fields.entrySet().containsAll(filter.entrySet())) {
                log.remove(e.luid);
            }
        }
        return saveOutsideTransaction();
    }

    /** Ends the running session before its next step. */
    public void stop() {
        stopped = true;
    }

    /**
     * Runs one session: the data store's waiting changes (only the record luid if not null) go to
     * the server when put; the server's changes since anchor (or only record luid's header) come
     * back when get; bodies travel only when bodies. Ends with onEndSession: 0 done, 1 stopped,
     * 2 AUTHFAILED, 3 TRANSPORTTIMEOUT / ERRORCODE&lt;status&gt; / NOCONNECTION, 4 quota rejections.
     */
    public void runSession(int store, boolean put, boolean get, boolean bodies, Long luid, long anchor,
            String deviceId, String url, String user, String password, Map<String, String> headers) {
        try {
            listener.onStartSession(store);
            session(store, logs.get(store), put, get && luid == null, bodies, luid, anchor, deviceId, url, user,
                    password, headers);
        } finally {
            save();
            stopped = false;
        }
    }

    private void session(int store, Map<Long, Entry> log, boolean put, boolean all, boolean bodies, Long luid,
            long anchor, String deviceId, String url, String user, String password, Map<String, String> headers) {
        StringBuilder req = new StringBuilder(line("device", deviceId, "anchor", anchor, "get", all ? 1 : 0,
                "bodies", bodies ? 1 : 0));
        List<Long> withBody = new ArrayList<Long>();
        for (Entry e : put ? new ArrayList<Entry>(log.values()) : new ArrayList<Entry>()) {
            if (e.status == STATUS_SYNCED || (luid != null && luid.longValue() != e.luid)) {
                continue;
            }
            String op = e.status == STATUS_DELETED ? "delete" : e.guid == null ? "add" : "replace";
            StringBuilder item = new StringBuilder(line("op", op, "luid", e.luid, "guid", e.guid));
            if (e.status != STATUS_DELETED) {
                Map<String, Object> props = io.readProperties(store, e.luid);
                int[] skip = { -1 };
                byte[] body = bodies ? io.readBody(store, e.luid, skip) : null;
                if (skip[0] >= 0) {
                    listener.onSkippedRecord(store, e.luid, skip[0]);
                    continue;
                }
                if (body == null && props == null) {
                    continue;
                }
                for (Map.Entry<String, Object> p : props == null ? new ArrayList<Map.Entry<String, Object>>()
                        : props.entrySet()) {
                    item.append('&').append(line("p." + p.getKey(), typed(p.getValue())));
                }
                if (body != null) {
                    item.append('&').append(line("body", Base64.getEncoder().encodeToString(body)));
                    withBody.add(e.luid);
                }
            }
            req.append('\n').append(item);
            listener.onProgress(store, e.luid, 0, true, 0);
        }
        String guid = luid == null ? null : getGuid(store, luid);
        if (!put && guid != null) {
            req.append('\n').append(line("op", "get", "guid", guid));
        }
        if (stopped) {
            listener.onEndSession(store, 1, "STOPPED", -1, -1);
            return;
        }
        int[] status = { 0 };
        String[] lines;
        try {
            byte[] resp = transport.post(url, user, password, headers, req.toString().getBytes(StandardCharsets.UTF_8),
                    status);
            lines = new String(resp, StandardCharsets.UTF_8).split("\n");
        } catch (SocketTimeoutException e) {
            listener.onEndSession(store, 3, "TRANSPORTTIMEOUT", -1, -1);
            return;
        } catch (IOException e) {
            listener.onEndSession(store, 3, "NOCONNECTION", -1, -1);
            return;
        }
        Map<String, String> head = parse(lines[0]);
        if (status[0] != 200 || !head.containsKey("anchor")) {
            listener.onEndSession(store, status[0] == 401 ? 2 : 3,
                    status[0] == 401 ? "AUTHFAILED" : "ERRORCODE" + status[0], -1, -1);
            return;
        }
        List<Long> synced = new ArrayList<Long>();
        List<Long> rejected = new ArrayList<Long>();
        List<Long> purged = new ArrayList<Long>();
        boolean quota = false;
        int done = 0;
        for (int i = 1; i < lines.length && !stopped; i++) {
            Map<String, String> m = parse(lines[i]);
            String op = m.get("op");
            Entry e = op == null ? log.get(Long.valueOf(m.get("luid"))) : byGuid(log, m.get("guid"));
            int pct = 100 * ++done / Math.max(lines.length - 1, 1);
            if (op == null && e != null && m.containsKey("reject")) {
                int reason = Integer.parseInt(m.get("reject"));
                quota |= reason == 5;
                rejected.add(e.luid);
                listener.onRejectedRecord(store, e.luid, reason);
            } else if (op == null && e != null) {
                if (e.status == STATUS_DELETED) {
                    log.remove(e.luid);
                } else {
                    e.guid = m.get("guid");
                    io.onRecordSent(store, e.luid, withBody.contains(e.luid));
                    e.status = io.hasPendingBody(store, e.luid) ? STATUS_BODY_PENDING : STATUS_SYNCED;
                }
                synced.add(e.luid);
                listener.onProgress(store, e.luid, 100, true, pct);
            } else if ("delete".equals(op) && e != null) {
                io.deleteRecord(store, e.luid);
                log.remove(e.luid);
                purged.add(e.luid);
            } else if ("replace".equals(op)
                    && (e == null || e.status == STATUS_SYNCED || e.status == STATUS_BODY_PENDING)) {
                // (a record with a local change waiting keeps it: the change goes up next time)
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, String> p : m.entrySet()) {
                    if (p.getKey().startsWith("p.")) {
                        props.put(p.getKey().substring(2), untyped(p.getValue()));
                    }
                }
                long id = e != null ? e.luid : io.createRecord(store, props);
                if (id < 0) {
                    continue;
                }
                Object key = props.get("UniqueKey");
                e = log.containsKey(id) ? log.get(id) : new Entry(id, null, STATUS_SYNCED, null);
                e.guid = m.get("guid");
                e.status = STATUS_SYNCED;
                e.uniqueKey = key == null ? e.uniqueKey : key.toString();
                log.put(id, e);
                String body = m.get("body");
                io.writeRecord(store, id, props, body == null ? null : Base64.getDecoder().decode(body));
                listener.onProgress(store, id, 100, false, pct);
            }
        }
        listener.onMessageCompleted(store, longs(synced), longs(rejected), longs(purged));
        listener.onEndSession(store, stopped ? 1 : quota ? 4 : 0, stopped ? "STOPPED" : quota ? "QUOTA" : null,
                all && !stopped ? Long.parseLong(head.get("anchor")) : -1, Long.parseLong(head.get("used")));
    }

    private Map<Long, Entry> log(int store) {
        return store >= 0 && store < logs.size() ? logs.get(store) : null;
    }

    private static boolean isDuplicate(Map<Long, Entry> log, long luid, String uniqueKey) {
        for (Entry e : log.values()) {
            if (uniqueKey != null && e.luid != luid && e.status != STATUS_DELETED && uniqueKey.equals(e.uniqueKey)) {
                return true;
            }
        }
        return false;
    }

    private static Entry byGuid(Map<Long, Entry> log, String guid) {
        for (Entry e : log.values()) {
            if (guid != null && guid.equals(e.guid)) {
                return e;
            }
        }
        return null;
    }

    private static long[] longs(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    private Result saveOutsideTransaction() {
        return snapshot == null ? save() : Result.OK;
    }

    private Result save() {
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < logs.size(); s++) {
            for (Entry e : logs.get(s).values()) {
                sb.append(s).append('\t').append(e.luid).append('\t').append(e.status).append('\t')
                        .append(enc(e.guid)).append('\t').append(enc(e.uniqueKey)).append('\n');
            }
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            return Result.OK;
        } catch (IOException e) {
            return Result.NG;
        }
    }

    /** Property value on the wire: type letter, ':', text (bytes in base64). */
    private static String typed(Object v) {
        if (v == null) {
            return "n:";
        } else if (v instanceof byte[]) {
            return "b:" + Base64.getEncoder().encodeToString((byte[]) v);
        } else if (v instanceof Boolean) {
            return "z:" + v;
        } else if (v instanceof Double || v instanceof Float) {
            return "d:" + v;
        } else if (v instanceof Number) {
            return "l:" + v;
        }
        return "s:" + v;
    }

    private static Object untyped(String s) {
        String v = s.substring(2);
        switch (s.charAt(0)) {
        case 'n':
            return null;
        case 'b':
            return Base64.getDecoder().decode(v);
        case 'z':
            return Boolean.valueOf(v);
        case 'd':
            return Double.valueOf(v);
        case 'l':
            return Long.valueOf(v);
        default:
            return v;
        }
    }

    /** key=value pairs, URL-encoded, joined by '&'; null values are left out. */
    private static String line(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(enc(kv[i].toString())).append('=')
                        .append(enc(kv[i + 1].toString()));
            }
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String line) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return s.isEmpty() ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}

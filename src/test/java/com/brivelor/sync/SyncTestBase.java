/*
 * Base class for sync tests: before each test it turns auto update off and creates a user whose id
 * is kept in "me", with the password PW. Helpers then act as that user's other device by posting
 * sessions straight to the server's /sync endpoint. A session is a head line of key=value pairs,
 * prefixed with "device=other", followed by one change line per record. The answer comes back as
 * one decoded map per line. serverBodies, serverHeader and putFromOtherDevice are built on
 * otherDevice, and startSync binds the sync service before the tests that upload.
 */
package com.brivelor.sync;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

/**
 * A logged-in user whose sync service is bound, and the sync server as another device of a user
 * sees it (wire format at the top of stubserver/SyncHandler.java).
 */
public abstract class SyncTestBase extends ClientTestBase {
    protected static final String PW = "secret";
    protected String me;

    @Before
    public void logIn() throws Exception {
        // Auto update is set off before the user is created, so each test starts with it off.
        client.setAutoUpdate(KiiClient.AUTO_UPDATE_OFF);
        me = newUser("ann@example.com", PW);
    }

    /** Binds the sync service, as an app does before its first upload. */
    protected void startSync() throws Exception {
        // initSync returns nothing, so the lambda returns null to fit call.
        call(() -> {
            client.initSync();
            return null;
        });
    }

    /** A listener that ignores what a test does not override. */
    static class Events implements KiiNewEventListener {
        public void onSyncStart(String syncMode) {
        }

        public void onSyncComplete(SyncMsg msg) {
        }

        public void onLocalChangeSynced(Uri[] uris) {
        }

        public void onSyncInsert(Uri[] uris) {
        }

        public void onSyncUpdate(Uri[] uris) {
        }

        public void onSyncDelete(Uri[] uris) {
        }

        public void onQuotaExceeded(Uri uri) {
        }
    }

    /** A new local file, not yet known to the SDK. */
    protected KiiFile newFile(String name, String text) throws IOException {
        // Writes the text as UTF-8 into the app's files directory and builds the KiiFile from that
        // path. No row exists for it until an upload or update.
        File f = new File(ctx.getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return KiiFile.createFromFile(f.getPath(), null);
    }

    protected static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Posts a session of device "other" of the user (lines after the head, e.g.
     * "op=add&luid=1&p.Title=s:c.txt&body=..."); returns the answer, a map a line.
     */
    protected List<Map<String, String>> otherDevice(String kiiId, String password, String head,
            String... changes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/sync").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Basic authorization: the Base64 of "kiiId:password", for example of "k1:secret".
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (kiiId + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // The newline is added only when there are change lines, so a session that only reads
        // sends just the head line.
        c.getOutputStream().write(("device=other&" + head + (changes.length > 0 ? "\n" : "")
                + String.join("\n", changes)).getBytes(StandardCharsets.UTF_8));
        List<Map<String, String>> answer = new ArrayList<>();
        try (InputStream in = c.getInputStream()) {
            // Each answer line is split on "&" and each pair at its first "=". Both sides are
            // URL-decoded, and a key without "=" maps to "". For example "op=replace&guid=G" gives
            // {op=replace, guid=G}, in that order.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                Map<String, String> m = new LinkedHashMap<>();
                for (String kv : line.split("&")) {
                    String[] p = kv.split("=", 2);
                    m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                            p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
                answer.add(m);
            }
        }
        return answer;
    }

    /** What the server holds for the user: guid -> body text ("" without body; deleted left out). */
    protected Map<String, String> serverBodies(String kiiId) throws IOException {
        Map<String, String> bodies = new LinkedHashMap<>();
        // Anchor 0 with get=1 and bodies=1 asks for every record from the start, with bodies. Only
        // "replace" lines are records, and each body is Base64-decoded.
        for (Map<String, String> m : otherDevice(kiiId, PW, "anchor=0&get=1&bodies=1")) {
            if ("replace".equals(m.get("op"))) {
                String b = m.get("body");
                bodies.put(m.get("guid"), b == null ? "" : new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8));
            }
        }
        return bodies;
    }

    /** The header the server holds for a record this device sent (p.<Name> -> typed value), or null. */
    protected Map<String, String> serverHeader(String kiiId, String guid) throws IOException {
        // The same full listing without bodies. The first "replace" line for the guid is returned
        // whole, so its p.<Name> entries carry the header.
        for (Map<String, String> m : otherDevice(kiiId, PW, "anchor=0&get=1&bodies=0")) {
            if (guid.equals(m.get("guid")) && "replace".equals(m.get("op"))) {
                return m;
            }
        }
        return null;
    }

    /** Adds a record with a body as the user's other device; returns its guid. */
    protected String putFromOtherDevice(String kiiId, String title, String text, String... props)
            throws IOException {
        // Title, size, MIME type and type are typed values: "s:" for strings and "l:" for the
        // size, which is the text's length. The "/" in text/plain is already percent-encoded.
        StringBuilder line = new StringBuilder("op=add&luid=1&p.Title=s:" + title + "&p.Size=l:" + text.length()
                + "&p.MimeType=s:text%2Fplain&p.Type=s:File");
        for (String p : props) {
            line.append("&p.").append(p);
        }
        // The body is Base64-encoded and then URL-encoded, because Base64 can contain "+", "/" and
        // "=".
        line.append("&body=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(
                text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // Reads the guid from the second answer line (index 1), which is where the server answers
        // the single added record.
        return otherDevice(kiiId, PW, "anchor=0&get=0&bodies=0", line.toString()).get(1).get("guid");
    }
}

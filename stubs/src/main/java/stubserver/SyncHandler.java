/*
 * Stand-in for the sync server: records and bodies per user in memory, a monotonic anchor per user,
 * sharing, an optional byte quota and virtual users (app id/key pair). Not the real server.
 *
 * POST <base>/sync, HTTP Basic auth "<kii id>:<password>" (401 otherwise, unless the X-Kii-AppID and
 * X-Kii-AppKey headers carry the pair the server was started with: then the user name is taken as a
 * virtual user, created on first use). Body and answer: UTF-8 text, one item a line, each line
 * key=value pairs URL-encoded (form encoding) and joined by '&'.
 *
 * Request, first line:  device=<device id>&anchor=<last anchor seen>&get=<1|0>&bodies=<1|0>
 *   then one line per change of the device:
 *     op=add&luid=<local id>&p.<Name>=<value>...[&body=<base64>]
 *     op=replace&luid=<local id>&guid=<guid>[&p.<Name>=<value>...][&body=<base64>]
 *       (the properties sent are merged into the stored ones; one sent as n: becomes null)
 *     op=delete&luid=<local id>&guid=<guid>
 *     op=get&guid=<guid>          (asks for that record's header, whatever the anchor)
 *   A property value is a type letter, ':' and the text: s string, l integer, d decimal,
 *   z boolean, b bytes in base64, n null (e.g. p.Title=s:a.jpg, p.Size=l:12).
 * Answer 200, first line:  anchor=<the user's anchor now>&used=<body bytes the user owns>
 *   then per change sent:    luid=<local id>&guid=<guid>   or   luid=<local id>&reject=<reason>
 *                            (reason 5: over quota, 9: not the user's record, 1: unknown guid)
 *   then, when get=1, every record that changed for the user after anchor and was last changed by
 *   another device, and the records asked for by op=get:
 *     op=replace&guid=<guid>&p.<Name>=<value>...[&body=<base64> when bodies=1]
 *     op=delete&guid=<guid>
 *
 * A record whose ShareTo property (JSON [{"type":..,"address":"<kii id or address>",..}]) names
 * another user also reaches that user, without the ShareTo property, with p.ShareFrom=s:<owner kii
 * id> and p.ShareTimestamp=l:<time shared>; deleting it deletes it for them too.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncHandler implements HttpHandler {

    private static final Pattern ADDRESS = Pattern.compile("\"address\"\\s*:\\s*\"([^\"]*)\"");

    private static class Rec {
        final String guid;
        final String owner;
        Map<String, String> props = new LinkedHashMap<String, String>();
        byte[] body;
        boolean deleted;
        String device;
        /** kii id -> time the record was shared to that user */
        final Map<String, Long> sharedTo = new LinkedHashMap<String, Long>();

        Rec(String guid, String owner) {
            this.guid = guid;
            this.owner = owner;
        }
    }

    /** What one user sees: the anchor and, per guid, the anchor of its last change. */
    private static class View {
        long anchor;
        final Map<String, Long> changed = new LinkedHashMap<String, Long>();
        Long quota;
    }

    private final Users users;
    private final String appId;
    private final String appKey;
    private final Map<String, Rec> records = new HashMap<String, Rec>();
    private final Map<String, View> views = new HashMap<String, View>();
    /** virtual user name -> password */
    private final Map<String, String> virtualUsers = new HashMap<String, String>();

    public SyncHandler(Users users, String appId, String appKey) {
        this.users = users;
        this.appId = appId;
        this.appKey = appKey;
    }

    /** Limits the body bytes the user may own; over it, changes are rejected with reason 5. */
    public synchronized void setQuota(String kiiId, long bytes) {
        view(kiiId).quota = bytes;
    }

    /** The user's current anchor (0 before any change). */
    public synchronized long getAnchor(String kiiId) {
        return view(kiiId).anchor;
    }

    /** The kii id of a known or virtual user with this password, or null. */
    synchronized String auth(String user, String password) {
        Users.User u = users.check(user, password);
        if (u != null) {
            return u.kiiId;
        }
        return user != null && virtualUsers.containsKey(user) && virtualUsers.get(user).equals(password) ? user : null;
    }

    /** The body of a record the user owns or that is shared to them, or null. */
    synchronized byte[] body(String kiiId, String guid) {
        Rec r = records.get(guid);
        return r == null || r.deleted || !(r.owner.equals(kiiId) || r.sharedTo.containsKey(kiiId)) ? null : r.body;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String[] credentials = StubServer.credentials(ex);
        String user = credentials == null ? null : credentials[0];
        String password = credentials == null ? null : credentials[1];
        String kiiId = auth(user, password);
        if (kiiId == null && user != null && !user.isEmpty() && appId.equals(ex.getRequestHeaders().getFirst("X-Kii-AppID"))
                && appKey.equals(ex.getRequestHeaders().getFirst("X-Kii-AppKey"))
                && !virtualUsers.containsKey(user) && users.find(user) == null) {
            virtualUsers.put(user, password);
            kiiId = user;
        }
        if (kiiId == null || !"POST".equals(ex.getRequestMethod())) {
            reply(ex, kiiId == null ? 401 : 405, new byte[0]);
            return;
        }
        String[] lines = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        Map<String, String> head = parse(lines[0]);
        String device = head.get("device");
        StringBuilder results = new StringBuilder();
        Set<String> asked = new LinkedHashSet<String>();
        for (int i = 1; i < lines.length; i++) {
            Map<String, String> item = parse(lines[i]);
            String op = item.get("op");
            if ("get".equals(op)) {
                asked.add(item.get("guid"));
                continue;
            }
            int reject = apply(kiiId, device, op, item);
            results.append('\n').append(reject == 0 ? line("luid", item.get("luid"), "guid", item.get("guid"))
                    : line("luid", item.get("luid"), "reject", Integer.toString(reject)));
        }
        View v = view(kiiId);
        StringBuilder out = new StringBuilder(line("anchor", Long.toString(v.anchor), "used", Long.toString(used(kiiId))));
        out.append(results);
        long since = head.get("anchor") == null ? 0 : Long.parseLong(head.get("anchor"));
        for (Map.Entry<String, Long> c : v.changed.entrySet()) {
            Rec r = records.get(c.getKey());
            if (("1".equals(head.get("get")) && c.getValue() > since && !Objects.equals(device, r.device))
                    || asked.contains(r.guid)) {
                out.append('\n').append(change(r, kiiId, "1".equals(head.get("bodies"))));
            }
        }
        reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Applies one change of the user; returns 0 or the reject reason. The item gets the guid. */
    private int apply(String kiiId, String device, String op, Map<String, String> item) {
        Rec r = "add".equals(op) ? new Rec(UUID.randomUUID().toString(), kiiId) : records.get(item.get("guid"));
        if (r == null || r.deleted) {
            return 1;
        }
        if (!r.owner.equals(kiiId)) {
            // a user a record is shared to may only drop it from their own view
            if (!r.sharedTo.containsKey(kiiId)) {
                return 9;
            } else if ("delete".equals(op)) {
                r.sharedTo.remove(kiiId);
                r.device = device;
                bump(kiiId, r);
            }
            return 0;
        }
        String body = item.get("body");
        byte[] bytes = body == null ? r.body : Base64.getDecoder().decode(body);
        View v = view(kiiId);
        if (v.quota != null && !"delete".equals(op)
                && used(kiiId) - (r.body == null ? 0 : r.body.length) + (bytes == null ? 0 : bytes.length) > v.quota) {
            return 5;
        }
        item.put("guid", r.guid);
        records.put(r.guid, r);
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> p : item.entrySet()) {
            if (p.getKey().startsWith("p.")) {
                props.put(p.getKey().substring(2), p.getValue());
            }
        }
        r.props.putAll(props);
        r.body = "delete".equals(op) ? null : bytes;
        r.deleted = "delete".equals(op);
        r.device = device;
        String shareTo = r.props.get("ShareTo");
        Matcher m = ADDRESS.matcher(shareTo == null || !shareTo.startsWith("s:") ? "" : shareTo);
        while (m.find()) {
            Users.User u = users.find(m.group(1));
            if (u != null && !u.kiiId.equals(kiiId) && !r.sharedTo.containsKey(u.kiiId)) {
                r.sharedTo.put(u.kiiId, System.currentTimeMillis());
            }
        }
        bump(kiiId, r);
        for (String to : r.sharedTo.keySet()) {
            bump(to, r);
        }
        return 0;
    }

    private void bump(String kiiId, Rec r) {
        View v = view(kiiId);
        v.changed.remove(r.guid);
        v.changed.put(r.guid, ++v.anchor);
    }

    /** The record as the user sees it: deleted if it is gone or no longer shared to them. */
    private String change(Rec r, String kiiId, boolean bodies) {
        if (r.deleted || !(r.owner.equals(kiiId) || r.sharedTo.containsKey(kiiId))) {
            return line("op", "delete", "guid", r.guid);
        }
        List<String> kv = new ArrayList<String>();
        kv.add("op");
        kv.add("replace");
        kv.add("guid");
        kv.add(r.guid);
        for (Map.Entry<String, String> p : r.props.entrySet()) {
            if (r.owner.equals(kiiId) || !"ShareTo".equals(p.getKey())) {
                kv.add("p." + p.getKey());
                kv.add(p.getValue());
            }
        }
        if (!r.owner.equals(kiiId)) {
            kv.addAll(List.of("p.ShareFrom", "s:" + r.owner, "p.ShareTimestamp", "l:" + r.sharedTo.get(kiiId)));
        }
        if (bodies && r.body != null) {
            kv.add("body");
            kv.add(Base64.getEncoder().encodeToString(r.body));
        }
        return line(kv.toArray(new String[0]));
    }

    private long used(String kiiId) {
        long n = 0;
        for (Rec r : records.values()) {
            n += r.owner.equals(kiiId) && !r.deleted && r.body != null ? r.body.length : 0;
        }
        return n;
    }

    private View view(String kiiId) {
        View v = views.get(kiiId);
        if (v == null) {
            v = new View();
            views.put(kiiId, v);
        }
        return v;
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Form-encoded pairs (a request line or a URL query) as a map; later keys win. */
    static Map<String, String> parse(String form) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String line(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}

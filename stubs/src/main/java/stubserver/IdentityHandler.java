/*
 * Stand-in for the identity service (register, login, profile, password, accounts, lookups), in
 * memory over Users. Not the real service. Paths are relative to /app/identity/; "(auth)" means
 * HTTP Basic with kii id or account address and password (404 unknown user, 401 wrong password).
 * JSON names are those of the SDK's SyncPref.TAG_*. A profile is
 * {"kiiId","displayName","country","site","accounts":[{"address","type","verified"}]}.
 *
 *   POST   users            {emailAddress|phoneNumber, password, displayName, country, site}
 *                           -> 201 profile, 409 an address is taken, 400 no address or password
 *   GET    me               (auth) -> 200 profile
 *   POST   me/profile       (auth) {displayName} -> 200 profile
 *   PUT    me/picture       (auth) body = picture bytes -> 200 {}
 *   POST   me/password      (auth) {password} = the new one -> 200 {}
 *   POST   me/accounts      (auth) {address, type} -> 200 profile, 409 taken
 *   DELETE me/accounts?address=a (auth) -> 200 profile, 404 not his
 *   POST   password/remind  {address} -> 200 {}, 404 unknown
 *   POST   users/check      {accounts:[a..], country} -> 200 [addresses that are users]
 *   POST   users/lookup     (auth) {accounts:[a..], type} -> 200 [profile or null per address]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IdentityHandler implements HttpHandler {

    private final Users users;

    public IdentityHandler(Users users) {
        this.users = users;
    }

    /** Ends a request early with an HTTP status. */
    private static class Status extends Exception {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
            String route = ex.getRequestMethod() + " " + path;
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (users) {
                reply = route(route, body, ex);
            }
            if (route.equals("POST users")) {
                code = 201;
            }
        } catch (Status s) {
            code = s.code;
            reply = new LinkedHashMap<String, Object>();
        } catch (RuntimeException e) { // malformed JSON or a field of the wrong kind
            code = 400;
            reply = new LinkedHashMap<String, Object>();
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String route, byte[] body, HttpExchange ex) throws Status {
        Map<String, Object> in = route.startsWith("POST") && body.length > 0
                ? asMap(Json.parse(new String(body, StandardCharsets.UTF_8))) : new LinkedHashMap<String, Object>();
        switch (route) {
        case "POST users": {
            String email = (String) in.get("emailAddress"), phone = (String) in.get("phoneNumber");
            String password = (String) in.get("password");
            if (isEmpty(email) && isEmpty(phone) || isEmpty(password)) {
                throw new Status(400);
            }
            Users.User u = users.create(password, (String) in.get("displayName"),
                    (String) in.get("country"), (String) in.get("site"), isEmpty(email) ? null : email,
                    isEmpty(phone) ? null : phone);
            if (u == null) {
                throw new Status(409);
            }
            return profile(u);
        }
        case "POST password/remind": {
            Users.User u = users.find((String) in.get("address"));
            if (u == null) {
                throw new Status(404);
            }
            u.reminders++;
            return new LinkedHashMap<String, Object>();
        }
        case "POST users/check": {
            List<Object> found = new ArrayList<Object>();
            for (Object a : (List<?>) in.get("accounts")) {
                if (users.find((String) a) != null) {
                    found.add(a);
                }
            }
            return found;
        }
        default:
            break;
        }
        Users.User me = authenticate(ex);
        switch (route) {
        case "GET me":
            return profile(me);
        case "POST me/profile":
            me.displayName = (String) in.get("displayName");
            return profile(me);
        case "PUT me/picture":
            me.profilePicture = body;
            return new LinkedHashMap<String, Object>();
        case "POST me/password":
            if (isEmpty((String) in.get("password"))) {
                throw new Status(400);
            }
            me.password = (String) in.get("password");
            return new LinkedHashMap<String, Object>();
        case "POST me/accounts":
            if (!users.addAccount(me, (String) in.get("address"), (String) in.get("type"))) {
                throw new Status(409);
            }
            return profile(me);
        case "DELETE me/accounts":
            String address = SyncHandler.parse(ex.getRequestURI().getRawQuery()).get("address");
            if (address == null || !users.removeAccount(me, address)) {
                throw new Status(404);
            }
            return profile(me);
        case "POST users/lookup":
            List<Object> found = new ArrayList<Object>();
            for (Object a : (List<?>) in.get("accounts")) {
                Users.User u = users.find((String) a);
                found.add(u == null ? null : profile(u));
            }
            return found;
        default:
            throw new Status(404);
        }
    }

    /** The user named by the Basic credentials. */
    private Users.User authenticate(HttpExchange ex) throws Status {
        String[] credentials = StubServer.credentials(ex);
        if (credentials == null) {
            throw new Status(401);
        }
        if (users.find(credentials[0]) == null) {
            throw new Status(404);
        }
        Users.User u = users.check(credentials[0], credentials[1]);
        if (u == null) {
            throw new Status(401);
        }
        return u;
    }

    private static Map<String, Object> profile(Users.User u) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("kiiId", u.kiiId);
        p.put("displayName", u.displayName);
        p.put("country", u.country);
        p.put("site", u.site);
        p.values().removeAll(Collections.singleton(null)); // absent rather than null
        List<Object> accounts = new ArrayList<Object>();
        for (Users.Account a : u.accounts) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("address", a.address);
            m.put("type", a.type);
            m.put("verified", a.verified);
            accounts.add(m);
        }
        p.put("accounts", accounts);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

/*
 * Stand-in for the push server: tells a client whether its data on the sync server changed.
 * GET <base>/push?username=<kii id>&password=<pw>&since=<anchor>
 *   -> 200 {"anchor":<the user's current anchor>,"changed":<anchor > since>}; 401 on bad auth.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PushHandler implements HttpHandler {

    private final SyncHandler sync;

    public PushHandler(SyncHandler sync) {
        this.sync = sync;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = SyncHandler.parse(ex.getRequestURI().getRawQuery());
        String kiiId = sync.auth(q.get("username"), q.get("password"));
        if (kiiId == null) {
            SyncHandler.reply(ex, 401, new byte[0]);
            return;
        }
        long anchor = sync.getAnchor(kiiId);
        long since = q.get("since") == null ? 0 : Long.parseLong(q.get("since"));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        SyncHandler.reply(ex, 200, ("{\"anchor\":" + anchor + ",\"changed\":" + (anchor > since) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }
}

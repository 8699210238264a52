/*
 * Stand-in for the resource server: serves the bodies the sync server (SyncHandler) holds.
 * GET <base>/resource/resource-body/guid.<guid>?username=<kii id>&password=<pw>&app=<app name>
 *   -> 200 with the body bytes; 401 bad user or password; 404 unknown guid, no body, or a record
 *   that is neither the user's own nor shared to them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class ResourceHandler implements HttpHandler {

    private static final String PREFIX = "/resource/resource-body/guid.";

    private final SyncHandler sync;

    public ResourceHandler(SyncHandler sync) {
        this.sync = sync;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = SyncHandler.parse(ex.getRequestURI().getRawQuery());
        String kiiId = sync.auth(q.get("username"), q.get("password"));
        String path = ex.getRequestURI().getPath();
        byte[] body = kiiId == null || !path.startsWith(PREFIX) ? null : sync.body(kiiId, path.substring(PREFIX.length()));
        SyncHandler.reply(ex, kiiId == null ? 401 : body == null ? 404 : 200, body == null ? new byte[0] : body);
    }
}

/*
 * Stand-in for the identity service and the sync, resource and push servers that the SDK talks
 * to. One small in-memory HTTP server on 127.0.0.1 (port chosen at start, or given to main);
 * nothing is stored beyond the process. Not the real servers: only what the SDK's own code sends.
 *
 * Paths (relative to http://127.0.0.1:<port>):
 *   /app/identity/...  identity service  (IdentityHandler)  -> SDK setting: setIdentityUrl
 *   /sync              sync server       (SyncHandler)      -> SDK setting: setServerBaseUrl
 *   /resource/...      resource bodies   (ResourceHandler)     (base URL + "/resource")
 *   /push              push server       (PushHandler)         (base URL + "/push")
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    /** Users known to the identity service; the sync server checks its requests against them. */
    public final Users users = new Users();
    public final SyncHandler sync;

    /**
     * @param port   0 to let the system choose
     * @param appId  app id that, with appKey, is accepted for virtual users
     * @param appKey app key of that pair
     */
    public StubServer(int port, String appId, String appKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sync = new SyncHandler(users, appId, appKey);
        server.createContext("/app/identity/", new IdentityHandler(users));
        server.createContext("/sync", sync);
        server.createContext("/resource/", new ResourceHandler(sync));
        server.createContext("/push", new PushHandler(sync));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL for KiiClient.setServerBaseUrl. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** URL for KiiClient.setIdentityUrl. */
    public String getIdentityUrl() {
        return getBaseUrl() + "/app/identity/";
    }

    /** The user and password of a request's HTTP Basic credentials, or null without them. */
    static String[] credentials(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    /** Runs the server alone: {@code main [port [appId appKey]]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String appId = args.length > 2 ? args[1] : "demoapp";
        String appKey = args.length > 2 ? args[2] : "demokey";
        StubServer s = new StubServer(port, appId, appKey).start();
        System.out.println("stand-in server at " + s.getBaseUrl() + " (identity " + s.getIdentityUrl() + ")");
    }
}

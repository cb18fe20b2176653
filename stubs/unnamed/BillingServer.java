/*
 * STAND-IN, not the carrier's billing service: a small HTTP server on 127.0.0.1 that answers the
 * two calls the MIDlet makes on MAWS_SERVER_URL (ChatController cases 41 and 42):
 *   GET .../CheckLocalUserSoc?app_id=...&soc=S5500  -> "ITEM_NOT_EXIST" (the item is not owned)
 *   GET .../AddUserSOC?app_id=...&soc=S5500         -> "FAILED"         (the purchase is refused)
 * It always answers unpaid. The answer comes from answer(method, query) alone; a test may subclass
 * it and override that method. Never packed into the MIDlet jar.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingServer {

    public static final int DEFAULT_PORT = 38080;

    private HttpServer http;
    private ExecutorService executor;

    /** Not listening yet; call listen(port). */
    protected BillingServer() {
    }

    /** Starts the unpaid stand-in on 127.0.0.1:port (0 picks a free port). */
    public static BillingServer start(int port) throws IOException {
        return new BillingServer().listen(port);
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving; returns this. */
    public synchronized BillingServer listen(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already listening");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(2);
        http.setExecutor(executor);
        http.start();
        return this;
    }

    /** The port bound, or -1 when not listening. */
    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            executor = null;
        }
    }

    /**
     * The body for one call, or null for an unknown method (HTTP 404). method is the last path
     * segment before '?', query the raw query string (may be null). This stand-in never
     * answers paid.
     */
    protected String answer(String method, String query) {
        if ("CheckLocalUserSoc".equalsIgnoreCase(method)) {
            return "ITEM_NOT_EXIST";
        }
        if ("AddUserSOC".equalsIgnoreCase(method)) {
            return "FAILED";
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            String body = answer(method, exchange.getRequestURI().getRawQuery());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** Usage: BillingServer [port]; default port 38080. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BillingServer server = start(port);
        System.out.println("billing stand-in (always unpaid) on http://127.0.0.1:" + server.getPort() + "/");
    }
}

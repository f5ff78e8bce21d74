/*
 * Serves the board's web page with the JDK HTTP server. start binds to the configured address, on
 * either a fixed port or the first free one from a starting port, runs handlers on a four-thread
 * daemon pool and sends every path to serve. serve turns each exchange into a Request, passes it
 * to Routes.handle and writes back the Response, or a JSON 500 if the route throws. start, stop
 * and running share the static server and pool under the class lock, while url is volatile so
 * url() can read it without that lock.
 */
package uk.co.jalsatra.leaderboard.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import uk.co.jalsatra.leaderboard.PcaLeaderboard;
import uk.co.jalsatra.leaderboard.Settings;

/**
 * The board's web page, served by the JDK's HTTP server on the port and
 * interface in {@link Settings.Web}. Every request goes to {@link Routes#handle}
 * and its answer is written back as it is.
 */
public final class WebServer {

    /** One request. Header names are lower-case; {@link #param} reads the query string. */
    public record Request(String method, String path, Map<String, String> query,
                          Map<String, String> headers, String body) {
        public String param(String name, String fallback) {
            return query.getOrDefault(name, fallback);
        }
    }

    public record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8",
                    json.getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    private static HttpServer server;
    private static ExecutorService pool;
    private static volatile String url;

    private WebServer() {}

    public static synchronized void start() {
        // Stopping first lets start be called again as a restart: the old server frees its port
        // and pool before the new bind, so a fixed port doesn't fail with BindException.
        stop();
        Settings.Web web = Settings.get().web;
        InetAddress bind;
        try {
            bind = InetAddress.getByName(web.bind);
            // A port above zero is used as given; otherwise ports are tried upward from firstPort,
            // e.g. 8080 held and 8081 free binds 8081. Backlog 0 leaves the queue length to the
            // system default.
            server = web.port > 0 ? HttpServer.create(new InetSocketAddress(bind, web.port), 0) : firstFree(bind, web.firstPort);
        } catch (IOException e) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't start the leaderboard page: {}", e.toString());
            return;
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "Leaderboard web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", WebServer::serve);
        server.start();
        // The port is read back from the server because firstFree may have picked one other than
        // the configured number.
        url = "http://" + host(bind) + ":" + server.getAddress().getPort() + "/";
        PcaLeaderboard.LOGGER.info("[Leaderboard] Leaderboard page at {}", url);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            // server.stop(0) doesn't wait for exchanges in progress; shutdownNow interrupts any
            // handler threads still running.
            pool.shutdownNow();
            server = null;
            url = null;
        }
    }

    public static synchronized boolean running() {
        return server != null;
    }

    /** The address a person opens, or null when the page isn't running. */
    @Nullable
    public static String url() {
        return url;
    }

    /** The first port from {@code from} up that nothing else holds. */
    private static HttpServer firstFree(InetAddress bind, int from) throws IOException {
        // Only BindException moves on to the next port; any other IOException goes straight up to
        // start, which logs it.
        for (int port = from; port <= 65535; port++) {
            try {
                return HttpServer.create(new InetSocketAddress(bind, port), 0);
            } catch (BindException taken) {
                // try the next one
            }
        }
        throw new BindException("No free port from " + from);
    }

    /** The bind address, or for every interface this machine's network address. */
    private static String host(InetAddress bind) {
        if (!bind.isAnyLocalAddress()) return bind.getHostAddress();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (IOException ignored) {
            // fall back below
        }
        return "localhost";
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Map<String, String> headers = new HashMap<>();
            // Lower-casing the names makes lookups case-insensitive; only the first value of a
            // repeated header is kept.
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            // A pair without '=' maps to an empty string, and putIfAbsent keeps the first of
            // repeated keys, so "?page=2&page=3" gives page=2.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Response r;
            try {
                r = Routes.handle(new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, headers, body));
            } catch (Exception e) {
                // The exception's text goes only to the log; the client sees a fixed message.
                PcaLeaderboard.LOGGER.warn("[Leaderboard] Web request {} failed: {}", ex.getRequestURI(), e.toString());
                r = Response.json(500, "{\"error\":\"Something went wrong on the server\"}");
            }
            r.headers().forEach(ex.getResponseHeaders()::set);
            // Set after the route's own headers, so this always wins over any Content-Type a route
            // put there.
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            // Length -1 tells the exchange that no body follows; passing 0 would instead mean a
            // chunked body of unknown length.
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } finally {
            // Closing in finally releases the exchange even when reading or writing throws.
            ex.close();
        }
    }
}

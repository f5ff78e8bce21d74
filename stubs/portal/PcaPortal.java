// Stand-in for the school's PCA portal (its leaderboard REST API), which can't be had here: a small working replacement.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Answers, on this machine only, what the mod's PcaSync calls, each request with the header
 * {@code X-API-Key}: {@code GET /whoami}, {@code GET /students} (from a roster file) and
 * {@code POST /scores}, whose scores are checked, kept per board and student, and whose new
 * totals are printed.
 */
public final class PcaPortal {
    private static final Pattern BOARD = Pattern.compile("[a-z0-9_-]{1,64}");

    private final HttpServer server;
    private final String key;
    private final Consumer<String> output;
    private final JsonArray students;
    private final Map<Integer, String> usernames = new HashMap<>();
    /** board -> student id -> total. */
    private final Map<String, Map<Integer, Double>> totals = new TreeMap<>();
    /** board and reference of every score stored. */
    private final Set<String> references = new HashSet<>();

    public PcaPortal(int port, String key, Path roster, Consumer<String> output) throws IOException {
        this.key = key;
        this.output = output;
        students = JsonParser.parseString(Files.readString(roster)).getAsJsonObject().getAsJsonArray("students");
        for (JsonElement s : students) {
            usernames.put(s.getAsJsonObject().get("id").getAsInt(), s.getAsJsonObject().get("username").getAsString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!key.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            reply(ex, 401, message("Invalid API key"));
        } else if (method.equals("GET") && path.endsWith("/whoami")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", "Minecraft server (stand-in portal)");
            JsonArray scopes = new JsonArray();
            scopes.add("leaderboard:write");
            scopes.add("students:read");
            o.add("scopes", scopes);
            reply(ex, 200, o);
        } else if (method.equals("GET") && path.endsWith("/students")) {
            JsonObject o = new JsonObject();
            o.add("students", students);
            reply(ex, 200, o);
        } else if (method.equals("POST") && path.endsWith("/scores")) {
            scores(ex, body);
        } else {
            reply(ex, 404, message("Not found"));
        }
    }

    /** Stores the batch, or none of it when one score is refused. */
    private void scores(HttpExchange ex, String body) throws IOException {
        JsonArray scores;
        try {
            scores = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("scores");
        } catch (RuntimeException e) {
            reply(ex, 400, message("The body needs a scores array"));
            return;
        }
        for (int i = 0; i < scores.size(); i++) {
            String why = refusal(scores.get(i));
            if (why != null) {
                reply(ex, 400, message("Score " + (i + 1) + ": " + why));
                return;
            }
        }
        List<String> changed = new ArrayList<>();
        for (JsonElement el : scores) {
            JsonObject s = el.getAsJsonObject();
            String board = s.get("board").getAsString();
            int student = s.get("student_id").getAsInt();
            double value = s.get("value").getAsDouble();
            String reference = s.has("reference") ? s.get("reference").getAsString() : null;
            if (reference != null && !references.add(board + "\n" + reference)) continue;
            boolean sum = s.get("aggregation").getAsString().equals("sum");
            boolean lowest = s.get("direction").getAsString().equals("asc");
            totals.computeIfAbsent(board, b -> new TreeMap<>()).merge(student, value,
                    (a, b) -> sum ? a + b : lowest ? Math.min(a, b) : Math.max(a, b));
            String line = board + " " + usernames.get(student) + " ";
            changed.removeIf(c -> c.startsWith(line));
            changed.add(line + number(totals.get(board).get(student)));
        }
        changed.forEach(c -> output.accept("New total: " + c));
        JsonObject o = new JsonObject();
        o.addProperty("stored", scores.size());
        reply(ex, 201, o);
    }

    /** Why a score is refused, or null when it is good. */
    private String refusal(JsonElement el) {
        if (!el.isJsonObject()) return "not an object";
        JsonObject s = el.getAsJsonObject();
        if (!isNumber(s, "student_id") || !usernames.containsKey(s.get("student_id").getAsInt())) {
            return "no student with id " + s.get("student_id");
        }
        if (!s.has("board") || !BOARD.matcher(s.get("board").getAsString()).matches()) {
            return "board must be 1-64 of a-z, 0-9, _ and -";
        }
        if (!isNumber(s, "value")) return "value must be a number";
        if (!s.has("direction") || !s.get("direction").getAsString().matches("asc|desc")) {
            return "direction must be asc or desc";
        }
        if (!s.has("aggregation") || !s.get("aggregation").getAsString().matches("sum|best")) {
            return "aggregation must be sum or best";
        }
        return null;
    }

    private static boolean isNumber(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsJsonPrimitive().isNumber();
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Arguments: port (8090), API key (pcasys_demo), roster file (stubs/portal/roster.json). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String key = args.length > 1 ? args[1] : "pcasys_demo";
        Path roster = Path.of(args.length > 2 ? args[2] : "stubs/portal/roster.json");
        PcaPortal portal = new PcaPortal(port, key, roster, System.out::println);
        System.out.println("PCA portal stand-in at http://127.0.0.1:" + portal.port() + ", API key " + key);
    }
}

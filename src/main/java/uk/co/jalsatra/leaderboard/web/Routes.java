/*
 * Turns each web request into a response for the leaderboard page. handle serves the bundled HTML
 * page, refuses API calls while Ledger.get() is null, and then dispatches on the path. Public
 * paths go to read-only routes, and teacher paths go to their routes only after a token check.
 * Public routes read the Ledger and Settings and build Gson objects through the shared row and
 * entry helpers. Teacher actions that touch server state go through onServer, which hands a
 * Supplier to PcaLeaderboard.onServerThread. The token set is shared by login, the teacher check
 * and logout.
 */
package uk.co.jalsatra.leaderboard.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import uk.co.jalsatra.leaderboard.Category;
import uk.co.jalsatra.leaderboard.Ledger;
import uk.co.jalsatra.leaderboard.PcaLeaderboard;
import uk.co.jalsatra.leaderboard.PcaSync;
import uk.co.jalsatra.leaderboard.Scorer;
import uk.co.jalsatra.leaderboard.Settings;

/**
 * The web page's brains. Everything the page needs comes from one of these
 * URLs, and everything they hand back is JSON — there's no Minecraft here at
 * all except for handing jobs across to the server thread and getting answers
 * back (see {@link PcaLeaderboard#onServerThread}).
 *
 * <p>Two kinds of visitor: anyone gets the leaderboard and their own scores;
 * the teacher password unlocks the {@code /api/teacher/*} routes. The password
 * is read fresh on every login, and tokens are only kept in memory.
 */
final class Routes {

    /** Tokens ("logged in" keys) handed out by a correct password. */
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /**
     * Source of the 24 random bytes behind each login token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Wrong-password pause, so it can't be guessed quickly. */
    private static final Map<String, Long> FAILED_LOGINS = new ConcurrentHashMap<>();

    /**
     * Page bytes cached by page() on first use; null until then, and only read or written under
     * page()'s synchronized lock.
     */
    private static byte[] page;

    private Routes() {}

    /**
     * The page and favicon are answered before the ledger check, so the HTML still loads while the
     * ledger is unavailable. Every other path needs a ledger and either GET or POST, and the
     * public API routes accept both methods.
     */
    static WebServer.Response handle(WebServer.Request req) throws IOException {
        String path = req.path();

        if (path.equals("/") || path.equals("/index.html")) {
            return new WebServer.Response(200, "text/html; charset=utf-8", page(), Map.of());
        }
        if (path.equals("/favicon.ico")) {
            return new WebServer.Response(404, "text/plain", new byte[0], Map.of());
        }

        Ledger ledger = Ledger.get();
        if (ledger == null) {
            return WebServer.Response.json(503, "{\"error\":\"The Minecraft server is starting or stopping\"}");
        }

        boolean post = req.method().equals("POST");
        if (!post && !req.method().equals("GET")) {
            return WebServer.Response.json(405, "{\"error\":\"GET or POST only\"}");
        }

        return switch (path) {
            case "/api/info" -> info(ledger);
            case "/api/board" -> board(req, ledger);
            case "/api/player" -> player(req, ledger);
            case "/api/recent" -> recent(ledger);
            // Login accepts only POST, so a GET here gets 405 rather than the generic not-found.
            case "/api/login" -> post ? login(req) : WebServer.Response.json(405, "{\"error\":\"POST only\"}");
            default -> {
                if (path.startsWith("/api/teacher/")) {
                    // The token comes from the x-token header, or from a token query parameter
                    // when the headers map has no x-token key. An empty or unknown token gets 401
                    // before any action runs.
                    String token = req.headers().getOrDefault("x-token", req.param("token", ""));
                    if (!TOKENS.contains(token)) {
                        yield WebServer.Response.json(401, "{\"error\":\"Teacher password needed\"}");
                    }
                    String action = path.substring("/api/teacher/".length());
                    // The CSV export is handled before the POST check, so it works as a plain GET
                    // download link. A GET to settings returns the teacher view, and every other
                    // teacher action needs POST.
                    if (action.equals("export.csv")) yield export(req, ledger);
                    if (action.equals("settings") && !post) {
                        yield WebServer.Response.json(200, teacherSettings(ledger).toString());
                    }
                    if (!post) yield WebServer.Response.json(405, "{\"error\":\"POST only\"}");
                    JsonObject body;
                    try {
                        // A blank body counts as an empty object, and valid JSON that isn't an
                        // object, such as an array, also becomes an empty object. Actions then see
                        // missing fields as empty strings through str. Only unparseable text gets
                        // 400.
                        JsonElement el = JsonParser.parseString(req.body().isBlank() ? "{}" : req.body());
                        body = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
                    } catch (Exception e) {
                        yield WebServer.Response.json(400, "{\"error\":\"Bad JSON\"}");
                    }
                    yield switch (action) {
                        case "settings" -> onServer(() -> saveSettings(body, ledger));
                        case "bonus" -> bonus(body);
                        // Runs on the server thread and answers 400 when ledger.remove returns
                        // false for the given id.
                        case "remove" -> onServer(() -> ledger.remove(str(body, "id")) ? ok() : error("No such entry"));
                        case "season" -> onServer(() -> {
                            // newSeason returns the archive file name, or null when archiving
                            // failed, in which case the current season keeps running.
                            String file = ledger.newSeason();
                            if (file == null) return error("Couldn't archive the old season, so it goes on; see the server log.");
                            PcaLeaderboard.LOGGER.info("[Leaderboard] New season started from the web page; old points saved as {}",
                                    file);
                            JsonObject o = new JsonObject();
                            o.addProperty("ok", true);
                            o.addProperty("archive", file);
                            return WebServer.Response.json(200, o.toString());
                        });
                        case "hide" -> {
                            UUID id = uuid(str(body, "player"));
                            if (id == null) yield error("No such player");
                            // A missing hidden field counts as false, so posting only a player id
                            // unhides that player.
                            ledger.setHidden(id, body.has("hidden") && body.get("hidden").getAsBoolean());
                            yield ok();
                        }
                        case "link" -> {
                            UUID id = uuid(str(body, "player"));
                            if (id == null) yield error("No such player");
                            // An absent username arrives here as an empty string through str.
                            ledger.setLink(id, str(body, "username"));
                            yield ok();
                        }
                        case "logout" -> {
                            // Removes only the token used on this request, so other teacher
                            // sessions stay logged in.
                            TOKENS.remove(token);
                            yield ok();
                        }
                        default -> WebServer.Response.json(404, "{\"error\":\"Not found\"}");
                    };
                }
                yield WebServer.Response.json(404, "{\"error\":\"Not found\"}");
            }
        };
    }

    // --- The leaderboard, visible to everyone -------------------------------

    private static WebServer.Response info(Ledger ledger) {
        // Every category is listed with its enabled flag from Settings, so the page receives
        // disabled ones too and can show them as such.
        Settings s = Settings.get();
        JsonObject o = new JsonObject();
        o.addProperty("title", s.web.title);
        o.addProperty("mode", s.mode);
        o.addProperty("seasonStart", ledger.seasonStart());
        o.addProperty("top", s.web.topCount);
        JsonArray cats = new JsonArray();
        for (Category c : Category.values()) {
            JsonObject co = new JsonObject();
            co.addProperty("id", c.id());
            co.addProperty("title", c.title);
            co.addProperty("description", c.description);
            co.addProperty("enabled", s.enabled(c));
            cats.add(co);
        }
        o.add("categories", cats);
        return WebServer.Response.json(200, o.toString());
    }

    /**
     * The board, cut to the top few rows unless {@code all=1} is asked for.
     */
    private static WebServer.Response board(WebServer.Request req, Ledger ledger) {
        // A blank or "all" cat value, or one where no id matches, yields null, which stands for
        // every category.
        Set<Category> cats = categories(req.param("cat", "all"));
        List<Ledger.Row> rows = ledger.board(cats, since(req.param("period", "all"), ledger));
        boolean showAll = req.param("all", "0").equals("1");
        // Example: with topCount 10 and 25 rows, 10 rows are sent and players is 25; with all=1,
        // all 25 are sent. Math.min keeps subList in range when there are fewer rows than
        // topCount.
        int limit = showAll ? rows.size() : Settings.get().web.topCount;

        JsonArray arr = new JsonArray();
        for (Ledger.Row r : rows.subList(0, Math.min(limit, rows.size()))) arr.add(row(r));
        JsonObject o = new JsonObject();
        o.add("rows", arr);
        o.addProperty("players", rows.size());
        return WebServer.Response.json(200, o.toString());
    }

    /** One student's page: their place and running history. */
    private static WebServer.Response player(WebServer.Request req, Ledger ledger) {
        // An id that is not a valid UUID gets 404, not 400.
        UUID id = uuid(req.param("id", ""));
        if (id == null) return WebServer.Response.json(404, "{\"error\":\"No such player\"}");
        long since = since(req.param("period", "all"), ledger);

        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("name", ledger.displayName(id));
        o.addProperty("minecraftName", ledger.minecraftName(id));
        // Their row in the whole board, for the rank and points.
        Ledger.Row mine = null;
        // Passing null ranks the player across all categories within the period. The loop scans
        // the whole board and keeps the matching row, so total is JSON null when the player has no
        // row in that period.
        for (Ledger.Row r : ledger.board(null, since)) {
            if (r.player().equals(id)) mine = r;
        }
        o.add("total", mine == null ? null : row(mine));
        JsonArray history = new JsonArray();
        for (Ledger.Entry e : ledger.history(id, since)) history.add(entry(e));
        o.add("history", history);
        return WebServer.Response.json(200, o.toString());
    }

    private static WebServer.Response recent(Ledger ledger) {
        JsonArray arr = new JsonArray();
        // Asks the ledger for 15 entries and drops hidden players' entries afterwards, so fewer
        // than 15 may be returned.
        for (Ledger.Entry e : ledger.recent(15)) {
            if (!ledger.hidden(e.player())) arr.add(entry(e));
        }
        return WebServer.Response.json(200, arr.toString());
    }

    // --- The teacher side ---------------------------------------------------

    private static WebServer.Response login(WebServer.Request req) {
        String ip = ""; // throttle
        // A stored time still in the future means a wrong password was recorded within the last
        // two seconds. The request then gets 429 before the body is even read.
        Long blockedUntil = FAILED_LOGINS.get(ip);
        if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
            return WebServer.Response.json(429, "{\"error\":\"Too many tries; wait a few seconds\"}");
        }
        String given;
        try {
            // A parse failure, a non-object body or a missing password field all leave given
            // empty, which is then compared like any other guess.
            given = str(JsonParser.parseString(req.body()).getAsJsonObject(), "password");
        } catch (Exception e) {
            given = "";
        }
        // MessageDigest.isEqual compares the two byte arrays without stopping at the first
        // differing byte.
        boolean ok = MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                Settings.get().web.teacherPassword.getBytes(StandardCharsets.UTF_8));
        if (!ok) {
            // The pause ends two seconds from now. A later wrong password overwrites it, and a
            // correct login does not clear it.
            FAILED_LOGINS.put(ip, System.currentTimeMillis() + 2000);
            return WebServer.Response.json(401, "{\"error\":\"Wrong password\"}");
        }
        // 24 bytes encode to 32 URL-safe Base64 characters without padding, so the token can go
        // into a query string unchanged.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        TOKENS.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return WebServer.Response.json(200, o.toString());
    }

    private static JsonObject teacherSettings(Ledger ledger) {
        Settings s = Settings.get();
        JsonObject o = new JsonObject();
        o.addProperty("mode", s.mode);
        o.addProperty("countTeachers", s.countTeachers);
        JsonObject cats = new JsonObject();
        // Copies every stored category id-to-flag pair as is, not just those of Category.values().
        s.categories.forEach(cats::addProperty);
        o.add("categories", cats);

        JsonObject points = new JsonObject();
        // Reports every key in POINT_KEYS through pointsFor, including keys with no stored value.
        for (String key : Settings.POINT_KEYS) points.addProperty(key, s.pointsFor(key));
        o.add("points", points);

        JsonObject pca = new JsonObject();
        pca.addProperty("baseUrl", s.pca.baseUrl);
        pca.addProperty("held", PcaSync.held());
        // Only whether an API key is set is sent; the key itself is not included in the response.
        pca.addProperty("apiKeySet", !s.pca.apiKey.isEmpty());
        pca.addProperty("serverName", s.pca.serverName);
        pca.addProperty("pending", PcaSync.pending());
        pca.addProperty("lastResult", PcaSync.lastResult());
        o.add("pca", pca);

        JsonArray players = new JsonArray();
        // Links are read once; a player without a link gets an empty string.
        Map<UUID, String> links = ledger.links();
        // Every player the ledger knows of, with their link and hidden flag.
        for (Map.Entry<UUID, String> p : ledger.knownPlayers().entrySet()) {
            JsonObject po = new JsonObject();
            po.addProperty("id", p.getKey().toString());
            po.addProperty("minecraftName", p.getValue());
            po.addProperty("link", links.getOrDefault(p.getKey(), ""));
            po.addProperty("hidden", ledger.hidden(p.getKey()));
            players.add(po);
        }
        o.add("players", players);
        return o;
    }

    /**
     * Called on the server thread through onServer. Only fields present in the body are changed,
     * and category ids that Category.byId doesn't know are skipped.
     */
    private static WebServer.Response saveSettings(JsonObject body, Ledger ledger) {
        Settings s = Settings.get();
        if (body.has("categories") && body.get("categories").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("categories").entrySet()) {
                if (Category.byId(e.getKey()) != null) s.categories.put(e.getKey(), e.getValue().getAsBoolean());
            }
        }
        if (body.has("points") && body.get("points").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("points").entrySet()) {
                try {
                    // A point value that isn't a whole number, or a key for which setPoints
                    // throws, is skipped, so the remaining points still save.
                    s.setPoints(e.getKey(), e.getValue().getAsInt());
                } catch (Exception ignored) {
                }
            }
        }
        if (body.has("countTeachers")) s.countTeachers = body.get("countTeachers").getAsBoolean();
        // Settings are written once after all changes. The reply is the fresh teacher view, so the
        // page redraws from what was stored.
        Settings.save();
        PcaLeaderboard.LOGGER.info("[Leaderboard] Settings changed from the web page");
        return WebServer.Response.json(200, teacherSettings(ledger).toString());
    }

    private static WebServer.Response bonus(JsonObject body) {
        // The player id and points are checked on the web thread, before any server-thread work;
        // missing or non-numeric points give 400.
        UUID id = uuid(str(body, "player"));
        int points;
        try {
            points = body.get("points").getAsInt();
        } catch (Exception e) {
            return error("Points must be a whole number");
        }
        // Zero and magnitudes above 10,000 are refused, as is an unparseable player id. For
        // example, -500 is accepted as a deduction, while 10001 is refused.
        if (id == null || points == 0 || Math.abs(points) > 10_000) {
            return error("Pick a player and a number of points (not 0)");
        }
        String reason = str(body, "reason");
        return onServer(() -> {
            // The reason has already been trimmed by str and is then cut to its first 100
            // characters.
            Scorer.bonus(PcaLeaderboard.server(), id, points, reason.length() > 100 ? reason.substring(0, 100) : reason);
            return ok();
        });
    }

    private static WebServer.Response export(WebServer.Request req, Ledger ledger) {
        // Uses the same period rules as the board, but filters the full entry list here by time.
        // For example, period=today keeps entries at or after local midnight.
        long since = since(req.param("period", "all"), ledger);
        // Times are written in the server's default zone, not UTC.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        StringBuilder sb = new StringBuilder("time,name,minecraft name,category,points,reason\r\n");
        for (Ledger.Entry e : ledger.all()) {
            if (e.time() < since) continue;
            sb.append(fmt.format(Instant.ofEpochMilli(e.time()))).append(',')
                    .append(csv(e.name())).append(',')
                    .append(csv(ledger.minecraftName(e.player()))).append(',')
                    .append(e.category().title).append(',')
                    .append(e.points()).append(',')
                    .append(csv(e.reason())).append("\r\n");
        }
        // The file name carries the local date in yyyy-MM-dd form.
        String file = "leaderboard-" + LocalDate.now() + ".csv";
        return new WebServer.Response(200, "text/csv; charset=utf-8",
                sb.toString().getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Disposition", "attachment; filename=\"" + file + "\""));
    }

    // --- Helpers ------------------------------------------------------------

    private static WebServer.Response onServer(Supplier<WebServer.Response> work) {
        // A null result from onServerThread becomes a 503 instead of being passed on.
        WebServer.Response r = PcaLeaderboard.onServerThread(work);
        return r != null ? r : WebServer.Response.json(503, "{\"error\":\"The Minecraft server didn't answer\"}");
    }

    /** Which categories a request asks to see. {@code null} means "all of them". */
    private static @Nullable Set<Category> categories(String param) {
        if (param.isBlank() || param.equals("all")) return null;
        Set<Category> set = EnumSet.noneOf(Category.class);
        // Example: "x,unknown" gives a set holding only the category with id x, while "unknown"
        // alone ends empty and so returns null, meaning all categories.
        for (String id : param.split(",")) {
            Category c = Category.byId(id);
            if (c != null) set.add(c);
        }
        return set.isEmpty() ? null : set;
    }

    /** The cut-off instant for "this week"/"today", or 0 for everything. */
    private static long since(String period, Ledger ledger) {
        // Example: on a Wednesday, week gives midnight of the preceding Monday in the server's
        // zone; on a Monday it gives that same day's midnight. Any other period gives 0, so
        // nothing is cut off.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        return switch (period) {
            case "today" -> today.atStartOfDay(zone).toInstant().toEpochMilli();
            case "week" -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    .atStartOfDay(zone).toInstant().toEpochMilli();
            default -> 0;
        };
    }

    private static JsonObject row(Ledger.Row r) {
        JsonObject o = new JsonObject();
        o.addProperty("rank", r.rank());
        o.addProperty("id", r.player().toString());
        o.addProperty("name", r.name());
        o.addProperty("points", r.points());
        JsonObject by = new JsonObject();
        // Adds one property per entry in the row's category map, keyed by category id.
        r.byCategory().forEach((c, p) -> by.addProperty(c.id(), p));
        o.add("byCategory", by);
        return o;
    }

    private static JsonObject entry(Ledger.Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id());
        o.addProperty("time", e.time());
        o.addProperty("player", e.player().toString());
        o.addProperty("name", e.name());
        o.addProperty("category", e.category().id());
        o.addProperty("points", e.points());
        o.addProperty("reason", e.reason());
        return o;
    }

    private static String csv(String s) {
        // Spreadsheets treat a cell starting with = + - @ as a formula, which lets
        // a student in one row run things when the export is opened elsewhere.
        String safe = s.startsWith("=") || s.startsWith("+") || s.startsWith("-") || s.startsWith("@") ? "'" + s : s;
        // Every value is quoted and inner quotes are doubled, so commas and line breaks stay
        // inside one cell. For example, a"b is written as "a""b".
        return '"' + safe.replace("\"", "\"\"") + '"';
    }

    private static String str(JsonObject o, String key) {
        try {
            // Missing keys, JSON null and values that getAsString can't read, such as objects or
            // arrays, all become an empty string; strings are trimmed.
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static @Nullable UUID uuid(String s) {
        try {
            // Any parse failure, including an empty string, yields null.
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static WebServer.Response ok() {
        return WebServer.Response.json(200, "{\"ok\":true}");
    }

    /**
     * Builds a 400 response whose JSON error field holds the message, with quotes escaped by Gson.
     */
    private static WebServer.Response error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return WebServer.Response.json(400, o.toString());
    }

    private static synchronized byte[] page() throws IOException {
        // Read once from the classpath and then kept. While the resource is missing, every call
        // throws IOException and nothing is cached.
        if (page == null) {
            try (InputStream in = Routes.class.getResourceAsStream("/assets/pcaleaderboard/web/index.html")) {
                if (in == null) throw new IOException("index.html missing from the mod jar");
                page = in.readAllBytes();
            }
        }
        return page;
    }
}

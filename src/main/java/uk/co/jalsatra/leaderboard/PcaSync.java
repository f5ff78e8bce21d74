/*
 * Queues score events as JSON lines in an outbox file in the ledger directory and delivers them to
 * the portal's REST API from a single daemon scheduler thread. queue and queueTime append events.
 * The scheduled sendSafely calls sendBatch up to 20 times per run. Each sendBatch reads the
 * outbox, matches each event's player to a portal student, expands events through scoresFor into
 * score objects, posts them, then removes or quarantines the sent events with takeOut. LOCK
 * serialises every outbox read and rewrite, while volatile status fields and the student map are
 * written on the sync thread and read from other threads. start must have run for sendSoon, lookup
 * or whoami to do anything, because run only submits to an existing executor.
 */
package uk.co.jalsatra.leaderboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Pushes every award to the PCA portal's leaderboard over its REST API,
 * authenticating with one API key.
 *
 * <p>The outbox holds one event object per line. Each event is translated into
 * portal scores:</p>
 * <ul>
 *   <li>{@code {prefix}-{category}} — points for one category</li>
 *   <li>{@code {prefix}} — total points</li>
 *   <li>{@code {prefix}-parkour-{course}} — lowest parkour time (seconds), direction asc</li>
 * </ul>
 * Each score carries a {@code reference} built from the event id. Students are
 * matched by the linked Minecraft username through {@code GET /students}; the map
 * refreshes lazily and unmatched players are skipped (kept in the outbox) until
 * they're linked.
 */
public final class PcaSync {
    private PcaSync() {}

    /**
     * Guards every append, read and rewrite of the outbox, so an append from queue can't land
     * between takeOut's read and its replace and be lost.
     */
    private static final Object LOCK = new Object();
    /**
     * Null before start and after stop; run checks it and refuses work rather than throwing.
     */
    private static ScheduledExecutorService executor;
    /**
     * Human-readable status of the last attempt, shown as-is to whoever asks.
     */
    private static volatile String lastResult = "Nothing sent yet";
    /**
     * lastSuccess is the epoch-ms time of the last accepted POST (0 if none); sendSafely skips any
     * run before pausedUntil.
     */
    private static volatile long lastSuccess = 0, pausedUntil = 0;
    /**
     * Events the last batch couldn't match to a student; only counts events reached before the
     * batch loop stopped.
     */
    private static volatile int held = 0;

    /** Most scores sent in one POST. */
    private static final int MAX_SCORES = 500;

    /**
     * A roster older than this (600,000 ms, ten minutes) is refetched at the start of a batch.
     */
    private static final long STUDENTS_MAX_AGE = 600_000L;
    /**
     * An unmatched player may trigger one extra refetch per batch, but only if the last fetch is
     * over 60,000 ms old.
     */
    private static final long STUDENTS_RETRY = 60_000L;

    /** A portal student; the roster is keyed by lowercased username. */
    public record Student(int id, String username, String name) {}

    /**
     * Replaced whole by fetchStudents, never mutated, so other threads see either the old or the
     * new map; empty until the first fetch.
     */
    private static volatile Map<String, Student> students = Map.of();
    /**
     * Starting at 0 makes now - studentsFetchedAt exceed the max age, so the first batch always
     * fetches.
     */
    private static volatile long studentsFetchedAt = 0;
    /**
     * Pulls the score number from a refusal message such as "Score 3 ...", for refusedEvent.
     */
    private static final Pattern SCORE_INDEX =
            Pattern.compile("Score (\\d+)");

    /**
     * Calling stop first means a second start replaces the old thread instead of running two.
     */
    public static synchronized void start() {
        stop();
        // A daemon thread, so a pending send doesn't keep the JVM alive at shutdown.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PCA Leaderboard sync");
            t.setDaemon(true);
            return t;
        });
        // Clears any pause set by a 429 or a refused key, so a restart sends straight away.
        pausedUntil = 0;
        // First run after 5 seconds, then sendEverySeconds between the end of one run and the
        // start of the next, so runs never overlap.
        executor.scheduleWithFixedDelay(PcaSync::sendSafely, 5,
                Settings.get().pca.sendEverySeconds, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (executor != null) {
            // Queued work from run is dropped and a running send is interrupted; the outbox file
            // keeps everything unsent.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** A board identifier: lowercase [a-z0-9_-], 1-64 characters. */
    public static String slug(String s) {
        // Runs of disallowed characters become one hyphen and edge hyphens are stripped, e.g. "
        // Maths Club! " becomes "maths-club".
        String out = s.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "-")
                .replaceAll("^-+|-+$", "");
        // Input with no usable characters, such as "!!!", falls back to a fixed id.
        if (out.isEmpty()) out = "minecraft";
        // The cut happens after hyphen stripping, so a 64-character result can end in a hyphen.
        return out.length() > 64 ? out.substring(0, 64) : out;
    }

    // --- outbox ----------------------------------------------------------

    @Nullable
    private static Path file(String name) {
        Ledger ledger = Ledger.get();
        // Null while no ledger is loaded; the queueing and reading methods then do nothing.
        return ledger == null ? null : ledger.dir().resolve(name);
    }

    /** Called for each new award — appends one event line. */
    static void queue(Ledger.Entry entry, String minecraftName) {
        // Outside PCA mode nothing is written, so awards made then are never sent later.
        if (!Settings.get().pcaMode()) return;
        Path file = file("outbox.jsonl");
        if (file == null) return;
        JsonObject o = new JsonObject();
        // The ledger entry id is the event id, which takeOut and the score reference rely on.
        o.addProperty("id", entry.id());
        o.addProperty("minecraftUuid", entry.player().toString());
        o.addProperty("minecraftName", minecraftName);
        o.addProperty("category", entry.category().id());
        o.addProperty("points", entry.points());
        o.addProperty("reason", entry.reason());
        o.addProperty("time", entry.time());
        // A fresh CREATE/APPEND writer per event, held under LOCK so the line can't interleave
        // with a takeOut rewrite.
        synchronized (LOCK) {
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(o.toString());
                w.newLine();
            } catch (IOException e) {
                // Only logged; the award stays in the ledger but never reaches the outbox.
                PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't queue a score for the PCA portal: {}",
                        e.toString());
            }
        }
    }

    /**
     * Called when a player finishes a parkour course — a time event with a course
     * and fractional seconds, sharing the outbox with {@link #queue}.
     * {@link #scoresFor} turns it into a lowest-wins portal score on
     * {@code {prefix}-parkour-{course}}.
     */
    public static void queueTime(UUID player, String minecraftName, String course, double seconds) {
        if (!Settings.get().pcaMode()) return;
        Path file = file("outbox.jsonl");
        if (file == null) return;
        JsonObject o = new JsonObject();
        // Time events have no ledger entry, so a random UUID serves as the id for takeOut and the
        // reference.
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("type", "time");
        o.addProperty("minecraftUuid", player.toString());
        o.addProperty("minecraftName", minecraftName);
        o.addProperty("course", course);
        // Rounded to milliseconds, e.g. 12.34567 gives 12346 / 1000.0 = 12.346.
        o.addProperty("seconds", Math.round(seconds * 1000) / 1000.0);
        // Stands in for recorded_at, as there is no entry time.
        o.addProperty("time", System.currentTimeMillis());
        synchronized (LOCK) {
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(o.toString());
                w.newLine();
            } catch (IOException e) {
                PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't queue a time for the PCA portal: {}",
                        e.toString());
            }
        }
    }

    /**
     * Events come back in file order, which is the order they were appended.
     */
    private static List<JsonObject> readOutbox() throws IOException {
        Path file = file("outbox.jsonl");
        List<JsonObject> out = new ArrayList<>();
        synchronized (LOCK) {
            // No ledger or no outbox file yet both mean an empty queue.
            if (file == null || !Files.exists(file)) return out;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                try {
                    // A line that isn't a JSON object is skipped here; takeOut's next rewrite
                    // drops it because it has no readable id.
                    out.add(JsonParser.parseString(line).getAsJsonObject());
                } catch (Exception ignored) {}
            }
        }
        return out;
    }

    /**
     * Remove the given events from the outbox. Optionally move them first into a
     * quarantine file with the reason — used when the portal refuses one award so
     * it doesn't block the rest of the queue.
     */
    private static void takeOut(Set<String> ids, @Nullable String moveTo, @Nullable String why)
            throws IOException {
        // An empty id set leaves the file untouched.
        Path file = file("outbox.jsonl");
        if (file == null || ids.isEmpty()) return;
        synchronized (LOCK) {
            List<String> keep = new ArrayList<>();
            List<String> moved = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                String id;
                try {
                    // Lines without a readable id are neither kept nor moved, so the rewrite drops
                    // them.
                    id = JsonParser.parseString(line).getAsJsonObject().get("id").getAsString();
                } catch (Exception e) {
                    continue;
                }
                if (ids.contains(id)) {
                    if (moveTo != null) {
                        JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                        // The portal's refusal message is stored on the moved event.
                        o.addProperty("refused", why);
                        moved.add(o.toString());
                    }
                } else {
                    keep.add(line);
                }
            }
            // Writing a sibling temp file then replacing keeps a failed write from leaving half an
            // outbox.
            Path tmp = file.resolveSibling("outbox.jsonl.tmp");
            Files.write(tmp, keep, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            // Quarantined lines are appended only after the outbox has been rewritten.
            if (moveTo != null && !moved.isEmpty()) {
                Files.write(file.resolveSibling(moveTo), moved, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
    }

    /**
     * Reads and parses the whole file on each call; an I/O error reports 0.
     */
    public static int pending() {
        try {
            return readOutbox().size();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Queued events currently held because their player isn't linked to a student. */
    public static int held() {
        return held;
    }

    public static String lastResult() {
        return lastResult;
    }

    public static long lastSuccess() {
        return lastSuccess;
    }

    // --- sending ----------------------------------------------------------

    /** Queue a send to run now, lifting any pause. */
    public static void sendSoon() {
        // Lowers pausedUntil to at most one ms from now and never raises it, lifting a 429 or
        // refused-key pause.
        pausedUntil = Math.min(pausedUntil, System.currentTimeMillis() + 1);
        run(PcaSync::sendSafely);
    }

    /**
     * False when sync isn't started, so callers can tell the user nothing will run.
     */
    private static boolean run(Runnable task) {
        ScheduledExecutorService ex = executor;
        if (ex == null) return false;
        ex.execute(task);
        return true;
    }

    private static void sendSafely() {
        try {
            // Honours a pause set by a 429 or a refused key.
            if (System.currentTimeMillis() < pausedUntil) return;
            // Drain the backlog in quick succession, but stop on any failure —
            // the periodic tick retries later.
            for (int i = 0; i < 20 && sendBatch(); i++) {}
        } catch (Throwable t) {
            // Any exception, including a failed roster fetch or a malformed event, ends the run
            // here with the outbox unchanged.
            lastResult = "Couldn't reach the portal (" + t.getClass().getSimpleName() + "); will try again";
            PcaLeaderboard.LOGGER.warn("[Leaderboard] Sending to the PCA portal failed: {}", t.toString());
        }
    }

    @Nullable
    public static Student studentFor(UUID player, String minecraftName) {
        Ledger ledger = Ledger.get();
        String linked = ledger == null ? null : ledger.link(player);
        // A username linked in the ledger wins over the Minecraft name; either is lowercased to
        // match roster keys, e.g. "JSmith" becomes "jsmith".
        return students.get((linked != null ? linked : minecraftName).toLowerCase(Locale.ROOT));
    }

    private static void fetchStudents() throws IOException {
        // Stamped before the request, so a failing fetch still waits for the retry or max-age gap
        // instead of repeating on every event.
        studentsFetchedAt = System.currentTimeMillis();
        Reply r = request("GET", "/students", null);
        if (r.code != 200) throw new IOException("GET /students: " + r.describe());
        Map<String, Student> map = new HashMap<>();
        // Expects {"students":[...]}; a missing id or username throws and leaves the previous map
        // in place.
        for (JsonElement el : JsonParser.parseString(r.body).getAsJsonObject().getAsJsonArray("students")) {
            JsonObject o = el.getAsJsonObject();
            Student s = new Student(o.get("id").getAsInt(), o.get("username").getAsString(),
                    o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString()
                            : o.get("username").getAsString());
            // Usernames differing only in case collide; the later one wins.
            map.put(s.username().toLowerCase(Locale.ROOT), s);
        }
        // Published only after the whole reply has parsed.
        students = map;
    }

    /**
     * Resolve a username to a student on the sync thread, refetching the roster
     * when the cached one doesn't have it.
     */
    public static boolean lookup(
            String username,
            Consumer<Student> found,
            Consumer<String> error
    ) {
        // Both callbacks run on the sync thread; when sync isn't started this returns false and
        // neither is called.
        return run(
                () -> {
                    try {
                        // Trimmed and lowercased to match roster keys.
                        String key = username.trim().toLowerCase(Locale.ROOT);
                        Student s = students.get(key);
                        if (s == null) {
                            // A miss refetches once; if still missing, found receives null.
                            fetchStudents();
                            s = students.get(key);
                        }
                        found.accept(s);
                    } catch (Exception e) {
                        // Falls back to the exception's string when it has no message.
                        error.accept(e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                }
        );
    }

    /** Connectivity check: the key's identity and the portal's student count. */
    public static boolean whoami(Consumer<String> done) {
        return run(
                () -> {
                    try {
                        // On 200, scopes are shown as raw JSON, then the roster is refreshed so
                        // the student count is current.
                        Reply r = request("GET", "/whoami", null);
                        if (r.code == 200) {
                            JsonObject o = JsonParser.parseString(r.body).getAsJsonObject();
                            String name = o.has("name") ? o.get("name").getAsString() : "?";
                            String scopes = o.has("scopes") ? o.get("scopes").toString() : "?";
                            fetchStudents();
                            done.accept("The key works: \"" + name + "\", scopes " + scopes
                                    + ". The portal has " + students.size() + " students.");
                        } else {
                            done.accept("The portal said " + r.describe());
                        }
                    } catch (Exception e) {
                        // A fetchStudents failure after a 200 also lands here.
                        done.accept("Couldn't reach the portal: " + e);
                    }
                }
        );
    }

    /** Send one batch (network I/O — callers must not be on the server thread). */
    private static boolean sendBatch() throws IOException {
        Settings s = Settings.get();
        // With PCA mode off, nothing is sent and the outbox stays as it is.
        if (!s.pcaMode()) return false;
        List<JsonObject> events = readOutbox();
        if (events.isEmpty()) {
            held = 0;
            return false;
        }
        // Without a key no network call is made; the events wait.
        if (s.pca.apiKey.isEmpty()) {
            lastResult = "Waiting for pca.apiKey in config/pcaleaderboard/settings.json ("
                    + events.size() + " queued)";
            return false;
        }

        // Refresh the roster if missing or stale.
        long now = System.currentTimeMillis();
        // Fetches on the first batch (studentsFetchedAt is 0) and then every ten minutes.
        if (now - studentsFetchedAt > STUDENTS_MAX_AGE) fetchStudents();

        // Expand events into scores, in outbox (chronological) order.
        JsonArray scores = new JsonArray();
        // scoreEvent.get(i) is the event id behind scores[i], so a refusal naming one score can be
        // traced to its award.
        List<String> scoreEvent = new ArrayList<>();
        // Ids whose scores all made it into this POST; only these are removed on success.
        Set<String> inBatch = new HashSet<>();
        int unmatched = 0;
        boolean refreshed = false;
        for (JsonObject e : events) {
            Student st = studentFor(
                    UUID.fromString(e.get("minecraftUuid").getAsString()),
                    e.get("minecraftName").getAsString()
            );
            // After a fetch at the start of this batch, studentsFetchedAt is later than now, so
            // this can't refetch again in the same batch.
            if (st == null && !refreshed && now - studentsFetchedAt > STUDENTS_RETRY) {
                // A couple of links since the last fetch? one quick refresh.
                fetchStudents();
                refreshed = true;
                st = studentFor(
                        UUID.fromString(e.get("minecraftUuid").getAsString()),
                        e.get("minecraftName").getAsString()
                );
            }
            if (st == null) {
                unmatched++;
                continue; // stays in the outbox until the player is linked to a student
            }
            // Never split one award's scores across batches.
            List<JsonObject> forEvent = scoresFor(e, st, s.pca);
            // E.g. 499 scores plus an award with 2 makes 501 > 500, so the loop stops and this
            // event waits with everything after it.
            if (scores.size() + forEvent.size() > MAX_SCORES) break; // rest goes in the next batch
            for (JsonObject score : forEvent) {
                scores.add(score);
                scoreEvent.add(e.get("id").getAsString());
            }
            // An event that yields no scores is still marked, so a successful POST removes it as
            // well.
            inBatch.add(e.get("id").getAsString());
        }
        held = unmatched;
        // Nothing is posted when no event reached produced a score.
        if (scores.isEmpty()) {
            lastResult = unmatched + " waiting for players the portal doesn't know: "
                    + "link them with /leaderboard link or /leaderboard iam";
            return false;
        }

        JsonObject body = new JsonObject();
        body.add("scores", scores);
        Reply r = request("POST", "/scores", body.toString());

        // Only this batch's events are removed; unmatched and later events stay queued.
        if (r.code == 201 || r.code == 200) {
            takeOut(inBatch, null, null);
            lastSuccess = System.currentTimeMillis();
            lastResult = "Sent " + inBatch.size() + (inBatch.size() == 1 ? " award" : " awards")
                    + " at " + LocalTime.now().withNano(0)
                    + (unmatched > 0 ? "; " + unmatched + " waiting for unlinked players" : "");
            // True makes sendSafely try the next batch at once.
            return true;
        }
        if (r.code == 429) {
            // retryAfterSeconds comes from request, clamped to 1–3600 with a default of 30.
            pausedUntil = System.currentTimeMillis() + r.retryAfterSeconds * 1000L;
            lastResult = "The portal asked us to slow down; trying again in " + r.retryAfterSeconds + "s";
            return false;
        }
        if (r.code == 401 || r.code == 403) {
            // A ten-minute pause, lifted early by start or sendSoon.
            pausedUntil = System.currentTimeMillis() + 600_000L;
            lastResult = "The portal refused the key (" + r.describe()
                    + "). Check pca.apiKey (a pcasys_ key with leaderboard:write), then /leaderboard reload";
            PcaLeaderboard.LOGGER.warn("[Leaderboard] {}", lastResult);
            return false;
        }
        if (r.code == 400 || r.code == 404) {
            // Find the award behind the reported index and quarantine it so it
            // doesn't block the rest of the queue.
            String bad = refusedEvent(r, scoreEvent);
            if (bad != null) {
                // Quarantining by event id removes all of that award's scores at once.
                takeOut(Set.of(bad), "refused.jsonl", r.message());
                lastResult = "The portal refused one award (" + r.message()
                        + "); it's in refused.jsonl, the rest carry on";
                PcaLeaderboard.LOGGER.warn("[Leaderboard] PCA portal refused award {}: {}", bad, r.message());
                return true; // re-run immediately with the offender out of the way
            }
            // With no offender identified the whole outbox stays, and the same batch is tried
            // again on a later tick.
            lastResult = "The portal refused the batch: " + r.describe();
            PcaLeaderboard.LOGGER.warn("[Leaderboard] {}", lastResult);
            return false;
        }
        // 5xx / anything else: keep the outbox, back off via the tick.
        lastResult = "The portal had a problem (" + r.describe() + "); will try again";
        return false;
    }

    /** A time event becomes one parkour score; an award becomes a total and/or a category score. */
    private static List<JsonObject> scoresFor(JsonObject e, Student st, Settings.Pca pca) {
        // Up to 40 characters of serverName plus a colon before the event id, e.g. "Lab" and "abc"
        // give "Lab:abc"; with no serverName, just the id.
        String reference = (pca.serverName.isEmpty()
                ? "" : pca.serverName.substring(0, Math.min(40, pca.serverName.length())) + ":")
                + e.get("id").getAsString();
        List<JsonObject> out = new ArrayList<>();

        // Only time events carry a type; award events are recognised by its absence.
        if (e.has("type") && "time".equals(e.get("type").getAsString())) {
            String course = e.get("course").getAsString();
            // score() fills points-board defaults, which the lines below override for an ascending
            // best-time board.
            JsonObject o = score(pca.boardPrefix + "-parkour-" + course,
                    pca.boardName + " Parkour: " + course,
                    "Fastest time on the " + course + " parkour course in Minecraft",
                    st, e, reference);
            o.addProperty("direction", "asc");
            o.addProperty("aggregation", "best");
            o.addProperty("format", "duration");
            o.addProperty("unit", "seconds");
            o.addProperty("value", e.get("seconds").getAsDouble());
            out.add(o);
            return out;
        }

        // An unknown category id gives null, leaving at most the total-board score.
        Category c = Category.byId(e.get("category").getAsString());
        // With both board switches off, an award yields no scores.
        if (pca.totalBoard) {
            out.add(score(pca.boardPrefix, pca.boardName,
                    "Points earned in Minecraft lessons: games, quests, badges, quizzes, puzzles and coins",
                    st, e, reference));
        }
        if (pca.categoryBoards && c != null) {
            out.add(score(pca.boardPrefix + "-" + c.id(), pca.boardName + ": " + c.title,
                    c.description, st, e, reference));
        }
        return out;
    }

    /** A points-board score for one event; the board id goes through {@link #slug}. */
    private static JsonObject score(String board, String name, String description, Student st, JsonObject e, String reference) {
        JsonObject o = new JsonObject();
        o.addProperty("board", slug(board));
        // Names are cut to 100 characters, descriptions to 255 and references to 120.
        o.addProperty("board_name", name.length() > 100 ? name.substring(0, 100) : name);
        o.addProperty("description", description.length() > 255 ? description.substring(0, 255) : description);
        // Defaults for points boards: values are summed and higher ranks first.
        o.addProperty("direction", "desc");
        o.addProperty("aggregation", "sum");
        o.addProperty("format", "number");
        o.addProperty("unit", "points");
        o.addProperty("student_id", st.id());
        // Time events carry no points; their value is set by the caller.
        if (e.has("points")) o.addProperty("value", e.get("points").getAsInt());
        // The event's epoch-ms time.
        o.addProperty("recorded_at", e.get("time").getAsLong());
        o.addProperty("reference", reference.length() > 120 ? reference.substring(0, 120) : reference);
        return o;
    }

    /** The outbox event behind a refused score (400/404 response). */
    @Nullable
    private static String refusedEvent(Reply r, List<String> scoreEvent) {
        // Only the first "Score N" in the message is used.
        Matcher m = SCORE_INDEX.matcher(r.message());
        if (m.find()) {
            int n = Integer.parseInt(m.group(1));
            // Score N is 1-indexed, but tolerate a 0-indexed portal message too.
            int index = n >= 1 ? n - 1 : 0;
            // An index past this batch gives null, so the whole batch stays.
            return index < scoreEvent.size() ? scoreEvent.get(index) : null;
        }
        // With no number, an offender is inferred only when every score in the batch came from one
        // event, e.g. a single award's total and category scores.
        return scoreEvent.size() == 1 || new HashSet<>(scoreEvent).size() == 1
                ? scoreEvent.get(0) : null;
    }

    // --- HTTP -------------------------------------------------------------

    private record Reply(int code, String body, int retryAfterSeconds) {
        /**
         * Prefers a JSON "message", then "error", else the first 200 characters of the raw body.
         */
        String message() {
            try {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                if (o.has("message")) return o.get("message").getAsString();
                if (o.has("error")) return o.get("error").getAsString();
            } catch (Exception ignored) {}
            return body.length() > 200 ? body.substring(0, 200) : body;
        }

        String describe() {
            // Omits the body text when the reply body is blank.
            return "HTTP " + code + (body.isBlank() ? "" : ": " + message());
        }
    }

    private static Reply request(String method, String path, @Nullable String json) throws IOException {
        Settings.Pca pca = Settings.get().pca;
        // baseUrl and path are joined as-is.
        HttpURLConnection con = (HttpURLConnection) new URL(pca.baseUrl + path).openConnection();
        con.setRequestMethod(method);
        // A 10 s connect or 20 s read timeout throws IOException to the caller.
        con.setConnectTimeout(10_000);
        con.setReadTimeout(20_000);
        con.setRequestProperty("X-API-Key", pca.apiKey);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "PCA-Leaderboard-Minecraft");
        if (json != null) {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(bytes);
            }
        }
        // Sends the request and waits for the status line.
        int code = con.getResponseCode();
        String body;
        // For 4xx and 5xx the body is in the error stream, which may be null; that gives an empty
        // body.
        try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // 30 s unless Retry-After holds an integer; other forms, such as a date, keep the default.
        int retryAfter = 30;
        try {
            String ra = con.getHeaderField("Retry-After");
            if (ra != null) retryAfter = Math.max(1, Math.min(3600, Integer.parseInt(ra.trim())));
        } catch (NumberFormatException ignored) {}
        con.disconnect();
        return new Reply(code, body, retryAfter);
    }
}

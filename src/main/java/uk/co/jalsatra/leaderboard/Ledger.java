package uk.co.jalsatra.leaderboard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The leaderboard's record: every point a pupil has scored this season,
 * each one kept as its own line.
 *
 * <p>The board is always worked out by adding these lines up rather than
 * being stored separately.
 *
 * <p>The current season lives in {@code pcaleaderboard/ledger.jsonl} inside
 * the world folder; starting a new season moves the file into
 * {@code archive/} rather than overwriting it.
 *
 * <p>Pupils are keyed by their Minecraft UUID. The name shown on the board is
 * looked up when it's needed.
 */
public final class Ledger {

    /**
     * One scored mark. The id is a random UUID string and is what remove() matches on.
     */
    public record Entry(
            String id, long time, UUID player, String name,
            Category category, int points, String reason) {

        /**
         * Field names here must match fromJson; the category is written as its lower-case id.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("time", time);
            o.addProperty("player", player.toString());
            o.addProperty("name", name);
            o.addProperty("category", category.id());
            o.addProperty("points", points);
            o.addProperty("reason", reason);
            return o;
        }

        /**
         * An unknown category gives null, and load skips the line without counting it as
         * unreadable. A missing reason becomes "". Any other missing or malformed field throws,
         * and load counts that line as unreadable.
         */
        @Nullable
        static Entry fromJson(JsonObject o) {
            Category c = Category.byId(o.get("category").getAsString());
            if (c == null) {
                return null;
            }
            return new Entry(
                    o.get("id").getAsString(),
                    o.get("time").getAsLong(),
                    UUID.fromString(o.get("player").getAsString()),
                    o.get("name").getAsString(),
                    c,
                    o.get("points").getAsInt(),
                    o.has("reason") ? o.get("reason").getAsString() : "");
        }
    }

    /** One row of the leaderboard, already added up. */
    public record Row(int rank, UUID player, String name, int points,
                      Map<Category, Integer> byCategory) {
    }

    /**
     * Small bookkeeping that isn't part of the season itself: names, account
     * links and coin pennies carried over between batches. Kept apart from the
     * ledger so a season can be reset without forgetting who is who.
     */
    private static final class State {
        /**
         * Reset to the current time by newSeason(); board callers may pass it as the "since"
         * cut-off.
         */
        long seasonStart = System.currentTimeMillis();
        /** UUID -> the most recent Minecraft name seen for them. */
        Map<String, String> names = new HashMap<>();
        /** UUID -> PCA username, shown instead of the name in PCA mode. */
        Map<String, String> links = new HashMap<>();
        /** UUID -> keys that may only be claimed once this season. */
        Map<String, Set<String>> once = new HashMap<>();
        /** UUID -> pennies earned but not yet turned into whole points. */
        Map<String, Long> coinPence = new HashMap<>();
        /** UUIDs left off the board. */
        Set<String> hidden = new HashSet<>();
    }

    /**
     * Null while no world is open or after a failed load, so callers of get() must check.
     */
    private static Ledger instance;

    private final Path dir;
    private final List<Entry> entries = new ArrayList<>();
    private State state = new State();

    private Ledger(Path dir) {
        this.dir = dir;
    }

    @Nullable
    public static synchronized Ledger get() {
        return instance;
    }

    /** Opens the world's ledger; one that can't be read stays closed, so nothing is written over its files. */
    public static synchronized void open(MinecraftServer server) {
        Ledger l = new Ledger(server.m_129843_(LevelResource.f_78182_).resolve("pcaleaderboard"));
        // Only a ledger that loaded becomes the instance; after a failure get() stays null and
        // nothing is written into this folder.
        if (l.load()) {
            instance = l;
        }
    }

    /**
     * Entries are already on disk line by line, so only the bookkeeping needs a final save.
     */
    public static synchronized void close() {
        if (instance != null) {
            instance.saveState();
        }
        instance = null;
    }

    public Path dir() {
        return dir;
    }

    private synchronized boolean load() {
        try {
            Files.createDirectories(dir);

            Path stateFile = dir.resolve("state.json");
            if (Files.exists(stateFile)) {
                try (Reader r = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
                    State s = Settings.GSON.fromJson(r, State.class);
                    if (s != null) {
                        state = s;
                    }
                }
            }
            // Every method assumes these maps are non-null, so any that the state file left null
            // is replaced with an empty one.
            if (state.names == null) state.names = new HashMap<>();
            if (state.links == null) state.links = new HashMap<>();
            if (state.once == null) state.once = new HashMap<>();
            if (state.coinPence == null) state.coinPence = new HashMap<>();
            if (state.hidden == null) state.hidden = new HashSet<>();

            Path ledger = dir.resolve("ledger.jsonl");
            if (Files.exists(ledger)) {
                int bad = 0;
                // The whole season is read into memory; the file order becomes the entry order,
                // oldest first.
                for (String line : Files.readAllLines(ledger, StandardCharsets.UTF_8)) {
                    if (line.isBlank()) {
                        continue;
                    }
                    // Each line is parsed on its own, so bad JSON, a malformed UUID or a missing
                    // field costs only that line.
                    try {
                        Entry e = Entry.fromJson(JsonParser.parseString(line).getAsJsonObject());
                        if (e != null) {
                            entries.add(e);
                        }
                    } catch (Exception ex) {
                        // One damaged line must never stop the rest from loading.
                        bad++;
                    }
                }
                if (bad > 0) {
                    PcaLeaderboard.LOGGER.warn("[Leaderboard] Skipped {} unreadable lines in {}", bad, ledger);
                }
            }
            PcaLeaderboard.LOGGER.info("[Leaderboard] Loaded {} entries from {}", entries.size(), dir);
            return true;
        } catch (IOException e) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't load {}: {}", dir, e.toString());
            return false;
        }
    }

    synchronized void saveState() {
        try {
            Files.createDirectories(dir);
            // Written to a temp file and moved over, so state.json is never left half-written. On
            // failure only the log shows it, and the in-memory state is kept.
            Path tmp = dir.resolve("state.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                Settings.GSON.toJson(state, w);
            }
            Files.move(tmp, dir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't save state: {}", e.toString());
        }
    }

    /** Appends one line to disk; the line already exists in memory. */
    private void append(Entry e) {
        // Opened and closed for each entry. If the write fails the entry still lives in memory and
        // reaches disk at the next rewrite.
        try (BufferedWriter w = Files.newBufferedWriter(
                dir.resolve("ledger.jsonl"), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write(e.toJson().toString());
            w.newLine();
        } catch (IOException ex) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't save an entry: {}", ex.toString());
        }
    }

    /** Rewrites the current season so a removed line is gone for good. */
    private void rewrite() {
        try {
            // Same temp-then-move pattern as saveState, so a failed rewrite leaves the old ledger
            // file whole.
            Path tmp = dir.resolve("ledger.jsonl.tmp");
            try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                for (Entry e : entries) {
                    w.write(e.toJson().toString());
                    w.newLine();
                }
            }
            Files.move(tmp, dir.resolve("ledger.jsonl"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't rewrite the ledger: {}", ex.toString());
        }
    }

    // ----------------------------------------------------------------- names

    /** Remember the name a pupil is currently playing under. */
    public synchronized void seen(UUID player, String minecraftName) {
        // put returns the previous name, so the state is saved only for a new pupil or a changed
        // name.
        if (!minecraftName.equals(state.names.put(player.toString(), minecraftName))) {
            saveState();
        }
    }

    public synchronized String minecraftName(UUID player) {
        // With no known name, falls back to the first 8 characters of the UUID string, e.g.
        // "123e4567".
        return state.names.getOrDefault(player.toString(), player.toString().substring(0, 8));
    }

    /** The PCA username linked to this pupil, or {@code null} if none. */
    @Nullable
    public synchronized String link(UUID player) {
        return state.links.get(player.toString());
    }

    public synchronized void setLink(UUID player, @Nullable String pcaUsername) {
        // A null or blank username clears the link; any other is stored trimmed.
        if (pcaUsername == null || pcaUsername.isBlank()) {
            state.links.remove(player.toString());
        } else {
            state.links.put(player.toString(), pcaUsername.trim());
        }
        saveState();
    }

    public synchronized Map<UUID, String> links() {
        Map<UUID, String> out = new LinkedHashMap<>();
        state.links.forEach((k, v) -> out.put(UUID.fromString(k), v));
        return out;
    }

    /** What to show for a pupil: their linked PCA username in PCA mode, else their name. */
    public synchronized String displayName(UUID player) {
        // Links are only shown in PCA mode; otherwise the Minecraft name is used even when a link
        // exists.
        String linked = Settings.get().pcaMode() ? state.links.get(player.toString()) : null;
        return linked != null ? linked : minecraftName(player);
    }

    public synchronized boolean hidden(UUID player) {
        return state.hidden.contains(player.toString());
    }

    public synchronized void setHidden(UUID player, boolean hide) {
        // add and remove return true only when the set changed, so an unchanged flag causes no
        // save.
        if (hide ? state.hidden.add(player.toString()) : state.hidden.remove(player.toString())) {
            saveState();
        }
    }

    // ------------------------------------------------------------------ once

    /**
     * Claims a key for a pupil for the rest of the season. Returns true only
     * the first time.
     */
    synchronized boolean claimOnce(UUID player, String key) {
        // Set.add is false for a key already held, so a repeated claim returns false and does not
        // save.
        boolean fresh = state.once.computeIfAbsent(player.toString(), k -> new HashSet<>()).add(key);
        if (fresh) {
            saveState();
        }
        return fresh;
    }

    // ----------------------------------------------------------------- coins

    /**
     * Adds to a pupil's coin total and returns the whole points it turns into,
     * with the sub-point remainder carried over to the next batch.
     */
    synchronized int addCoins(UUID player, long pence, int pencePerPoint) {
        // Worked example: 30 pence carried plus 250 new, at 100 per point, gives 280, so 2 points
        // are returned and 80 are carried. pencePerPoint must not be zero.
        long total = state.coinPence.getOrDefault(player.toString(), 0L) + pence;
        // Capped at Integer.MAX_VALUE. The remainder line below keeps whatever the cap left
        // unconverted.
        int points = (int) Math.min(Integer.MAX_VALUE, total / pencePerPoint);
        state.coinPence.put(player.toString(), total - (long) points * pencePerPoint);
        saveState();
        return points;
    }

    // --------------------------------------------------------------- entries

    synchronized Entry add(UUID player, String name, Category category, int points, String reason) {
        Entry e = new Entry(UUID.randomUUID().toString(), System.currentTimeMillis(),
                player, name, category, points, reason);
        // Kept in memory before the disk append, so the board counts the mark even if the append
        // fails.
        entries.add(e);
        append(e);
        return e;
    }

    /** Removes the entry with this id and rewrites the file if one was found. */
    public synchronized boolean remove(String id) {
        boolean removed = entries.removeIf(e -> e.id().equals(id));
        if (removed) {
            rewrite();
        }
        return removed;
    }

    /**
     * Starts a new season: the current season is moved to {@code archive/},
     * the live file begins empty, and the once-only claims and coin remainders
     * are cleared. Nothing changes when the archiving fails.
     *
     * @return the name the old season was archived under, or {@code null} if it couldn't be archived
     */
    @Nullable
    public synchronized String newSeason() {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String name = "ledger-" + stamp + ".jsonl";
        try {
            Path archive = dir.resolve("archive");
            Files.createDirectories(archive);
            // Rewriting first makes the file exist and match memory, including any entries whose
            // append failed, before it is moved. If there is still no file, the move throws and
            // the season is left unchanged.
            rewrite();
            Files.move(dir.resolve("ledger.jsonl"), archive.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't archive the ledger: {}", e.toString());
            return null;
        }
        // Cleared only after the move succeeded. Names, links and hidden pupils carry over into
        // the new season.
        entries.clear();
        state.once.clear();
        state.coinPence.clear();
        state.seasonStart = System.currentTimeMillis();
        saveState();
        return name;
    }

    public synchronized long seasonStart() {
        return state.seasonStart;
    }

    // ------------------------------------------------------------- the board

    /**
     * The board: every visible pupil's marks added up for the requested
     * categories, highest first, with equal totals sharing a rank.
     *
     * @param categories categories to count, or {@code null} for all of them
     * @param since      count only marks earned at or after this time
     */
    public synchronized List<Row> board(@Nullable Collection<Category> categories, long since) {
        // Entries from before since, from uncounted categories, or from hidden pupils never reach
        // the totals.
        Map<UUID, EnumMap<Category, Integer>> totals = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e.time() < since) {
                continue;
            }
            if (categories != null && !categories.contains(e.category())) {
                continue;
            }
            if (state.hidden.contains(e.player().toString())) {
                continue;
            }
            totals.computeIfAbsent(e.player(), k -> new EnumMap<>(Category.class))
                    .merge(e.category(), e.points(), Integer::sum);
        }

        List<Row> rows = new ArrayList<>();
        for (Map.Entry<UUID, EnumMap<Category, Integer>> t : totals.entrySet()) {
            int sum = t.getValue().values().stream().mapToInt(Integer::intValue).sum();
            // Names come from displayName, so toggling PCA mode changes both the shown names and
            // the tie-break order.
            rows.add(new Row(0, t.getKey(), displayName(t.getKey()), sum, t.getValue()));
        }
        // Highest points first, with ties ordered by lower-cased name so the order is stable
        // between calls.
        rows.sort(Comparator.comparingInt(Row::points).reversed()
                .thenComparing(r -> r.name().toLowerCase()));

        List<Row> ranked = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Equal points take the previous row's rank, and the next different total skips ahead.
            // For example, 50, 50, 40 are ranked 1, 1, 3.
            int rank = i > 0 && rows.get(i - 1).points() == r.points()
                    ? ranked.get(i - 1).rank() : i + 1;
            ranked.add(new Row(rank, r.player(), r.name(), r.points(), r.byCategory()));
        }
        return ranked;
    }

    /** A pupil's marks since the given time, newest first. */
    public synchronized List<Entry> history(UUID player, long since) {
        List<Entry> out = new ArrayList<>();
        // Entries are kept in the order they were added, so walking backwards gives newest first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.player().equals(player) && e.time() >= since) {
                out.add(e);
            }
        }
        return out;
    }

    /** The most recent marks, newest first, across everyone. */
    public synchronized List<Entry> recent(int max) {
        List<Entry> out = new ArrayList<>();
        // A max of zero or less returns an empty list.
        for (int i = entries.size() - 1; i >= 0 && out.size() < max; i--) {
            out.add(entries.get(i));
        }
        return out;
    }

    /** Everything in the current season, oldest first. */
    public synchronized List<Entry> all() {
        // A copy, so callers can't change the ledger's own list.
        return new ArrayList<>(entries);
    }

    /** Every pupil the ledger has seen, with the name they last played under. */
    public synchronized Map<UUID, String> knownPlayers() {
        Map<UUID, String> out = new LinkedHashMap<>();
        // Taken from the names map, so hidden pupils and pupils with no marks this season are
        // included.
        state.names.forEach((k, v) -> out.put(UUID.fromString(k), v));
        return out;
    }
}

package uk.co.jalsatra.leaderboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The one settings file: {@code config/pcaleaderboard/settings.json}. A missing or odd field takes its
 * default rather than stopping the mod: the file is rewritten in full on every load that can read it, so
 * a setting added later shows up in it on the next startup.
 */
public final class Settings {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** mode: "local" keeps scores on this server; "pca" sends them to the PCA site. */
    public String mode = "local";

    /** When false, staff accounts are not scored. */
    public boolean countTeachers = false;

    public Web web = new Web();
    public Pca pca = new Pca();

    /** Per category switches, keyed by {@link Category#id()}. */
    public Map<String, Boolean> categories = new LinkedHashMap<>();

    /** The point values for everything that awards a flat amount. */
    public Points points = new Points();

    /** The leaderboard website. */
    public static final class Web {
        public boolean enabled = true;
        /** Serve the board even in pca mode. */
        public boolean enabledInPcaMode = false;
        /** A fixed port, or 0 to leave it unfixed. */
        public int port = 0;
        /** Where the board starts looking for a free port when {@link #port} is 0. */
        public int firstPort = 8125;
        /** Which interface to listen on: "0.0.0.0" for the whole network, "127.0.0.1" for this machine alone. */
        public String bind = "0.0.0.0";
        /** The teacher password. Generated if left blank. */
        public String teacherPassword = "";
        /** Whether the board's address is shown to staff. */
        public boolean showUrlToTeachers = true;
        public String title = "PCA Leaderboard";
        /** How many entries each board shows, between 1 and 500. */
        public int topCount = 25;
    }

    /** The PCA connection. */
    public static final class Pca {
        /** Set to the site's address by default, so a typical config only needs the API key in it. */
        public String baseUrl = "https://staff.school-site.example/api/v1/leaderboard";
        /** Keep this secret: it is what lets anything post to the boards. */
        public String apiKey = "";
        /** Prefix for the board keys sent to the site. */
        public String boardPrefix = "minecraft";
        /** The name the PCA site shows for this game world. */
        public String boardName = "Minecraft";
        /** Send a total board as well as the per category ones. */
        public boolean totalBoard = true;
        /** Send the per category boards. */
        public boolean categoryBoards = true;
        /** Whether students can link their accounts. */
        public boolean studentsCanLink = true;
        /** The server's name; empty by default. */
        public String serverName = "";
        /** How often the queued scores are sent, in seconds (at least 5). */
        public int sendEverySeconds = 30;
    }

    /** Every point value in one flat block, keyed by field name. */
    public static final class Points {
        public int gameFirst = 10;
        public int gameSecond = 7;
        public int gameThird = 5;
        public int gameTookPart = 2;
        public int questComplete = 10;
        public int badge = 5;
        public int quizCorrect = 3;
        public int puzzleDoor = 5;
        /** Pence earned for every point; at least 1. */
        public int coinPencePerPoint = 100;
    }

    /**
     * This starts filled with defaults so get() before load() still returns a usable config. It is
     * volatile so a reader sees the object load() has just swapped in.
     */
    private static volatile Settings current = new Settings().fillDefaults();

    public static Settings get() { return current; }

    /** The mod's config folder. */
    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("pcaleaderboard");
    }

    private static Path file() {
        return dir().resolve("settings.json");
    }

    /** Reads the settings file if there is one, writes it back in full unless it couldn't be read, and is
     *  left holding a good config. */
    public static synchronized void load() {
        Settings loaded = null;
        boolean unreadable = false;
        if (Files.exists(file())) {
            try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(r, Settings.class);
            } catch (Exception e) {
                unreadable = true;
                PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't read {}, using the defaults: {}",
                        file(), e.toString());
            }
        }
        // Gson returns null for an empty file or one holding just null, so both of those start
        // from a fresh Settings and are then rewritten.
        current = (loaded == null ? new Settings() : loaded).fillDefaults();
        // Written back whenever it was read: a field added in a later version shows up in the file, and
        // so does a value somebody mistyped being put right. A file that couldn't be read is kept to be mended.
        if (!unreadable) save();
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(dir());
            // The new text goes to a side file first, so the old settings.json is only replaced
            // once the whole of the new one has been written.
            Path tmp = file().resolveSibling("settings.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
            // REPLACE_EXISTING is needed because settings.json is normally already there.
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            PcaLeaderboard.LOGGER.error("[Leaderboard] Couldn't save {}: {}", file(), e.toString());
        }
    }

    /** Gson leaves absent fields null, so every null is replaced here, and out-of-range values are
     *  brought back into range. */
    private Settings fillDefaults() {
        // The check is case-sensitive, so "PCA" or " pca" falls back to "local" rather than
        // switching to pca mode.
        if (mode == null || !(mode.equals("local") || mode.equals("pca"))) mode = "local";
        if (web == null) web = new Web();
        if (pca == null) pca = new Pca();
        if (points == null) points = new Points();
        if (categories == null) categories = new LinkedHashMap<>();
        // Rebuilt with every known category in enum order, keeping the stored switches; a category
        // without one is switched on.
        var ordered = new LinkedHashMap<String, Boolean>();
        for (Category c : Category.values()) {
            Boolean on = categories.get(c.id());
            // A stored false is kept, and a missing switch counts as on. Ids that match no
            // Category are dropped from the file.
            ordered.put(c.id(), on == null || on);
        }
        categories = ordered;

        // Because load() saves afterwards, a generated password is written to the file and stays
        // the same next startup. When the file couldn't be read, a new one is made on every load.
        if (web.teacherPassword == null || web.teacherPassword.isBlank())
            web.teacherPassword = makePassword();
        if (web.title == null || web.title.isBlank()) web.title = "PCA Leaderboard";
        // For example, 0 becomes 1 and 900 becomes 500.
        web.topCount = Math.max(1, Math.min(500, web.topCount));
        // Anything outside 1 to 65535 resets to 8125.
        web.firstPort = web.firstPort > 0 && web.firstPort <= 65535 ? web.firstPort : 8125;

        pca.baseUrl = pca.baseUrl == null || pca.baseUrl.isBlank()
                ? new Pca().baseUrl : pca.baseUrl.trim().replaceAll("/+$", "");
        // The slug is applied to the default as well, so the prefix is always in the form
        // PcaSync.slug gives.
        pca.boardPrefix = PcaSync.slug(pca.boardPrefix == null || pca.boardPrefix.isBlank()
                ? "minecraft" : pca.boardPrefix);
        pca.boardName = pca.boardName == null || pca.boardName.isBlank()
                ? "Minecraft" : pca.boardName.trim();
        pca.apiKey = pca.apiKey == null ? "" : pca.apiKey.trim();
        pca.serverName = pca.serverName == null ? "" : pca.serverName.trim();
        // For example, 2 becomes 5. There is no upper limit.
        pca.sendEverySeconds = Math.max(5, pca.sendEverySeconds);

        points.coinPencePerPoint = Math.max(1, points.coinPencePerPoint);
        return this;
    }

    /** Eight characters from an alphabet without look-alike letters and digits. */
    private static String makePassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        var random = new SecureRandom();
        var sb = new StringBuilder();
        // There are 31 characters and eight draws, so about 8.5 × 10^14 possible passwords.
        for (int i = 0; i < 8; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        return sb.toString();
    }

    public boolean pcaMode() { return "pca".equals(mode); }

    /** Should a board website exist on this server at all. */
    public boolean webWanted() {
        // In pca mode both switches must be on. In local mode only enabled matters.
        return pcaMode() ? web.enabled && web.enabledInPcaMode : web.enabled;
    }

    public boolean enabled(Category category) {
        // After fillDefaults every known category has an entry, so the default only covers a map
        // changed afterwards.
        return categories.getOrDefault(category.id(), true);
    }

    /** Looks a point value up by its name, case ignored: -1 if there is no such value. */
    public int pointsFor(String key) {
        // key must not be null. The names match the fields with case ignored, so "GameFirst" and
        // "gamefirst" are the same.
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "gamefirst" -> points.gameFirst;
            case "gamesecond" -> points.gameSecond;
            case "gamethird" -> points.gameThird;
            case "gametookpart" -> points.gameTookPart;
            case "questcomplete" -> points.questComplete;
            case "badge" -> points.badge;
            case "quizcorrect" -> points.quizCorrect;
            case "puzzledoor" -> points.puzzleDoor;
            case "coinpenceperpoint" -> points.coinPencePerPoint;
            default -> -1;
        };
    }

    /** Sets a point value by name, clamped to 0..10000. Returns false when the name is unknown. */
    public boolean setPoints(String key, int value) {
        // For example, -5 becomes 0 and 20000 becomes 10000. For coinPencePerPoint a 0 is then
        // raised to 1, as fillDefaults requires.
        int v = Math.max(0, Math.min(10_000, value));
        switch (key.toLowerCase(Locale.ROOT)) {
            case "gamefirst" -> points.gameFirst = v;
            case "gamesecond" -> points.gameSecond = v;
            case "gamethird" -> points.gameThird = v;
            case "gametookpart" -> points.gameTookPart = v;
            case "questcomplete" -> points.questComplete = v;
            case "badge" -> points.badge = v;
            case "quizcorrect" -> points.quizCorrect = v;
            case "puzzledoor" -> points.puzzleDoor = v;
            case "coinpenceperpoint" -> points.coinPencePerPoint = Math.max(1, v);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The point names, spelt as the fields are. Kept by hand: a renamed field needs its entry here updated. */
    public static final String[] POINT_KEYS = {
            "gameFirst", "gameSecond", "gameThird", "gameTookPart", "questComplete",
            "badge", "quizCorrect", "puzzleDoor", "coinPencePerPoint"
    };
}

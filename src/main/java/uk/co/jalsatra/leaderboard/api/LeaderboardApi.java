package uk.co.jalsatra.leaderboard.api;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import uk.co.jalsatra.leaderboard.Category;
import uk.co.jalsatra.leaderboard.PcaLeaderboard;
import uk.co.jalsatra.leaderboard.PcaSync;
import uk.co.jalsatra.leaderboard.Scorer;
import uk.co.jalsatra.leaderboard.Settings;

/**
 * The entry point for other mods: a few static calls, nothing to wire up.
 *
 * <p>In code that may also run without this mod installed, every call has to sit behind a check,
 * because referencing {@link LeaderboardApi} means the class has to be loaded:
 *
 * <pre>{@code
 * if (ModList.get().isLoaded("pcaleaderboard")) {
 *     LeaderboardApi.gamePlace(player, "Trivia", 1);
 * }
 * }</pre>
 *
 * <p>Call it from the server side.</p>
 */
public final class LeaderboardApi {

    /** The mod id to check for before calling in. */
    public static final String MODID = "pcaleaderboard";

    private LeaderboardApi() {}

    // ---- Objectives -----------------------------------------------------------------------------

    /** A place in a named game. The amount by place is config ({@code gameFirst}, {@code gameSecond},
     *  {@code gameThird}, {@code gameTookPart}). Places below 1 are ignored. */
    public static void gamePlace(ServerPlayer player, String game, int place) {
        // Place 0 and negative places give nothing. Every place from 4 up earns gameTookPart.
        if (place < 1) return;
        var p = Settings.get().points;
        int points = switch (place) {
            case 1 -> p.gameFirst;
            case 2 -> p.gameSecond;
            case 3 -> p.gameThird;
            // "Took part" covers every place below third.
            default -> p.gameTookPart;
        };
        // The once key is null, so each call awards again, including the same place in the same
        // game reported twice.
        Scorer.give(player, Category.GAMES, points, ordinal(place) + " place in " + game, null);
    }

    /** A finished quest, keyed by its id. */
    public static void questComplete(ServerPlayer player, String questId, String title) {
        Scorer.give(player, Category.QUESTS, Settings.get().points.questComplete,
                "Finished the quest " + title, questId);
    }

    /** A badge, keyed by its name trimmed and lower-cased. */
    public static void badgeEarned(ServerPlayer player, String badge) {
        Scorer.give(player, Category.BADGES, Settings.get().points.badge,
                "Earned the " + badge + " badge", badge.trim().toLowerCase(Locale.ROOT));
    }

    /** A correct answer, keyed by {@code key}; {@code what} describes it, if given. */
    public static void quizCorrect(ServerPlayer player, String key, @Nullable String what) {
        Scorer.give(player, Category.QUIZ, Settings.get().points.quizCorrect,
                what != null && !what.isBlank() ? "Answered " + what : "Answered a question",
                key);
    }

    /** An opened puzzle door, keyed by {@code doorKey}. */
    public static void puzzleDoor(ServerPlayer player, String doorKey, String room) {
        Scorer.give(player, Category.PUZZLES, Settings.get().points.puzzleDoor, "Opened a door in " + room, doorKey);
    }

    // ---- Time - the information, without the points ----------------------------------------------

    /** A time on a named course, in seconds. Queued for the site, never points; ignored unless
     *  positive, the games category is on and the player counts. */
    public static void courseTime(ServerPlayer player, String course, double seconds) {
        // The seconds > 0.0 test also rejects NaN, because every comparison with NaN is false.
        if (seconds > 0.0 && Settings.get().enabled(Category.GAMES) && Scorer.counts(player)) {
            PcaSync.queueTime(
                    player.m_20148_(), player.m_36316_().getName(), course, seconds);
            PcaLeaderboard.LOGGER.info(
                    "[Leaderboard] {} ran {} in {}s", player.m_36316_().getName(), course, seconds);
        }
    }

    // ---- Coins ------------------------------------------------------------------------------------

    /** Coins earned, in pence. */
    public static void coinsEarned(ServerPlayer player, long pence) {
        Scorer.coins(player, pence);
    }

    // ---- Any source at all ------------------------------------------------------------------------

    /** Points from a source with no named method above. {@code category} is a category id;
     *  {@code onceKey} null earns each time, otherwise the key identifies the award.
     *
     *  @return whether anything was given: false when the category is unknown.  */
    public static boolean award(ServerPlayer player, String category, int points, String reason,
                                @Nullable String onceKey) {
        Category c = Category.byId(category);
        // Scorer.give is only called for a known category. An unknown one returns false without
        // awarding.
        return c != null && Scorer.give(player, c, points, reason, onceKey);
    }

    private static String ordinal(int n) {
        // 11th to 13th, not 11st, 12nd and 13rd.
        String suffix = (n % 100 >= 11 && n % 100 <= 13) ? "th"
                : switch (n % 10) {
                    case 1 -> "st";
                    case 2 -> "nd";
                    case 3 -> "rd";
                    default -> "th";
                };
        return n + suffix;
    }
}

/*
 * Checks the in-game /leaderboard commands (and their /lb alias) by typing lines into the server
 * and searching what was printed. Setup makes miss an operator from the console, brings alice and
 * bob online, gives alice a 5-point bonus and has bob win a game through LeaderboardApi for 10
 * points. A line that starts with a name runs as that player; one without a name runs from the
 * console. Each test reads the board again after acting, so effects are checked where players see
 * them.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.jalsatra.leaderboard.api.LeaderboardApi;

/** The in-game commands, typed into the runner's server: alice has a 5-point bonus, bob won a game. */
class CommandsTest extends ServerTest {

    @BeforeEach
    void up() throws Exception {
        start(null);
        // "op miss" makes miss an operator, so the teacher commands are open to her below.
        type("op miss", "alice /leaderboard me", "bob /leaderboard me", "/leaderboard bonus alice 5 Helped");
        as("bob", p -> LeaderboardApi.gamePlace(p, "Trivia", 1));
    }

    /**
     * A substring check, so it matches only parts of the output; on failure the message shows the
     * whole output.
     */
    private static void has(String said, String... parts) {
        for (String part : parts) assertTrue(said.contains(part), "No \"" + part + "\" in:\n" + said);
    }

    @Test
    void boardByCategoryAndPeriod() {
        // The board is sorted by total, highest first, and ends with a link to the page on
        // loopback.
        has(type("alice /leaderboard"), "[alice] — Leaderboard —\n1. bob  10\n2. alice  5\nFull board: http://127.0.0.1:");
        has(type("alice /lb top games week"), "[alice] — Games leaderboard (this week) —\n1. bob  10\nFull board");
        has(type("alice /lb top bonus today"), "— Bonus leaderboard (today) —\n1. alice  5\n");
        // A category that nobody has scored in yet shows "No points yet." rather than an empty
        // list.
        has(type("alice /lb top puzzles"), "— Puzzles leaderboard —\nNo points yet.");
        // An unknown category fails and lists the valid ones.
        has(type("alice /lb top nope"), "[alice] Failed: No such category. Try games, quests");
    }

    @Test
    void meAndWeb() throws Exception {
        has(type("alice /lb me"), "[alice] You're on the leaderboard as alice\n5 points, rank 2 of 2\n  Bonus: 5");
        // As an operator, miss counts as a teacher, and teachers earn no points by default.
        has(type("miss /leaderboard me"), "No points yet.", "Teachers don't earn points");
        has(type("alice /leaderboard web"), "[alice] Leaderboard page: http://127.0.0.1:");
        Path settings = dir.resolve("config/pcaleaderboard/settings.json");
        // Setting "enabled" to false in the file only takes effect after /leaderboard reload.
        Files.writeString(settings, Files.readString(settings).replace("\"enabled\": true", "\"enabled\": false"));
        has(type("/leaderboard reload", "alice /leaderboard web"), "[alice] The leaderboard page is switched off.");
    }

    @Test
    void bonusAndDeduction() {
        // @a reaches every online player, miss included, so 3 get the deduction; a negative amount
        // is shown as "-2 points", followed by the reason.
        has(type("miss /leaderboard bonus @a -2 Too loud"),
                "[alice] -2 points on the leaderboard (Bonus: Too loud)", "[bob] -2 points", "[miss] Gave -2 points to 3 players.");
        // Without a reason the bonus is labelled "Teacher's bonus", and 1 is written as "point".
        has(type("/leaderboard bonus alice 1"), "[alice] +1 point on the leaderboard (Bonus: Teacher's bonus)");
        // bob 10-2=8 and alice 5-2+1=4 after the two bonuses above.
        has(type("alice /lb"), "1. bob  8\n2. alice  4");
        has(type("/leaderboard bonus nobody 1"), "Failed: No player was found");
        // Amounts over 10000 are refused by the argument parser before the command runs.
        has(type("/leaderboard bonus alice 10001"), "Failed: Integer must not be more than 10000, found 10001");
    }

    @Test
    void categoriesPointsAndTeachers() {
        has(type("/leaderboard category"), "Quiz [on] Questions answered right");
        // Several lines in one type() call return their output together, so both replies are
        // searched.
        has(type("/leaderboard category quiz off", "/leaderboard category"), "Quiz points are now off.", "Quiz [off]");
        has(type("/leaderboard points"), "  badge: 5");
        has(type("/leaderboard points badge 9", "/leaderboard points"), "badge is now 9.", "  badge: 9");
        has(type("/leaderboard points nope 3"), "Failed: No such points setting.");

        // Typing as miss brings her online, which as() needs.
        type("miss /lb");
        as("miss", p -> LeaderboardApi.badgeEarned(p, "Tidy"));
        // Teachers are ignored by default, so no "+" line is printed for miss.
        assertFalse(String.join("\n", out).contains("[miss] +"));
        has(type("/leaderboard teachers count"), "Teachers now earn points too.");
        as("miss", p -> LeaderboardApi.badgeEarned(p, "Tidy"));
        // The badge scores 9 here because it was set to 9 earlier in this test.
        has(String.join("\n", out), "[miss] +9 points on the leaderboard (Badges: Earned the Tidy badge)");
        has(type("/leaderboard teachers ignore"), "Teachers no longer earn points.");
    }

    @Test
    void linkHideAndShow() {
        // link ties a Minecraft name to a PCA username, and listing shows it as "alice → alice.p".
        has(type("/leaderboard link alice alice.p", "/leaderboard link"), "alice now counts as PCA user alice.p.", "alice → alice.p");
        has(type("/leaderboard unlink alice", "/leaderboard link"), "alice is no longer linked.", "None.");
        // Only players the leaderboard has already seen can be linked.
        has(type("/leaderboard link nobody x"), "Failed: The leaderboard doesn't know that player yet");
        // A hidden player leaves the board, so alice moves up to 1st.
        has(type("/leaderboard hide bob", "alice /lb"), "bob is hidden from the leaderboard.", "—\n1. alice  5\nFull");
        has(type("/leaderboard show bob", "alice /lb"), "bob is back on the leaderboard.", "1. bob  10");
    }

    @Test
    void modeStatusPasswordAndReload() throws Exception {
        has(type("/leaderboard mode pca"), "Leaderboard mode: pca.", "Put the portal's system key (pcasys_...) in pca.apiKey");
        // In pca mode the status reports the page as not running and the portal key as not set.
        has(type("/leaderboard status"), "Leaderboard mode: pca\nWeb page: not running\nPCA portal: https://staff.school-site.example/api/v1/leaderboard, key not set");
        has(type("/leaderboard mode local", "/leaderboard mode"), "Leaderboard mode: local\nWeb page: http://127.0.0.1:");
        has(type("/leaderboard password"), "Teacher password for the leaderboard page: " + Settings.get().web.teacherPassword);
        Path settings = dir.resolve("config/pcaleaderboard/settings.json");
        Files.writeString(settings, Files.readString(settings).replace("\"badge\": 5", "\"badge\": 7"));
        has(type("/leaderboard reload", "/leaderboard points"), "Leaderboard settings reloaded. Page: http://127.0.0.1:", "  badge: 7");
    }

    @Test
    void newSeasonOnlyWhenConfirmed() throws Exception {
        // Without "confirm" nothing is reset; bob still leads.
        has(type("/leaderboard newseason", "alice /lb"), "Type /leaderboard newseason confirm to do it.", "1. bob  10");
        Path archive = dir.resolve("world/pcaleaderboard/archive");
        // A plain file at the archive folder's path makes archiving fail, and the season is then
        // kept.
        Files.writeString(archive, "");
        has(type("/leaderboard newseason confirm", "alice /lb"), "Failed: Couldn't archive the old season", "1. bob  10");
        Files.delete(archive);
        String said = type("/leaderboard newseason confirm", "alice /lb");
        has(said, "New season started. Old points saved as ledger-", "No points yet.");
        // Takes the "ledger-….jsonl" name out of the reply, with 6 covering the length of
        // ".jsonl".
        String file = said.substring(said.indexOf("ledger-"), said.indexOf(".jsonl") + 6);
        // The archived season keeps the old entries, such as alice's "Helped" bonus.
        assertTrue(Files.readString(dir.resolve("world/pcaleaderboard/archive/" + file)).contains("Helped"));
    }

    @Test
    void nonOperatorRefusedTeacherCommands() {
        // Nodes whose requirement fails are skipped by the dispatcher, so a non-operator gets
        // "unknown command" rather than a refusal.
        has(type("bob /leaderboard bonus bob 50"), "[bob] Failed: Unknown or incomplete command");
        has(type("bob /lb newseason confirm"), "[bob] Failed: Unknown or incomplete command");
        // Non-operators can still read the board.
        has(type("bob /lb"), "1. bob  10\n2. alice  5");
    }
}

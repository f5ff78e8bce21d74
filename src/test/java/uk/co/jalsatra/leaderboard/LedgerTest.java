/*
 * Checks how ledger entries become the board: ranking, today and week cut-offs, persistence across
 * a restart, and how bad input files are handled. Some tests write ledger.jsonl themselves before
 * start() and then read the board with /lb; others build the state with commands and API calls.
 * line() builds one ledger record, and the players it names appear on the board as "00000000", as
 * the assertions expect.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import org.junit.jupiter.api.Test;

import uk.co.jalsatra.leaderboard.api.LeaderboardApi;

/** The ledger's rules, seen through the board the commands show. */
class LedgerTest extends ServerTest {

    private Path ledger() {
        return dir.resolve("world/pcaleaderboard/ledger.jsonl");
    }

    private static String line(String player, long time, String category, int points) {
        // The id joins player and time, so each line gets its own id; the player's UUID ends in
        // the given digit.
        return "{\"id\":\"" + player + time + "\",\"time\":" + time + ",\"player\":\"00000000-0000-0000-0000-00000000000" + player
                + "\",\"name\":\"p" + player + "\",\"category\":\"" + category + "\",\"points\":" + points + ",\"reason\":\"r\"}\n";
    }

    @Test
    void equalTotalsShareARank() throws Exception {
        start(null);
        type("alice /lb", "bob /lb", "carl /lb", "/leaderboard bonus alice 5", "/leaderboard bonus bob 5", "/leaderboard bonus carl 3");
        // Equal totals share a rank and the next rank skips over them: 5, 5 and 3 give 1, 1 and 3.
        assertTrue(type("carl /lb").contains("1. alice  5\n1. bob  5\n3. carl  3"), String.join("\n", out));
    }

    @Test
    void todayAndWeekCutOffs() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        // Start of today and start of the week (Monday) at midnight in the system zone, as epoch
        // milliseconds.
        long todayStart = today.atStartOfDay(zone).toInstant().toEpochMilli();
        long weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant().toEpochMilli();
        Files.createDirectories(ledger().getParent());
        // Entries 1 ms before the week starts, at the week's start and at today's start. If today
        // is Monday, the last two share a time, and the assertions still hold.
        Files.writeString(ledger(), line("1", weekStart - 1, "games", 1) + line("2", weekStart, "games", 2) + line("3", todayStart, "games", 3));
        start(null);
        String all = type("/lb top all");
        assertTrue(all.contains("1. 00000000  3\n2. 00000000  2\n3. 00000000  1"), all);
        String week = type("/lb top games week");
        assertTrue(week.contains("(this week) —\n1. 00000000  3\n2. 00000000  2\n"), week);
        // The entry 1 ms before Monday belongs to the season but not to this week.
        assertFalse(week.contains("  1\n"), week);
        String day = type("/lb top all today");
        assertTrue(day.contains("(today) —\n1. 00000000  3\n") && !day.contains("  1\n"), day);
    }

    @Test
    void keptAcrossARestart() throws Exception {
        start(null);
        // Bonus, hide and link are set before the restart so the test can check that each of them
        // survives.
        type("alice /lb", "bob /lb", "/leaderboard bonus alice 5", "/leaderboard hide bob", "/leaderboard link alice alice.p");
        as("alice", p -> {
            // 150 coins give 1 point and leave 50; after the restart, 50 more reach 100 for a
            // second point, so the remainder was kept.
            LeaderboardApi.coinsEarned(p, 150);
            LeaderboardApi.badgeEarned(p, "Tidy");
        });
        restart();
        type("alice /lb", "bob /lb");
        as("alice", p -> {
            LeaderboardApi.coinsEarned(p, 50);
            // The same badge after the restart adds nothing, so alice's total is 5+1+5+1 = 12.
            LeaderboardApi.badgeEarned(p, "Tidy");
        });
        String said = type("alice /lb", "/leaderboard link");
        assertTrue(said.contains("— Leaderboard —\n1. alice  12\n") && !said.contains("bob  "), said);
        assertTrue(said.contains("alice → alice.p"), said);
    }

    @Test
    void damagedLinesSkipped() throws Exception {
        Files.createDirectories(ledger().getParent());
        // The board keeps only the two good lines: the broken JSON, the unknown "homework"
        // category and the record missing its fields are all skipped.
        Files.writeString(ledger(), line("1", 1000, "games", 4) + "{\"id\": broken\n" + line("2", 1000, "homework", 9)
                + "{\"id\":\"x\"}\n" + line("3", 2000, "quiz", 2));
        start(null);
        String said = type("/lb");
        assertTrue(said.contains("1. 00000000  4\n2. 00000000  2") && !said.contains("9"), said);
    }

    @Test
    void unreadableFileLeavesTheBoardClosedAndTheFileAsItIs() throws Exception {
        Files.createDirectories(ledger().getParent());
        // The name holds a non-ASCII letter, and the file is written in ISO-8859-1, so it is not
        // valid UTF-8 and cannot be read.
        byte[] latin1 = (line("1", 1000, "games", 4) + line("2", 1000, "games", 2).replace("p2", "Zo\u00eb"))
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(ledger(), latin1);
        start(null);
        String said = type("/lb", "/leaderboard newseason confirm");
        // While the ledger is not loaded, the board and a new season are both refused.
        assertTrue(said.contains("Failed: The leaderboard isn't loaded yet.") && !said.contains("New season"), said);
        // The unreadable file is left exactly as it was, byte for byte.
        assertArrayEquals(latin1, Files.readAllBytes(ledger()));
    }
}

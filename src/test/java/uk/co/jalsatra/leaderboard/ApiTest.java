/*
 * Drives LeaderboardApi as another mod would, through ServerTest.as on the server thread, and
 * checks the chat lines sam is sent. Each test starts a fresh server in setup, brings sam online
 * with a command, then clears the captured output so that only award messages remain. The
 * assertions compare the joined output exactly, so wording, order and the singular "point" all
 * matter.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.jalsatra.leaderboard.api.LeaderboardApi;

/** What other mods call, as they would on the server thread, for sam who is online. */
class ApiTest extends ServerTest {

    @BeforeEach
    void up() throws Exception {
        start(null);
        // Typing as sam brings him online, which as() requires because it looks the player up by
        // name; his reply is cleared on the next line.
        type("sam /leaderboard me");
        out.clear();
    }

    /** What sam was told, one line a message. */
    private String told() {
        // With nothing printed this returns "", which the repeat run in onceKeysScoreOncePerSeason
        // relies on.
        return String.join("\n", out);
    }

    @Test
    void gamePlaceScoresByPlace() {
        as("sam", p -> {
            // The test expects 10, 7, 5 and 2 points for places 1 to 4, 2 points again for place
            // 11, and no line at all for place 0.
            for (int place : new int[] {1, 2, 3, 4, 11, 0}) LeaderboardApi.gamePlace(p, "Trivia", place);
        });
        assertEquals("""
                [sam] +10 points on the leaderboard (Games: 1st place in Trivia)
                [sam] +7 points on the leaderboard (Games: 2nd place in Trivia)
                [sam] +5 points on the leaderboard (Games: 3rd place in Trivia)
                [sam] +2 points on the leaderboard (Games: 4th place in Trivia)
                [sam] +2 points on the leaderboard (Games: 11th place in Trivia)""", told());
    }

    @Test
    void onceKeysScoreOncePerSeason() {
        Runnable all = () -> as("sam", p -> {
            LeaderboardApi.questComplete(p, "sheep", "The lost sheep");
            // " Tidy " and "tidy" count as one badge: only this call scores, and its message keeps
            // the spaces as given.
            LeaderboardApi.badgeEarned(p, " Tidy ");
            LeaderboardApi.badgeEarned(p, "tidy");
            LeaderboardApi.quizCorrect(p, "q1", "what 2+2 is");
            // With null text the message falls back to "Answered a question".
            LeaderboardApi.quizCorrect(p, "q2", null);
            LeaderboardApi.puzzleDoor(p, "door-1", "the library");
        });
        all.run();
        String first = """
                [sam] +10 points on the leaderboard (Quests: Finished the quest The lost sheep)
                [sam] +5 points on the leaderboard (Badges: Earned the  Tidy  badge)
                [sam] +3 points on the leaderboard (Quiz: Answered what 2+2 is)
                [sam] +3 points on the leaderboard (Quiz: Answered a question)
                [sam] +5 points on the leaderboard (Puzzles: Opened a door in the library)""";
        assertEquals(first, told());
        out.clear();
        all.run();
        // A second run in the same season prints nothing, because every key has already scored
        // once.
        assertEquals("", told());
        // An unprefixed line runs from the console, and a confirmed new season lets each key score
        // again.
        type("/leaderboard newseason confirm");
        out.clear();
        all.run();
        assertEquals(first, told());
    }

    @Test
    void coinsTurnIntoPointsKeepingTheRemainder() {
        as("sam", p -> {
            // The test expects 100 coins per point with the remainder kept: 250 gives 2 points and
            // leaves 50; 50+40=90 gives none; 90+20=110 gives 1 point and leaves 10.
            LeaderboardApi.coinsEarned(p, 250);
            LeaderboardApi.coinsEarned(p, 40);
            LeaderboardApi.coinsEarned(p, 20);
        });
        assertEquals("""
                [sam] +2 points on the leaderboard (Coins: Earning money)
                [sam] +1 point on the leaderboard (Coins: Earning money)""", told());
    }

    @Test
    void awardRefusesUnknownAndSwitchedOffCategories() {
        AtomicBoolean given = new AtomicBoolean();
        // "homework" is not a category, so award returns false and gives nothing.
        as("sam", p -> given.set(LeaderboardApi.award(p, "homework", 4, "Homework", null)));
        assertFalse(given.get());
        // Category names match without regard to case: "Quiz" is accepted here and "quiz" below.
        as("sam", p -> given.set(LeaderboardApi.award(p, "Quiz", 4, "Extra question", null)));
        assertTrue(given.get());
        type("/leaderboard category quiz off");
        as("sam", p -> given.set(LeaderboardApi.award(p, "quiz", 4, "Extra question", null)));
        assertFalse(given.get());
        // With Quiz switched off, quizCorrect adds nothing either, so the 4 points given before
        // remain the whole total.
        as("sam", p -> LeaderboardApi.quizCorrect(p, "q9", null));
        assertTrue(type("sam /leaderboard me").contains("4 points, rank 1 of 1\n  Quiz: 4"), told());
    }
}

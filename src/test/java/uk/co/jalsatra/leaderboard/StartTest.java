/*
 * Checks that an operator's bonus reaches the player's chat and puts her at the top of the board
 * another player sees.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void bonusShowsOnTheBoard() throws Exception {
        start(null);
        // miss is made an operator from the console before she gives the bonus, and alice must be
        // online to receive it.
        String said = type("op miss", "alice /leaderboard me", "miss /leaderboard bonus alice 5 Helped tidy up", "bob /lb");
        assertTrue(said.contains("[alice] +5 points on the leaderboard (Bonus: Helped tidy up)"), said);
        assertTrue(said.contains("[bob] — Leaderboard —\n1. alice  5"), said);
    }
}

/*
 * Runs the mod in pca mode against PcaPortal, a local HTTP server that serves the roster in
 * stubs/portal/roster.json and logs each total it receives. The portal's log lines go into
 * portalOut, and tests wait on them with await because sending happens off the test thread. Other
 * tests point the mod at an HttpServer of their own to check refused keys, refused scores and rate
 * limits. The portal is stopped after each test, and ServerTest stops the Minecraft server.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import portal.PcaPortal;
import uk.co.jalsatra.leaderboard.api.LeaderboardApi;

/** PCA mode, against the stand-in portal (roster: alice.p, bob.k, sam) on loopback. */
class PcaTest extends ServerTest {
    /**
     * Resolved from the working directory, not from the temporary folder.
     */
    private static final Path ROSTER = Path.of("stubs/portal/roster.json");
    /**
     * A concurrent list, because the portal's threads add lines while the test reads them.
     */
    private final List<String> portalOut = new CopyOnWriteArrayList<>();
    private PcaPortal portal;

    private void startPca(int port, String key) throws Exception {
        // Writes pca mode settings with the portal's base URL on loopback and the given key.
        start("{\"mode\": \"pca\", \"pca\": {\"baseUrl\": \"http://127.0.0.1:" + port + "/api\", \"apiKey\": \"" + key + "\"}}");
    }

    private void startWithPortal() throws Exception {
        // Port 0 lets the system choose a free port; the key matches, so the portal accepts
        // requests.
        portal = new PcaPortal(0, "pcasys_test", ROSTER, portalOut::add);
        startPca(portal.port(), "pcasys_test");
    }

    @AfterEach
    void stopPortal() {
        if (portal != null) portal.stop();
    }

    @Test
    void awardSentAsTotalAndCategoryScore() throws Exception {
        startWithPortal();
        type("sam /leaderboard me", "/leaderboard bonus sam 4 Helped");
        as("sam", p -> LeaderboardApi.gamePlace(p, "Trivia", 1));
        type("/leaderboard send");
        await(portalOut, "New total: minecraft-games sam 10");
        await(portalOut, "New total: minecraft-bonus sam 4");
        // Each category total goes out as minecraft-<category>, plus an overall "minecraft" total:
        // 10 games + 4 bonus = 14.
        await(portalOut, "New total: minecraft sam 14");
    }

    @Test
    void courseTimeSentAsBestLowestParkourScore() throws Exception {
        startWithPortal();
        type("sam /leaderboard me");
        as("sam", p -> {
            LeaderboardApi.courseTime(p, "Castle Run", 42.5);
            LeaderboardApi.courseTime(p, "Castle Run", 40.25);
            LeaderboardApi.courseTime(p, "Castle Run", 45);
        });
        type("/leaderboard send");
        // The lowest of 42.5, 40.25 and 45 is sent, under a score name built from the course title
        // in lower case with hyphens.
        await(portalOut, "New total: minecraft-parkour-castle-run sam 40.25");
    }

    @Test
    void unlinkedPlayersHeldUntilIamOrLink() throws Exception {
        startWithPortal();
        type("alice /leaderboard me", "bob /leaderboard me", "/leaderboard bonus alice 2", "/leaderboard bonus bob 1",
                "/leaderboard send");
        // Gives the sender time to try, since alice and bob have no portal link yet and their
        // totals are held.
        Thread.sleep(1000);
        assertTrue(type("/leaderboard status").contains("Waiting to send: 2 (2 for unlinked players)"), String.join("\n", out));

        // carl claims a username the portal does not know, and is told so.
        type("carl /leaderboard iam nobody");
        await("[carl] The PCA portal has no student called nobody.");
        type("alice /leaderboard iam alice.p");
        await("[alice] Linked! Your points now go to Alice Palmer (alice.p)");
        // Linking with iam releases alice's held total to the portal.
        await(portalOut, "New total: minecraft alice.p 2");

        type("/leaderboard link bob bob.k");
        await("That's Bob King on the portal.");
        // A teacher's link does the same for bob.
        await(portalOut, "New total: minecraft bob.k 1");
    }

    @Test
    void testReportsTheKeyAndStudents() throws Exception {
        startWithPortal();
        type("/leaderboard test");
        // The test command reports the key's name, its scopes and the number of students on the
        // roster.
        await("The key works: \"Minecraft server (stand-in portal)\", scopes [\"leaderboard:write\",\"students:read\"]. The portal has 3 students.");
    }

    @Test
    void wrongKeyPausesWithItsMessage() throws Exception {
        startWithPortal();
        type("/leaderboard test");
        await("The key works");
        Path settings = dir.resolve("config/pcaleaderboard/settings.json");
        // Replacing the key in the file and reloading makes the portal reject the mod's requests.
        Files.writeString(settings, Files.readString(settings).replace("pcasys_test", "pcasys_revoked"));
        type("/leaderboard reload", "sam /leaderboard me", "/leaderboard bonus sam 1", "/leaderboard send");
        // Polls the status for up to about 5 seconds until the pause shows.
        for (int i = 0; i < 50 && !type("/leaderboard status").contains("refused the key"); i++) Thread.sleep(100);
        assertTrue(String.join("\n", out).contains("The portal refused the key (HTTP 401: Invalid API key)"), String.join("\n", out));
    }

    @Test
    void refusedScoreSetAsideWhileTheRestGo() throws Exception {
        startWithPortal();
        type("/leaderboard test", "alice /leaderboard me", "sam /leaderboard me");
        await("The key works");
        // sam leaves the school: the portal no longer knows him, the mod's roster still does.
        portal.stop();
        Path roster = dir.resolve("roster.json");
        // Removes the roster entry with id 3 (sam): (?s) lets . match line breaks, and the lazy
        // match stops at the first closing brace.
        Files.writeString(roster, Files.readString(ROSTER).replaceAll("(?s),\\s*\\{\"id\": 3.*?}", ""));
        // A new portal on the same port, so the mod's base URL still reaches it.
        portal = new PcaPortal(portal.port(), "pcasys_test", roster, portalOut::add);
        type("/leaderboard link alice alice.p", "/leaderboard bonus sam 4", "/leaderboard bonus alice 1", "/leaderboard send");
        await(portalOut, "New total: minecraft alice.p 1");
        String refused = Files.readString(dir.resolve("world/pcaleaderboard/refused.jsonl"));
        // sam's refused score goes to refused.jsonl with his name and the portal's message, while
        // alice's total is still sent.
        assertTrue(refused.contains("\"minecraftName\":\"sam\"") && refused.contains("Score 1: no student with id 3"), refused);
    }

    @Test
    void tooManyRequestsPauses() throws Exception {
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The student list returns the roster with 200, and every other path returns 429 with
        // Retry-After: 120.
        busy.createContext("/", ex -> {
            boolean students = ex.getRequestURI().getPath().endsWith("/students");
            byte[] body = (students ? Files.readString(ROSTER) : "{\"message\":\"Slow down\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Retry-After", "120");
            ex.sendResponseHeaders(students ? 200 : 429, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        busy.start();
        try {
            startPca(busy.getAddress().getPort(), "pcasys_test");
            type("sam /leaderboard me", "/leaderboard bonus sam 1", "/leaderboard send");
            // Polls for up to about 5 seconds until the status shows the pause.
            for (int i = 0; i < 50 && !type("/leaderboard status").contains("slow down"); i++) Thread.sleep(100);
            // The wait is taken from the Retry-After header: 120 seconds.
            assertTrue(String.join("\n", out).contains("The portal asked us to slow down; trying again in 120s"), String.join("\n", out));
        } finally {
            busy.stop(0);
        }
    }
}

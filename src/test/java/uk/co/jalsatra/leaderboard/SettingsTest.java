package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** settings.json as the server finds it at start, and as it is written back. */
class SettingsTest extends ServerTest {

    private JsonObject written() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/pcaleaderboard/settings.json"))).getAsJsonObject();
    }

    @Test
    void damagedOrPartialFileFilledWithDefaults() throws Exception {
        // The closing brace is missing. A damaged file gives all defaults (badge 5, mode local)
        // and is left exactly as it was.
        String damaged = "{\"mode\": \"pca\", \"points\": {\"badge\": 8}, \"categories\": {\"quiz\": false}, \"web\": {\"bind\": \"127.0.0.1\"}";
        start(damaged);
        String said = type("/leaderboard points", "/leaderboard mode");
        assertTrue(said.contains("  badge: 5\n") && said.contains("Leaderboard mode: local"), said);
        assertEquals(damaged, Files.readString(dir.resolve("config/pcaleaderboard/settings.json")));
        server.stop();

        // A valid partial file keeps its values. The missing ones are filled in and written back,
        // including a fresh 8-character teacher password.
        start("{\"points\": {\"badge\": 8}, \"categories\": {\"quiz\": false}, \"web\": {\"bind\": \"127.0.0.1\"}}");
        JsonObject s = written();
        assertEquals(8, s.getAsJsonObject("web").get("teacherPassword").getAsString().length());
        assertEquals(8, s.getAsJsonObject("points").get("badge").getAsInt());
        assertEquals(10, s.getAsJsonObject("points").get("gameFirst").getAsInt());
        assertEquals("{\"games\":true,\"quests\":true,\"badges\":true,\"quiz\":false,\"puzzles\":true,\"coins\":true,\"bonus\":true}",
                s.getAsJsonObject("categories").toString());
        assertEquals("https://staff.school-site.example/api/v1/leaderboard", s.getAsJsonObject("pca").get("baseUrl").getAsString());
        assertTrue(type("/leaderboard category").contains("Quiz [off]"));
    }

    @Test
    void outOfRangeValuesBroughtIntoRange() throws Exception {
        // An unknown mode becomes local. topCount is capped at 500, a port above 65535 becomes
        // 8125, and sendEverySeconds is raised to 5.
        start("{\"mode\": \"online\", \"web\": {\"bind\": \"127.0.0.1\", \"topCount\": 9999, \"firstPort\": 70000},"
                + " \"pca\": {\"sendEverySeconds\": 1, \"boardPrefix\": \" My Server! \", \"baseUrl\": \"http://portal.test/api//\"},"
                + " \"points\": {\"coinPencePerPoint\": 0}}");
        JsonObject s = written();
        assertEquals("local", s.get("mode").getAsString());
        assertEquals(500, s.getAsJsonObject("web").get("topCount").getAsInt());
        assertEquals(8125, s.getAsJsonObject("web").get("firstPort").getAsInt());
        assertEquals(5, s.getAsJsonObject("pca").get("sendEverySeconds").getAsInt());
        // The prefix is trimmed, lower-cased, punctuation is dropped and spaces become dashes.
        // Trailing slashes are cut from baseUrl, and the coin rate is raised to 1.
        assertEquals("my-server", s.getAsJsonObject("pca").get("boardPrefix").getAsString());
        assertEquals("http://portal.test/api", s.getAsJsonObject("pca").get("baseUrl").getAsString());
        assertEquals(1, s.getAsJsonObject("points").get("coinPencePerPoint").getAsInt());
    }
}

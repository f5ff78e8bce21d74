/*
 * Exercises the page's HTTP routes with java.net.http against the WebServer the mod starts. Setup
 * writes a ledger entry from 2020 for carol, caps the board at two rows with topCount, and gives
 * alice 5 and bob 3 bonus points. call() sends a GET, or a POST when there is a body, and adds the
 * X-Token header once login() has obtained a token with the teacher password from Settings.
 * Teacher routes change state, and the tests read the result back through the public routes.
 */
package uk.co.jalsatra.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.jalsatra.leaderboard.web.WebServer;

/** The page's routes over HTTP, against the WebServer the mod starts in the runner's server. */
class WebTest extends ServerTest {
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Empty until login(); while it is empty, no X-Token header is sent.
     */
    private String token = "";

    @BeforeEach
    void up() throws Exception {
        // carol's 50 points are from 2020: in the season, not this week.
        Path ledger = dir.resolve("world/pcaleaderboard/ledger.jsonl");
        Files.createDirectories(ledger.getParent());
        Files.writeString(ledger, "{\"id\":\"old\",\"time\":1577836800000,\"player\":\"00000000-0000-0000-0000-00000000000c\","
                + "\"name\":\"carol\",\"category\":\"games\",\"points\":50,\"reason\":\"Won\"}\n");
        start("{\"web\": {\"bind\": \"127.0.0.1\", \"topCount\": 2}}");
        type("alice /leaderboard me", "bob /leaderboard me", "/leaderboard bonus alice 5 Helped", "/leaderboard bonus bob 3");
    }

    private HttpResponse<String> call(String path, String body) throws Exception {
        // The path's leading slash is dropped before it is joined to WebServer.url().
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(WebServer.url() + path.substring(1)));
        if (!token.isEmpty()) b.header("X-Token", token);
        // A null body means a GET; anything else is POSTed as a string.
        return http.send(body == null ? b.build() : b.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private JsonElement get(String path) throws Exception {
        HttpResponse<String> r = call(path, null);
        // Any status other than 200 fails the test and shows the response body.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body());
    }

    private String names(String boardPath) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (JsonElement row : get(boardPath).getAsJsonObject().getAsJsonArray("rows")) {
            sb.append(row.getAsJsonObject().get("name").getAsString()).append(' ');
        }
        // Names joined by spaces; an empty board gives "".
        return sb.toString().trim();
    }

    private String aliceId() throws Exception {
        // alice leads the bonus board (5 against bob's 3), so the first row holds her id.
        return get("/api/board?cat=bonus").getAsJsonObject().getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString();
    }

    private void login() throws Exception {
        token = JsonParser.parseString(call("/api/login", "{\"password\":\"" + Settings.get().web.teacherPassword + "\"}").body())
                .getAsJsonObject().get("token").getAsString();
    }

    @Test
    void boardByCategoryPeriodAndAll() throws Exception {
        assertTrue(call("/", null).body().contains("<title>PCA Leaderboard</title>"));
        // topCount 2 shows carol's 50 (listed as 00000000) and alice's 5; all=1 lifts the cap.
        assertEquals("00000000 alice", names("/api/board"));
        assertEquals("00000000 alice bob", names("/api/board?all=1"));
        // A week board leaves out carol's entry from 2020.
        assertEquals("alice bob", names("/api/board?period=week"));
        // cat takes several categories, separated by commas.
        assertEquals("alice bob", names("/api/board?cat=bonus,quiz&all=1"));
        // players counts everyone on the board, not only the rows shown.
        assertEquals(3, get("/api/board").getAsJsonObject().get("players").getAsInt());
    }

    @Test
    void playerAndRecent() throws Exception {
        JsonObject alice = get("/api/player?id=" + aliceId()).getAsJsonObject();
        assertEquals(5, alice.getAsJsonObject("total").get("points").getAsInt());
        // alice is 2nd, behind carol's 50.
        assertEquals(2, alice.getAsJsonObject("total").get("rank").getAsInt());
        assertEquals("Helped", alice.getAsJsonArray("history").get(0).getAsJsonObject().get("reason").getAsString());
        // Newest first: bob's bonus was given last.
        assertEquals("bob", get("/api/recent").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void loginWrongThenRight() throws Exception {
        HttpResponse<String> wrong = call("/api/login", "{\"password\":\"nope\"}");
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.body().contains("Wrong password"));
        assertEquals(401, call("/api/teacher/settings", null).statusCode());
        // Waits out the two-second pause a wrong password causes, or the correct login would also
        // fail.
        Thread.sleep(2100); // a wrong password pauses logins for two seconds
        login();
        assertEquals("local", get("/api/teacher/settings").getAsJsonObject().get("mode").getAsString());
        // After logout the same token is refused.
        call("/api/teacher/logout", "{}");
        assertEquals(401, call("/api/teacher/settings", null).statusCode());
    }

    @Test
    void teacherActionsShowOnThePublicRoutes() throws Exception {
        login();
        String alice = aliceId();
        // One settings POST switches Quiz off and sets badge to 9, and both show up in /api/info
        // and in Settings.
        call("/api/teacher/settings", "{\"categories\":{\"quiz\":false},\"points\":{\"badge\":9}}");
        assertTrue(get("/api/info").toString().contains("\"id\":\"quiz\",\"title\":\"Quiz\",\"description\":\"Questions answered right in PCA Quiz\",\"enabled\":false"));
        assertEquals(9, Settings.get().points.badge);

        call("/api/teacher/bonus", "{\"player\":\"" + alice + "\",\"points\":-2,\"reason\":\"Late\"}");
        // 5-2 = 3.
        assertEquals(3, get("/api/player?id=" + alice).getAsJsonObject().getAsJsonObject("total").get("points").getAsInt());

        String late = get("/api/recent").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        // Removing the -2 entry by its id brings alice back to 5.
        call("/api/teacher/remove", "{\"id\":\"" + late + "\"}");
        assertEquals(5, get("/api/player?id=" + alice).getAsJsonObject().getAsJsonObject("total").get("points").getAsInt());

        call("/api/teacher/hide", "{\"player\":\"" + alice + "\",\"hidden\":true}");
        // With alice hidden, bob fills the second row.
        assertEquals("00000000 bob", names("/api/board"));
        call("/api/teacher/link", "{\"player\":\"" + alice + "\",\"username\":\"alice.p\"}");
        assertTrue(get("/api/teacher/settings").toString().contains("\"minecraftName\":\"alice\",\"link\":\"alice.p\",\"hidden\":true"));

        // A plain file at the archive path makes the season route fail with 400 and leave the
        // board unchanged.
        Files.writeString(dir.resolve("world/pcaleaderboard/archive"), "");
        assertEquals(400, call("/api/teacher/season", "{}").statusCode());
        assertEquals("00000000 bob", names("/api/board"));
        Files.delete(dir.resolve("world/pcaleaderboard/archive"));
        long start = get("/api/info").getAsJsonObject().get("seasonStart").getAsLong();
        // Makes the new seasonStart strictly later than the one read above.
        Thread.sleep(5);
        JsonObject season = JsonParser.parseString(call("/api/teacher/season", "{}").body()).getAsJsonObject();
        assertTrue(Files.exists(dir.resolve("world/pcaleaderboard/archive/" + season.get("archive").getAsString())));
        assertEquals("", names("/api/board"));
        assertTrue(get("/api/info").getAsJsonObject().get("seasonStart").getAsLong() > start);
    }

    @Test
    void csvExportQuotesFormulaNames() throws Exception {
        // A name that starts with "=" and a reason with quotes test CSV escaping.
        type("=eve /leaderboard me", "/leaderboard bonus =eve 4 Said \"hi\"");
        login();
        String csvPath = "/api/teacher/export.csv?period=week&token=" + token;
        // The token goes in the query string and the header is cleared, so the export has to
        // accept the query token alone.
        token = "";
        String csv = call(csvPath, null).body();
        // Cells starting with "=" get a leading apostrophe and are quoted, inner quotes are
        // doubled, and rows end in CRLF.
        assertTrue(csv.contains(",\"'=eve\",\"'=eve\",Bonus,4,\"Said \"\"hi\"\"\"\r\n"), csv);
        // period=week leaves out carol's 2020 entry.
        assertTrue(!csv.contains("carol") && !csv.contains("Won"), csv);
    }
}

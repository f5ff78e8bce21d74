package uk.co.jalsatra.leaderboard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import runner.ServerRunner;

/** Runs the mod in the runner's server, in a folder of its own, with the page on loopback. */
abstract class ServerTest {
    @TempDir
    Path dir;
    /**
     * Server and portal threads add lines while the test reads them.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    ServerRunner server;

    /** Starts the server, writing {@code settings} first (the page kept on this machine when null). */
    void start(String settings) throws IOException {
        Path file = dir.resolve("config/pcaleaderboard/settings.json");
        // A null keeps any existing file, so restart() runs on what the mod wrote. A first start
        // gets a page bound to loopback only.
        if (settings != null || !Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, settings != null ? settings : "{\"web\": {\"bind\": \"127.0.0.1\"}}");
        }
        server = new ServerRunner(dir, out::add);
    }

    void restart() throws IOException {
        // The same folder is reused, so the world and config survive the restart.
        server.stop();
        start(null);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Types the lines and gives back what the server printed meanwhile. */
    String type(String... lines) {
        out.clear();
        for (String line : lines) server.type(line);
        return String.join("\n", out);
    }

    /** Calls the mod as another mod would, on the server thread, for an online player. */
    void as(String name, Consumer<ServerPlayer> call) {
        PcaLeaderboard.server().m_18691_(() -> {
            // requireNonNull fails the test with the player's name when nobody by that name is
            // online.
            call.accept(Objects.requireNonNull(PcaLeaderboard.server().m_6846_().m_11255_(name), name + " isn't online"));
            return null;
        }).join();
    }

    /** Waits up to ten seconds for a line of {@code lines} holding {@code text}. */
    static String await(List<String> lines, String text) throws InterruptedException {
        // 100 tries of 100 ms give the ten seconds.
        for (int i = 0; i < 100; i++) {
            for (String line : lines) if (line.contains(text)) return line;
            Thread.sleep(100);
        }
        throw new AssertionError("Never printed: " + text + "\nPrinted:\n" + String.join("\n", lines));
    }

    String await(String text) throws InterruptedException {
        return await(out, text);
    }
}

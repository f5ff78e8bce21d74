// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls, and what the runner needs to play a server.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** A server with one world folder, one server thread, its players and its operators. */
public class MinecraftServer {
    private final Path worldDir;
    private final Consumer<String> output;
    private final PlayerList players = new PlayerList();
    private final Map<String, Integer> ops = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private volatile Thread serverThread;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        serverThread = new Thread(r, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    /** {@code output} takes every line the server prints. */
    public MinecraftServer(Path worldDir, Consumer<String> output) {
        this.worldDir = worldDir;
        this.output = output;
    }

    /** The player list. */
    public PlayerList m_6846_() {
        return players;
    }

    /** Runs a task on the server thread, later. */
    public void execute(Runnable task) {
        // Queues the task even on the server thread and silently drops it once halted; Minecraft
        // runs it at once when already on its own thread.
        if (!thread.isShutdown()) thread.execute(task);
    }

    /** Runs a task on the server thread (at once when already on it) and hands back its answer. */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        if (Thread.currentThread() == serverThread) return CompletableFuture.completedFuture(task.get());
        return CompletableFuture.supplyAsync(task, thread);
    }

    /** A path in the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public void print(String line) {
        output.accept(line);
    }

    /** What the console is sent: its text, a failure marked as one. */
    public void console(String text, boolean failure) {
        print(failure ? "Failed: " + text : text);
    }

    public void op(String name, int level) {
        ops.put(name.toLowerCase(Locale.ROOT), level);
    }

    public int opLevel(String name) {
        return ops.getOrDefault(name.toLowerCase(Locale.ROOT), 0);
    }

    /** Ends the server thread once what it was given has run. */
    public void halt() {
        thread.shutdown();
    }
}

// Stand-in for the Minecraft/Forge dedicated server: the start. It plays the server's part for the mod, no more.
package runner;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;

/**
 * Starts a server in a folder ({@code run/}, or the first argument) holding {@code config/} and
 * {@code world/}, then reads standard input a line at a time:
 * <pre>
 * /command        runs as the console (an operator, not a player)
 * NAME /command   runs as player NAME, who joins the first time
 * op NAME         gives NAME operator level 4
 * stop            stops the server, as the end of input does
 * </pre>
 */
public final class ServerRunner {
    private static final String MOD_CLASS = "uk.co.jalsatra.leaderboard.PcaLeaderboard";
    /** Forge constructs the @Mod class once in the life of the program. */
    private static Object mod;

    private final MinecraftServer server;

    /** Starts the server; {@code output} takes every line it prints. */
    public ServerRunner(Path folder, Consumer<String> output) {
        FMLPaths.loadAbsolutePaths(folder);
        server = new MinecraftServer(folder.resolve("world"), output);
        onServer(() -> {
            if (mod == null) mod = constructMod();
            MinecraftForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        });
    }

    private static Object constructMod() {
        try {
            Class<?> c = Class.forName(MOD_CLASS);
            if (!c.isAnnotationPresent(Mod.class)) throw new IllegalStateException(MOD_CLASS + " has no @Mod");
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't construct the mod", e);
        }
    }

    /** Takes one console line and waits for it to run; false once the server has stopped. */
    public boolean type(String line) {
        String text = line.strip();
        String[] words = text.split("\\s+", 2);
        if (text.isEmpty()) return true;
        if (text.equals("stop")) {
            stop();
            return false;
        }
        if (text.startsWith("/")) {
            onServer(() -> run(new CommandSourceStack(server, null, 4), text));
        } else if (words.length == 2 && words[0].equals("op")) {
            server.op(words[1], 4);
            server.print("Made " + words[1] + " a server operator");
        } else if (words.length == 2 && words[1].startsWith("/")) {
            onServer(() -> run(new CommandSourceStack(server, join(words[0]), server.opLevel(words[0])), words[1]));
        } else {
            server.print("Type /command, NAME /command, op NAME or stop");
        }
        return true;
    }

    /** The online player of that name; one who isn't online joins, with an offline-mode UUID. */
    private ServerPlayer join(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new ServerPlayer(server, new GameProfile(id, name));
            server.m_6846_().add(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return player;
    }

    private void run(CommandSourceStack source, String command) {
        try {
            server.getCommands().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
    }

    private void onServer(Runnable task) {
        server.m_18691_(() -> {
            task.run();
            return null;
        }).join();
    }

    /** Fires ServerStoppingEvent and ends the server thread. */
    public void stop() {
        onServer(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        server.halt();
    }

    public static void main(String[] args) throws IOException {
        ServerRunner runner = new ServerRunner(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!runner.type(line)) return;
        }
        runner.stop();
    }
}

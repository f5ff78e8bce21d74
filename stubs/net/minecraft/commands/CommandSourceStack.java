// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player, or the console when {@code player} is null. */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.m_237113_("A player is required to run this command here"));

    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The entity running the command; null for the console. */
    @Nullable
    public Entity m_81373_() {
        return player;
    }

    /** Has this permission level. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Sends feedback; with {@code toOps}, the other operators online are told too. */
    public void m_288197_(Supplier<Component> message, boolean toOps) {
        Component text = message.get();
        tell(text, false);
        if (toOps) {
            String who = player == null ? "Server" : player.m_36316_().getName();
            for (ServerPlayer op : server.m_6846_().getPlayers()) {
                if (op != player && op.m_20310_(2)) {
                    op.m_213846_(Component.m_237113_("[" + who + ": " + text.getString() + "]"));
                }
            }
        }
    }

    /** Sends a failure. */
    public void m_81352_(Component message) {
        tell(message, true);
    }

    private void tell(Component message, boolean failure) {
        if (player != null) {
            player.tell(message, failure);
        } else {
            server.console(message.getString(), failure);
        }
    }

    /** The player running this, or an error for the console. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    /** The server. */
    public MinecraftServer m_81377_() {
        return server;
    }
}

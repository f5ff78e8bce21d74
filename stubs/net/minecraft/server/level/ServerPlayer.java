// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player connected to this server; what they are sent is printed as {@code [NAME] text}. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    /** Sends them a chat message. */
    public void m_213846_(Component message) {
        tell(message, false);
    }

    public void tell(Component message, boolean failure) {
        server.print("[" + m_36316_().getName() + "] " + (failure ? "Failed: " : "") + message.getString());
    }

    @Override
    public boolean m_20310_(int level) {
        return server.opLevel(m_36316_().getName()) >= level;
    }
}

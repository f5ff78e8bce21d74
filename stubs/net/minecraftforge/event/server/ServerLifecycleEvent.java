// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** A step in the server's life. */
public class ServerLifecycleEvent {
    private final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}

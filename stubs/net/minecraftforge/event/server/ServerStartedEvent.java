// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired once the server is up. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}

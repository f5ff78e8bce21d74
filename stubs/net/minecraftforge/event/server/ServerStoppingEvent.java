// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired as the server shuts down. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}

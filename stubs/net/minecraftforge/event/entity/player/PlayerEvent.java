// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Events about a player. */
public class PlayerEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    /** Fired when a player joins. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }
}

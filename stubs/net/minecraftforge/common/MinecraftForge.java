// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    private MinecraftForge() {}

    /** The bus for game events. */
    public static final IEventBus EVENT_BUS = new IEventBus();
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** Anything in the world with an id. */
public abstract class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    /** Its UUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** Has this operator level; only players can. */
    public boolean m_20310_(int level) {
        return false;
    }
}

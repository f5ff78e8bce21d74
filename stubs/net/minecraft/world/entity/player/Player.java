// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;

/** A player in the world. */
public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(GameProfile profile) {
        super(profile.getId());
        this.profile = profile;
    }

    /** Their account. */
    public GameProfile m_36316_() {
        return profile;
    }
}

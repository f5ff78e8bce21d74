// Stand-in for Mojang's authlib in Minecraft: only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public record GameProfile(UUID getId, String getName) {
}

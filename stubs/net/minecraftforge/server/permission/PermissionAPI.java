// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** Permission checks. No permission mod is installed on the stand-in host, so nodes give their defaults. */
public final class PermissionAPI {
    private PermissionAPI() {}

    /** The installed permission handler: none here. */
    public static Object getActivePermissionHandler() {
        return null;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node) {
        return node.getDefaultResolver().resolve(player, player.m_20148_(), new PermissionDynamicContext<?>[0]);
    }
}

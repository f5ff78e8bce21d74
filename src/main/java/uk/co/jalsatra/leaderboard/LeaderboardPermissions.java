/*
 * Declares one boolean permission node for running the leaderboard, registers it with a title and
 * description when Forge gathers nodes, and answers whether a given player holds it. canManage
 * asks the active permission handler when one exists; otherwise it calls the node's default
 * resolver itself, which refuses a null player.
 */
package uk.co.jalsatra.leaderboard;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Defines the leaderboard's permission node. Without a permission handler,
 * the node falls back to operator level 2.
 */
public final class LeaderboardPermissions {

    public static final PermissionNode<Boolean> MANAGE = new PermissionNode<>(
            PcaLeaderboard.MODID,
            "manage",
            PermissionTypes.BOOLEAN,
            (player, id, context) -> player != null && player.m_20310_(2));

    private LeaderboardPermissions() {
    }

    /**
     * The node's information is set before the node is added, so it is registered with its title
     * and description.
     */
    public static void onGather(PermissionGatherEvent.Nodes event) {
        MANAGE.setInformation(
                Component.m_237113_("Run the leaderboard"),
                Component.m_237113_("Change leaderboard settings, give bonus points, link PCA usernames and start a new season"));
        event.addNodes(MANAGE);
    }

    public static boolean canManage(ServerPlayer player) {
        // With no active handler, the default resolver on MANAGE is called directly with the
        // player's UUID and an empty dynamic context.
        if (PermissionAPI.getActivePermissionHandler() == null) {
            return MANAGE.getDefaultResolver().resolve(player, player.m_20148_(), new PermissionDynamicContext<?>[0]);
        }
        return PermissionAPI.getPermission(player, MANAGE);
    }
}

package uk.co.jalsatra.leaderboard;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one place points are written: recorded in the ledger, queued for the
 * portal, shown to the player and logged.
 */
public final class Scorer {
    private Scorer() {}

    /** Award points to someone online. Returns true if anything was recorded. */
    public static boolean give(
            ServerPlayer player,
            Category category,
            int points,
            String reason,
            @Nullable String onceKey
    ) {
        Ledger ledger = Ledger.get();
        Settings s = Settings.get();
        // Zero and negative points are refused here; deductions go through bonus instead.
        if (ledger == null || points <= 0 || !s.enabled(category)) return false;
        if (!counts(player)) return false;
        // All checks come before the claim, so a refused award doesn't use up the once-key. The
        // key is scoped by category, so the same key in two categories counts twice.
        if (onceKey != null && !ledger.claimOnce(player.m_20148_(), category.id() + ":" + onceKey)) {
            return false;
        }
        return record(player, category, points, reason);
    }

    /** The coin bank: convert pence earned into points through the ledger. */
    public static void coins(ServerPlayer player, long pence) {
        Ledger ledger = Ledger.get();
        Settings s = Settings.get();
        if (ledger == null || pence <= 0 || !s.enabled(Category.COINS)) return;
        if (!counts(player)) return;
        // Records only when the ledger reports whole points from this conversion.
        int points = ledger.addCoins(player.m_20148_(), pence, s.points.coinPencePerPoint);
        if (points > 0) record(player, Category.COINS, points, "Earning money");
    }

    /** A teacher's bonus points (negative for a deduction) for a player online. */
    public static void bonus(ServerPlayer player, int points, String reason) {
        // Bonuses skip the category and teacher checks; only zero is ignored.
        if (Ledger.get() == null || points == 0) return;
        record(player, Category.BONUS, points, reason.isBlank() ? "Teacher's bonus" : reason);
    }

    /** Award a bonus to a player by id, online or not (recorded under their last-known name). */
    public static void bonus(MinecraftServer server, UUID playerId, int points, String reason) {
        // A player who is online goes through record, so they also get the chat message.
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            bonus(online, points, reason);
            return;
        }
        Ledger ledger = Ledger.get();
        if (ledger == null || points == 0) return;
        // Offline: no chat message, and the portal event uses the Minecraft name the ledger last
        // stored.
        Ledger.Entry entry = ledger.add(
                playerId,
                ledger.displayName(playerId),
                Category.BONUS,
                points,
                reason.isBlank() ? "Teacher's bonus" : reason
        );
        PcaSync.queue(entry, ledger.minecraftName(playerId));
        PcaLeaderboard.LOGGER.info("[Leaderboard] {} {}{} bonus: {}",
                entry.name(), points > 0 ? "+" : "", points, entry.reason());
    }

    /**
     * Callers must already have checked that Ledger.get() isn't null.
     */
    private static boolean record(ServerPlayer player, Category category, int points, String reason) {
        Ledger ledger = Ledger.get();
        String mcName = player.m_36316_().getName();
        // The name is stored before add, so the entry's display name reflects the current
        // Minecraft name.
        ledger.seen(player.m_20148_(), mcName);
        Ledger.Entry entry = ledger.add(
                player.m_20148_(), ledger.displayName(player.m_20148_()), category, points, reason);
        PcaSync.queue(entry, mcName); // only queued in PCA mode
        player.m_213846_(
                Component.m_237113_((points > 0 ? "+" : "") + points + (Math.abs(points) == 1 ? " point" : " points"))
                        .m_130940_(points > 0 ? ChatFormatting.AQUA : ChatFormatting.RED)
                        .m_7220_(Component.m_237113_(" on the leaderboard (" + category.title + ": " + reason + ")")
                                .m_130940_(ChatFormatting.GRAY))
        );
        PcaLeaderboard.LOGGER.info("[Leaderboard] {} {}{} {}: {}",
                entry.name(), points > 0 ? "+" : "", points, category.id(), reason);
        return true;
    }

    /** Should this person's actions be scored? Teachers only count when countTeachers is on. */
    public static boolean counts(ServerPlayer player) {
        // When countTeachers is on, everyone counts; otherwise only people who can't manage the
        // leaderboard count.
        return Settings.get().countTeachers || !LeaderboardPermissions.canManage(player);
    }
}

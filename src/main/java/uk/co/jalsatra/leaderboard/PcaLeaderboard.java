/*
 * Mod entry point: the constructor hooks five listeners onto Forge's event bus, for permission
 * gathering, command registration, server start, server stop and player login. On start it stores
 * the server, loads settings, opens the world's ledger, then starts or stops the web page and the
 * PCA sender to match the settings. On stop it stops those services first, then closes the ledger
 * and clears the stored server. Other code reaches the server through server() and onServerThread,
 * which give null once stopping has cleared it.
 */
package uk.co.jalsatra.leaderboard;

import com.mojang.logging.LogUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import uk.co.jalsatra.leaderboard.web.WebServer;

@Mod(PcaLeaderboard.MODID)
public final class PcaLeaderboard {

    public static final String MODID = "pcaleaderboard";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The field is volatile so that other threads reading it through server() or onServerThread
     * see what the start and stop handlers write.
     */
    private static volatile MinecraftServer server;

    public PcaLeaderboard() {
        MinecraftForge.EVENT_BUS.addListener(LeaderboardPermissions::onGather);
        MinecraftForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent e) -> LeaderboardCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener(PcaLeaderboard::onStarted);
        MinecraftForge.EVENT_BUS.addListener(PcaLeaderboard::onStopping);
        MinecraftForge.EVENT_BUS.addListener(PcaLeaderboard::onLogin);
    }

    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    private static void onStarted(ServerStartedEvent event) {
        server = event.getServer();
        // Settings are loaded before applyServices, which reads them. If the ledger can't be read,
        // Ledger.get() stays null, but the services are still applied.
        Settings.load();
        Ledger.open(server);
        applyServices();
    }

    private static void onStopping(ServerStoppingEvent event) {
        WebServer.stop();
        PcaSync.stop();
        // close saves the ledger's state before dropping the instance, so Ledger.get() returns
        // null from here on.
        Ledger.close();
        server = null;
    }

    /**
     * Starts or stops the web page and the PCA sender to match the current
     * settings.
     */
    public static void applyServices() {
        Settings s = Settings.get();
        if (s.webWanted()) {
            // The page is started only when it isn't already running, so calling this again after
            // a settings change doesn't start it a second time.
            if (!WebServer.running()) {
                WebServer.start();
            }
        } else {
            WebServer.stop();
        }
        if (s.pcaMode()) {
            PcaSync.start();
            // A blank key only logs a warning; the sender is still started.
            if (s.pca.apiKey.isEmpty()) {
                LOGGER.warn("[Leaderboard] PCA mode is on but pca.apiKey isn't set; points are queued until it is");
            }
        } else {
            PcaSync.stop();
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The ledger is null when it failed to load; the name then goes unrecorded, but the link
        // below can still be sent.
        Ledger ledger = Ledger.get();
        if (ledger != null) {
            ledger.seen(player.m_20148_(), player.m_36316_().getName());
        }
        // Only players who can manage the leaderboard are told the page address.
        if (Settings.get().web.showUrlToTeachers
                && WebServer.running()
                && LeaderboardPermissions.canManage(player)) {
            player.m_213846_(Component.m_237113_("Leaderboard page: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(urlLink()));
        }
    }

    /** The page address as a single clickable link, or a note that it isn't up. */
    public static MutableComponent urlLink() {
        String url = WebServer.url();
        // A null url is treated as the page being down.
        if (url == null) {
            return Component.m_237113_("not running").m_130940_(ChatFormatting.RED);
        }
        return Component.m_237113_(url).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Open the leaderboard"))));
    }

    /**
     * Runs a task on the server thread and waits up to five seconds for the
     * answer; returns {@code null} if the server is down or the task fails.
     */
    @Nullable
    public static <T> T onServerThread(Supplier<T> work) {
        // The field is read once into a local, so a stop on another thread can't clear it between
        // the null check and the call.
        MinecraftServer s = server;
        if (s == null) {
            return null;
        }
        try {
            // The caller blocks for up to five seconds. A timeout, an interruption or an exception
            // from the work all end in the catch and return null, so a null result can also mean
            // the work itself returned null.
            return s.m_18691_(work).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("[Leaderboard] Server-thread task failed: {}", e.toString());
            return null;
        }
    }
}

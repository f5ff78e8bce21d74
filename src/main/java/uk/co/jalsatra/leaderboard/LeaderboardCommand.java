/*
 * Registers the /leaderboard command tree and its /lb alias with Brigadier, and runs each
 * subcommand against the shared Ledger, Settings, Scorer, PcaSync and web-server state. Player
 * commands build chat boards from Ledger.board rows. Teacher-gated commands, guarded by teacher()
 * as a requires predicate, change Settings and then save them, or change ledger links and
 * visibility. Handlers that need the ledger call ledger() first, so they fail with a "not loaded"
 * error until Ledger.get returns an instance. Portal lookups finish on another path, and their
 * callbacks use the server's execute to get back onto the server thread before they touch players
 * or the ledger.
 */
package uk.co.jalsatra.leaderboard;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import uk.co.jalsatra.leaderboard.web.WebServer;

/**
 * The /leaderboard command tree.
 *
 * anyone:       leaderboard, /lb, top [category] [period], me, iam <username>, web
 * teacher only: bonus, category, points, teachers, link, unlink, hide, show,
 *               mode, status, send, test, password, reload, newseason
 */
public final class LeaderboardCommand {

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private LeaderboardCommand() {}

	/**
	 * Used as the requires predicate on every teacher-only node, so it runs for each source that
	 * parses or suggests those nodes. A player is judged by LeaderboardPermissions.canManage
	 * alone, whatever their op level.
	 */
	private static boolean teacher(CommandSourceStack source) {
		if (source.m_81373_() instanceof ServerPlayer player) {
			return LeaderboardPermissions.canManage(player);
		}
		return source.m_6761_(2); // not a player: fall back to op level 2
	}

	/**
	 * Shared error for every handler that needs the ledger before Ledger.get has returned one;
	 * thrown through ledger().
	 */
	private static final SimpleCommandExceptionType NOT_READY =
		new SimpleCommandExceptionType(Component.m_237113_("The leaderboard isn't loaded yet."));
	private static final SimpleCommandExceptionType NO_PLAYER =
		new SimpleCommandExceptionType(Component.m_237113_("The leaderboard doesn't know that player yet (they need to have joined)."));
	/**
	 * Thrown by top and setCategory when Category.byId finds no match for the typed word.
	 */
	private static final SimpleCommandExceptionType NO_CATEGORY =
		new SimpleCommandExceptionType(Component.m_237113_("No such category. Try games, quests, badges, quiz, puzzles, coins or bonus."));
	private static final SimpleCommandExceptionType NO_SETTING =
		new SimpleCommandExceptionType(Component.m_237113_("No such points setting."));

	/**
	 * Suggests category ids straight from the Category enum, so a new enum constant appears here
	 * without other edits.
	 */
	private static final SuggestionProvider<CommandSourceStack> CATEGORIES = (ctx, b) ->
		SharedSuggestionProvider.m_82981_(Arrays.stream(Category.values()).map(Category::id), b);
	private static final SuggestionProvider<CommandSourceStack> PERIODS = (ctx, b) ->
		SharedSuggestionProvider.m_82970_(List.of("all", "week", "today"), b);
	private static final SuggestionProvider<CommandSourceStack> POINT_KEYS = (ctx, b) ->
		SharedSuggestionProvider.m_82967_(Settings.POINT_KEYS, b);
	/**
	 * Reads the ledger on every keystroke and suggests nothing while it is not loaded, rather than
	 * failing the suggestion.
	 */
	private static final SuggestionProvider<CommandSourceStack> KNOWN = (ctx, b) -> {
		Ledger l = Ledger.get();
		return SharedSuggestionProvider.m_82970_(l == null ? List.of() : l.knownPlayers().values(), b);
	};

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Root and the top subcommand both default to the all-time board over every category. Only
		// bonus through newseason carry the teacher requirement; top, me, iam and web are open to
		// anyone. The bonus points range is -10000 to 10000, and a bonus with no reason passes an
		// empty string.
		var root = dispatcher.register(Commands.m_82127_("leaderboard")
			.executes(ctx -> top(ctx, null, "all"))
			.then(Commands.m_82127_("top")
				.executes(ctx -> top(ctx, null, "all"))
				.then(Commands.m_82129_("category", StringArgumentType.word())
					.suggests((c, b) -> SharedSuggestionProvider.m_82970_(
						List.of("all", "games", "quests", "badges", "quiz", "puzzles", "coins", "bonus"), b))
					.executes(ctx -> top(ctx, StringArgumentType.getString(ctx, "category"), "all"))
					.then(Commands.m_82129_("period", StringArgumentType.word()).suggests(PERIODS)
						.executes(ctx -> top(ctx, StringArgumentType.getString(ctx, "category"),
							StringArgumentType.getString(ctx, "period"))))))
			.then(Commands.m_82127_("me")
				.executes(LeaderboardCommand::me))
			.then(Commands.m_82127_("iam")
				.then(Commands.m_82129_("codingUsername", StringArgumentType.word())
					.executes(LeaderboardCommand::iam)))
			.then(Commands.m_82127_("web")
				.executes(LeaderboardCommand::web))
			.then(Commands.m_82127_("bonus")
				.requires(LeaderboardCommand::teacher)
				.then(Commands.m_82129_("players", EntityArgument.m_91470_())
					.then(Commands.m_82129_("points", IntegerArgumentType.integer(-10_000, 10_000))
						.executes(ctx -> bonus(ctx, ""))
						.then(Commands.m_82129_("reason", StringArgumentType.greedyString())
							.executes(ctx -> bonus(ctx, StringArgumentType.getString(ctx, "reason")))))))
			.then(Commands.m_82127_("category")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::listCategories)
				.then(Commands.m_82129_("category", StringArgumentType.word()).suggests(CATEGORIES)
					.then(Commands.m_82127_("on").executes(ctx -> setCategory(ctx, true)))
					.then(Commands.m_82127_("off").executes(ctx -> setCategory(ctx, false)))))
			.then(Commands.m_82127_("points")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::listPoints)
				.then(Commands.m_82129_("setting", StringArgumentType.word()).suggests(POINT_KEYS)
					.then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 10_000))
						.executes(LeaderboardCommand::setPoints))))
			.then(Commands.m_82127_("teachers")
				.requires(LeaderboardCommand::teacher)
				.then(Commands.m_82127_("count").executes(ctx -> countTeachers(ctx, true)))
				.then(Commands.m_82127_("ignore").executes(ctx -> countTeachers(ctx, false))))
			.then(Commands.m_82127_("link")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::listLinks)
				.then(Commands.m_82129_("player", StringArgumentType.word()).suggests(KNOWN)
					.then(Commands.m_82129_("pcaUsername", StringArgumentType.word())
						.executes(ctx -> link(ctx, true)))))
			.then(Commands.m_82127_("unlink")
				.requires(LeaderboardCommand::teacher)
				.then(Commands.m_82129_("player", StringArgumentType.word()).suggests(KNOWN)
					.executes(ctx -> link(ctx, false))))
			.then(Commands.m_82127_("hide")
				.requires(LeaderboardCommand::teacher)
				.then(Commands.m_82129_("player", StringArgumentType.word()).suggests(KNOWN)
					.executes(ctx -> hide(ctx, true))))
			.then(Commands.m_82127_("show")
				.requires(LeaderboardCommand::teacher)
				.then(Commands.m_82129_("player", StringArgumentType.word()).suggests(KNOWN)
					.executes(ctx -> hide(ctx, false))))
			.then(Commands.m_82127_("mode")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::status)
				.then(Commands.m_82127_("local").executes(ctx -> mode(ctx, "local")))
				.then(Commands.m_82127_("pca").executes(ctx -> mode(ctx, "pca"))))
			.then(Commands.m_82127_("status")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::status))
			.then(Commands.m_82127_("send")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::send))
			.then(Commands.m_82127_("test")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::test))
			.then(Commands.m_82127_("password")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::password))
			.then(Commands.m_82127_("reload")
				.requires(LeaderboardCommand::teacher)
				.executes(LeaderboardCommand::reload))
			.then(Commands.m_82127_("newseason")
				.requires(LeaderboardCommand::teacher)
				.executes(ctx -> {
					// Without the confirm word this only prints the instructions and returns 0, so
					// nothing is archived until the second, longer command is typed.
					ctx.getSource().m_288197_(() -> Component.m_237113_(
						"This archives everyone's points and starts again from 0. Type ")
						.m_7220_(Component.m_237113_("/leaderboard newseason confirm").m_130940_(ChatFormatting.YELLOW))
						.m_130946_(" to do it."), false);
					return 0;
				})
				.then(Commands.m_82127_("confirm").executes(LeaderboardCommand::newSeason))));

		// /lb is the short way
		dispatcher.register(Commands.m_82127_("lb").executes(ctx -> top(ctx, null, "all")).redirect(root));
	}

	// --- players ---

	private static Ledger ledger() throws CommandSyntaxException {
		// Centralises the null check so each handler either gets a live ledger or aborts with
		// NOT_READY before it changes anything.
		Ledger l = Ledger.get();
		if (l == null) {
			throw NOT_READY.create();
		}
		return l;
	}

	/**
	 * Returns the total number of ranked rows, not the number shown. With 14 rows the chat shows
	 * ten lines and the command result is 14.
	 */
	private static int top(CommandContext<CommandSourceStack> ctx, @Nullable String category, String period)
			throws CommandSyntaxException {
		Ledger l = ledger();

		// Stays null, the same value me passes, unless one named category was asked for; "all" and
		// a missing argument both keep it null.
		Collection<Category> cats = null;
		String title = "Leaderboard";
		if (category != null && !category.equals("all")) {
			Category c = Category.byId(category);
			if (c == null) {
				throw NO_CATEGORY.create();
			}
			cats = EnumSet.of(c);
			title = c.title + " leaderboard";
		}

		// The period word is not validated against the suggestions. An unknown word such as
		// "month" gets a since of 0 and no title suffix, the same as "all".
		long since = since(period);
		List<Ledger.Row> rows = l.board(cats, since);

		String when = switch (period) {
			case "week" -> " (this week)";
			case "today" -> " (today)";
			default -> "";
		};
		MutableComponent out = Component.m_237113_("— " + title + when + " —")
			.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);

		if (rows.isEmpty()) {
			out.m_7220_(Component.m_237113_("\nNo points yet.").m_130940_(ChatFormatting.GRAY));
		}
		// subList caps the chat output at the first ten rows, in the order board returned them.
		for (Ledger.Row r : rows.subList(0, Math.min(10, rows.size()))) {
			// Colour follows the row's rank field rather than its position in the list.
			ChatFormatting colour = switch (r.rank()) {
				case 1 -> ChatFormatting.GOLD;
				case 2 -> ChatFormatting.WHITE;
				case 3 -> ChatFormatting.RED;
				default -> ChatFormatting.GRAY;
			};
			out.m_7220_(Component.m_237113_("\n" + r.rank() + ". ").m_130940_(colour))
				.m_7220_(Component.m_237113_(r.name()).m_130940_(ChatFormatting.WHITE))
				.m_7220_(Component.m_237113_("  " + r.points()).m_130940_(ChatFormatting.AQUA));
		}
		// The link to the full page is added only while the web server is running.
		if (WebServer.running()) {
			out.m_7220_(Component.m_237113_("\nFull board: ").m_130940_(ChatFormatting.GRAY))
				.m_7220_(PcaLeaderboard.urlLink());
		}

		ctx.getSource().m_288197_(() -> out, false);
		return rows.size();
	}

	/**
	 * Shows the calling player's all-time total, rank among all rows and per-category split. The
	 * result is their points, or 0 when they have no row.
	 */
	private static int me(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().m_81375_();
		Ledger l = ledger();

		Ledger.Row mine = null;
		// Same arguments as the all-time board, so the rank and the "of N" count match what
		// /leaderboard top shows.
		List<Ledger.Row> rows = l.board(null, 0);
		// The loop has no break, so if several rows shared the UUID the last one would win.
		for (Ledger.Row r : rows) {
			if (r.player().equals(player.m_20148_())) {
				mine = r;
			}
		}

		// The display name comes from the ledger even when the player has no row yet.
		MutableComponent out = Component.m_237113_("You're on the leaderboard as ").m_130940_(ChatFormatting.GRAY)
			.m_7220_(Component.m_237113_(l.displayName(player.m_20148_())).m_130940_(ChatFormatting.WHITE));

		if (mine == null) {
			out.m_7220_(Component.m_237113_("\nNo points yet. Play games, finish quests and solve puzzles to earn some!")
				.m_130940_(ChatFormatting.GRAY));
		} else {
			out.m_7220_(Component.m_237113_("\n" + mine.points() + " points, ").m_130940_(ChatFormatting.AQUA))
				.m_7220_(Component.m_237113_("rank " + mine.rank() + " of " + rows.size()).m_130940_(ChatFormatting.GOLD));
			for (Map.Entry<Category, Integer> e : mine.byCategory().entrySet()) {
				out.m_7220_(Component.m_237113_("\n  " + e.getKey().title + ": " + e.getValue()).m_130940_(ChatFormatting.GRAY));
			}
		}
		// The hint is appended whether or not the player has points, whenever Scorer.counts
		// rejects them.
		if (!Scorer.counts(player)) {
			out.m_7220_(Component.m_237113_("\nTeachers don't earn points (/leaderboard teachers count to change that).")
				.m_130940_(ChatFormatting.DARK_GRAY));
		}

		ctx.getSource().m_288197_(() -> out, false);
		return mine == null ? 0 : mine.points();
	}

	/**
	 * Returns 1 only when a page link was shown. The off message depends on mode: in PCA mode the
	 * local page is not expected to run.
	 */
	private static int web(CommandContext<CommandSourceStack> ctx) {
		if (!WebServer.running()) {
			ctx.getSource().m_288197_(() -> Component.m_237113_(
				Settings.get().pcaMode()
					? "The leaderboard is on the PCA portal."
					: "The leaderboard page is switched off.")
				.m_130940_(ChatFormatting.GRAY), false);
			return 0;
		}
		ctx.getSource().m_288197_(() ->
			Component.m_237113_("Leaderboard page: ").m_130940_(ChatFormatting.GRAY)
				.m_7220_(PcaLeaderboard.urlLink()), false);
		return 1;
	}

	// --- teachers ---

	private static int bonus(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
		// Called only for its NOT_READY check, so no bonus is handed out while the ledger is
		// missing.
		ledger();
		int points = IntegerArgumentType.getInteger(ctx, "points");
		Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "players");
		for (ServerPlayer p : players) {
			Scorer.bonus(p, points, reason);
		}
		// Singular only when the magnitude is 1: -1 reads "Gave -1 point", while 0 and 5 read
		// "points".
		ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + points + (Math.abs(points) == 1 ? " point" : " points")
			+ " to " + players.size() + (players.size() == 1 ? " player." : " players.")), true);
		return players.size();
	}

	/**
	 * Each category line carries a clickable tag that runs the opposite toggle, e.g. an on tag
	 * runs "/leaderboard category <id> off".
	 */
	private static int listCategories(CommandContext<CommandSourceStack> ctx) {
		MutableComponent out = Component.m_237113_("Leaderboard categories (click to switch):").m_130940_(ChatFormatting.GOLD);
		for (Category c : Category.values()) {
			boolean on = Settings.get().enabled(c);
			out.m_7220_(Component.m_237113_("\n  " + c.title + " ").m_130940_(ChatFormatting.WHITE))
				.m_7220_(Component.m_237113_(on ? "[on]" : "[off]").m_130938_(s -> s
					.m_131140_(on ? ChatFormatting.GREEN : ChatFormatting.RED)
					.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
						"/leaderboard category " + c.id() + (on ? " off" : " on")))))
				.m_7220_(Component.m_237113_(" " + c.description).m_130940_(ChatFormatting.DARK_GRAY));
		}
		ctx.getSource().m_288197_(() -> out, false);
		return 1;
	}

	private static int setCategory(CommandContext<CommandSourceStack> ctx, boolean on) throws CommandSyntaxException {
		// The category word is resolved again here because the suggestions do not restrict what
		// can be typed.
		Category c = Category.byId(StringArgumentType.getString(ctx, "category"));
		if (c == null) {
			throw NO_CATEGORY.create();
		}
		// The map is keyed by the category id string, and save writes it out straight away.
		Settings.get().categories.put(c.id(), on);
		Settings.save();
		ctx.getSource().m_288197_(() -> Component.m_237113_(c.title + " points are now " + (on ? "on." : "off.")), true);
		return 1;
	}

	private static int listPoints(CommandContext<CommandSourceStack> ctx) {
		MutableComponent out = Component.m_237113_("Points (/leaderboard points <setting> <value>):")
			.m_130940_(ChatFormatting.GOLD);
		for (String key : Settings.POINT_KEYS) {
			out.m_7220_(Component.m_237113_("\n  " + key + ": ").m_130940_(ChatFormatting.GRAY))
				.m_7220_(Component.m_237113_(String.valueOf(Settings.get().pointsFor(key))).m_130940_(ChatFormatting.AQUA));
		}
		ctx.getSource().m_288197_(() -> out, false);
		return 1;
	}

	private static int setPoints(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		String key = StringArgumentType.getString(ctx, "setting");
		int value = IntegerArgumentType.getInteger(ctx, "value");
		// setPoints returns false for a key it does not recognise; the value is already limited to
		// 0 to 10000 by the argument type.
		if (!Settings.get().setPoints(key, value)) {
			throw NO_SETTING.create();
		}
		Settings.save();
		// Echoes the value read back from Settings rather than the typed argument.
		ctx.getSource().m_288197_(() -> Component.m_237113_(key + " is now " + Settings.get().pointsFor(key) + "."), true);
		return 1;
	}

	/**
	 * Sets the global flag that Scorer.counts consults for teachers, then saves it.
	 */
	private static int countTeachers(CommandContext<CommandSourceStack> ctx, boolean count) {
		Settings.get().countTeachers = count;
		Settings.save();
		ctx.getSource().m_288197_(() -> Component.m_237113_(count
			? "Teachers now earn points too." : "Teachers no longer earn points."), true);
		return 1;
	}

	/**
	 * Matches a ledger-known name case-insensitively first. Otherwise it accepts an exact online
	 * player and records them with seen, so later commands find them in the ledger. It throws
	 * NO_PLAYER when neither matches.
	 */
	private static UUID player(CommandContext<CommandSourceStack> ctx, Ledger l) throws CommandSyntaxException {
		String name = StringArgumentType.getString(ctx, "player");
		for (Map.Entry<UUID, String> e : l.knownPlayers().entrySet()) {
			if (e.getValue().equalsIgnoreCase(name)) {
				return e.getKey();
			}
		}
		// fall back to an online player the ledger doesn't know yet
		ServerPlayer online = ctx.getSource().m_81377_().m_6846_().m_11255_(name);
		if (online != null) {
			l.seen(online.m_20148_(), online.m_36316_().getName());
			return online.m_20148_();
		}
		throw NO_PLAYER.create();
	}

	/**
	 * Lists each stored link as Minecraft name → portal username and returns how many there are.
	 */
	private static int listLinks(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Ledger l = ledger();
		Map<UUID, String> links = l.links();
		MutableComponent out = Component.m_237113_("PCA username links (used in PCA mode):").m_130940_(ChatFormatting.GOLD);
		if (links.isEmpty()) {
			out.m_7220_(Component.m_237113_("\n  None. Without a link, a player's Minecraft name is their PCA username.")
				.m_130940_(ChatFormatting.GRAY));
		}
		links.forEach((id, pca) -> out.m_7220_(Component.m_237113_("\n  " + l.minecraftName(id) + " → " + pca)
			.m_130940_(ChatFormatting.GRAY)));
		ctx.getSource().m_288197_(() -> out, false);
		return links.size();
	}

	/**
	 * Serves both link and unlink: set false stores a null username for the player. The change is
	 * saved before the portal check, and a failed check only warns; it does not undo the link.
	 */
	private static int link(CommandContext<CommandSourceStack> ctx, boolean set) throws CommandSyntaxException {
		Ledger l = ledger();
		UUID id = player(ctx, l);
		String pca = set ? StringArgumentType.getString(ctx, "pcaUsername") : null;
		l.setLink(id, pca);
		String mc = l.minecraftName(id);
		ctx.getSource().m_288197_(() -> Component.m_237113_(set
			? mc + " now counts as PCA user " + pca + "."
			: mc + " is no longer linked."), true);

		// check the new link against the portal
		if (set && Settings.get().pcaMode()) {
			// Captured before the async lookup, so the callback can reply to the same sender after
			// the command has returned.
			CommandSourceStack source = ctx.getSource();
			// The success callback runs back on the server thread; a failed lookup is ignored
			// here.
			PcaSync.lookup(pca,
				student -> source.m_81377_().execute(() -> {
					// A null student means the portal answered but has no such username.
					if (student == null) {
						source.m_81352_(Component.m_237113_("Warning: the PCA portal has no student called " + pca
							+ ", so " + mc + "'s points will wait until that's fixed."));
					} else {
						source.m_288197_(() -> Component.m_237113_("That's " + student.name() + " on the portal.")
							.m_130940_(ChatFormatting.GRAY), false);
						// anything waiting for this player can go now
						PcaSync.sendSoon();
					}
				}),
				message -> {
				});
		}
		return 1;
	}

	private static int hide(CommandContext<CommandSourceStack> ctx, boolean hide) throws CommandSyntaxException {
		Ledger l = ledger();
		UUID id = player(ctx, l);
		l.setHidden(id, hide);
		String mc = l.minecraftName(id);
		ctx.getSource().m_288197_(() -> Component.m_237113_(mc
			+ (hide ? " is hidden from the leaderboard." : " is back on the leaderboard.")), true);
		return 1;
	}

	/**
	 * Saves the new mode first, then applyServices starts or stops services to match it.
	 */
	private static int mode(CommandContext<CommandSourceStack> ctx, String mode) {
		Settings s = Settings.get();
		s.mode = mode;
		Settings.save();
		PcaLeaderboard.applyServices();

		ctx.getSource().m_288197_(() -> Component.m_237113_("Leaderboard mode: " + mode + "."), true);
		// Only a warning; the mode change stands even with an empty key.
		if (s.pcaMode() && s.pca.apiKey.isEmpty()) {
			ctx.getSource().m_288197_(() -> Component.m_237113_(
				"Put the portal's system key (pcasys_...) in pca.apiKey in config/pcaleaderboard/settings.json, then /leaderboard reload. Points are kept until then.")
				.m_130940_(ChatFormatting.YELLOW), false);
		}
		return 1;
	}

	/**
	 * The web page link is always shown; the portal address, key presence, board names and queue
	 * counts are shown only in PCA mode.
	 */
	private static int status(CommandContext<CommandSourceStack> ctx) {
		Settings s = Settings.get();
		MutableComponent out = Component.m_237113_("Leaderboard mode: " + s.mode).m_130940_(ChatFormatting.GOLD);
		out.m_7220_(Component.m_237113_("\nWeb page: ").m_130940_(ChatFormatting.GRAY))
			.m_7220_(PcaLeaderboard.urlLink());
		if (s.pcaMode()) {
			out.m_7220_(Component.m_237113_("\nPCA portal: " + s.pca.baseUrl
				+ ", key " + (s.pca.apiKey.isEmpty() ? "not set" : "set")
				+ ", boards " + s.pca.boardPrefix + (s.pca.categoryBoards ? " and " + s.pca.boardPrefix + "-<category>" : ""))
				.m_130940_(ChatFormatting.GRAY));
			// The "held" count is added only when it is above zero.
			out.m_7220_(Component.m_237113_("\nWaiting to send: " + PcaSync.pending()
				+ (PcaSync.held() > 0 ? " (" + PcaSync.held() + " for unlinked players)" : "")
				+ ". Last: " + PcaSync.lastResult()).m_130940_(ChatFormatting.GRAY));
		}
		ctx.getSource().m_288197_(() -> out, false);
		return 1;
	}

	/**
	 * Refuses outside PCA mode. Otherwise it asks PcaSync to send and reports the pending count
	 * read just after that request.
	 */
	private static int send(CommandContext<CommandSourceStack> ctx) {
		if (!Settings.get().pcaMode()) {
			ctx.getSource().m_81352_(Component.m_237113_("Only in PCA mode (/leaderboard mode pca)."));
			return 0;
		}
		PcaSync.sendSoon();
		ctx.getSource().m_288197_(() -> Component.m_237113_("Sending " + PcaSync.pending()
			+ " waiting events to the PCA portal. Check /leaderboard status."), false);
		return 1;
	}

	/**
	 * Each line the whoami check produces is sent to the sender separately on the server thread,
	 * so the reply can arrive after the command returns.
	 */
	private static int test(CommandContext<CommandSourceStack> ctx) {
		if (!Settings.get().pcaMode()) {
			ctx.getSource().m_81352_(Component.m_237113_("Only in PCA mode (/leaderboard mode pca)."));
			return 0;
		}
		CommandSourceStack source = ctx.getSource();
		source.m_288197_(() -> Component.m_237113_("Checking the key with the PCA portal...")
			.m_130940_(ChatFormatting.GRAY), false);
		PcaSync.whoami(line -> source.m_81377_().execute(() -> source.m_288197_(() -> Component.m_237113_(line), false)));
		return 1;
	}

	/**
	 * Lets a player link themselves: /leaderboard iam <coding username>.
	 * The name is checked with the PCA portal before the link is made.
	 */
	private static int iam(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Resolves the calling player. Teacher status is taken from LeaderboardPermissions, which
		// lets teachers bypass the student limits below.
		ServerPlayer player = ctx.getSource().m_81375_();
		Ledger l = ledger();
		Settings s = Settings.get();
		boolean teacher = LeaderboardPermissions.canManage(player);

		if (!s.pcaMode()) {
			ctx.getSource().m_81352_(Component.m_237113_(
				"The leaderboard isn't connected to the PCA portal, so there's nothing to link."));
			return 0;
		}
		// Order matters: mode first, then whether students may link at all, then whether a student
		// is already linked. A teacher may relink themselves.
		if (!teacher && !s.pca.studentsCanLink) {
			ctx.getSource().m_81352_(Component.m_237113_("Ask a teacher to link your coding username."));
			return 0;
		}
		if (!teacher && l.link(player.m_20148_()) != null) {
			ctx.getSource().m_81352_(Component.m_237113_(
				"You're already linked to " + l.link(player.m_20148_()) + ". Ask a teacher if that's wrong."));
			return 0;
		}

		// The player is kept as a UUID and looked up again in the callback, because they may have
		// left before the portal answers.
		String wanted = StringArgumentType.getString(ctx, "codingUsername");
		UUID me = player.m_20148_();
		MinecraftServer server = ctx.getSource().m_81377_();
		ctx.getSource().m_288197_(() -> Component.m_237113_("Checking " + wanted + " with the PCA portal...")
			.m_130940_(ChatFormatting.GRAY), false);

		// Returns false when the lookup could not be started; then neither callback is expected,
		// and the error below is shown.
		boolean started = PcaSync.lookup(wanted,
			student -> server.execute(() -> {
				// Returns quietly if the player is no longer online, so no link is made for
				// someone who has left.
				ServerPlayer p = server.m_6846_().m_11259_(me);
				if (p == null) {
					return;
				}
				if (student == null) {
					p.m_213846_(Component.m_237113_("The PCA portal has no student called " + wanted
						+ ". Check the spelling of your coding username.").m_130940_(ChatFormatting.RED));
					return;
				}
				// Refuses a portal username already linked to a different account, compared
				// case-insensitively; the player's own existing link is skipped.
				for (Map.Entry<UUID, String> e : l.links().entrySet()) {
					if (!e.getKey().equals(me) && e.getValue().equalsIgnoreCase(student.username())) {
						p.m_213846_(Component.m_237113_(student.username()
							+ " is already linked to another Minecraft account. Ask a teacher.")
							.m_130940_(ChatFormatting.RED));
						return;
					}
				}
				// The link is stored with the portal's spelling of the username rather than the
				// typed word.
				l.setLink(me, student.username());
				PcaSync.sendSoon(); // their earlier points can go now
				PcaLeaderboard.LOGGER.info("[Leaderboard] {} linked themselves to PCA student {}",
					p.m_36316_().getName(), student.username());
				p.m_213846_(Component.m_237113_("Linked! Your points now go to " + student.name()
					+ " (" + student.username() + ") on the PCA leaderboard.").m_130940_(ChatFormatting.GREEN));
			}),
			message -> server.execute(() -> {
				ServerPlayer p = server.m_6846_().m_11259_(me);
				if (p != null) {
					p.m_213846_(Component.m_237113_("Couldn't check with the PCA portal right now ("
						+ message + "). Try again in a minute.").m_130940_(ChatFormatting.RED));
				}
			}));

		// The command result is 1 when the lookup started, not when the link succeeded.
		if (!started) {
			ctx.getSource().m_81352_(Component.m_237113_("The PCA portal connection isn't running."));
		}
		return started ? 1 : 0;
	}

	/**
	 * Sends the configured web-page teacher password only to the sender, since the broadcast flag
	 * is false.
	 */
	private static int password(CommandContext<CommandSourceStack> ctx) {
		ctx.getSource().m_288197_(() -> Component.m_237113_("Teacher password for the leaderboard page: ")
			.m_130940_(ChatFormatting.GRAY)
			.m_7220_(Component.m_237113_(Settings.get().web.teacherPassword).m_130940_(ChatFormatting.YELLOW)), false);
		return 1;
	}

	/**
	 * Reloads settings, stops the web server, then lets applyServices decide what to start under
	 * the new settings. running() is read afterwards, so the page link appears only if the server
	 * came back up.
	 */
	private static int reload(CommandContext<CommandSourceStack> ctx) {
		Settings.load();
		WebServer.stop();
		PcaLeaderboard.applyServices();
		ctx.getSource().m_288197_(() -> Component.m_237113_("Leaderboard settings reloaded.")
			.m_7220_(WebServer.running()
				? Component.m_237113_(" Page: ").m_7220_(PcaLeaderboard.urlLink()) : Component.m_237119_()), true);
		return 1;
	}

	/**
	 * Reached only through the confirm node. A null file name means archiving failed and the old
	 * season continues.
	 */
	private static int newSeason(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Ledger l = ledger();
		String file = l.newSeason();
		if (file == null) {
			ctx.getSource().m_81352_(Component.m_237113_("Couldn't archive the old season, so it goes on; see the server log."));
			return 0;
		}
		ctx.getSource().m_288197_(() -> Component.m_237113_("New season started. Old points saved as " + file + "."), true);
		return 1;
	}

	/**
	 * Converts a period word into a start time in epoch milliseconds in the server's default zone;
	 * any other word gives 0.
	 */
	private static long since(String period) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		return switch (period) {
			case "today" -> today.atStartOfDay(zone).toInstant().toEpochMilli();
			// previousOrSame returns today on a Monday. On a Wednesday it goes back two days to
			// Monday, and the start of that day is used.
			case "week" -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
				.atStartOfDay(zone).toInstant().toEpochMilli();
			default -> 0;
		};
	}
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Players named by the typed word: a player's name, or {@code @a} for everyone online. */
public final class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(Component.m_237113_("No player was found"));

    private EntityArgument() {}

    /** The players argument. */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** The online players the argument names; an error when there are none. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        String selector = ctx.getArgument(name, String.class);
        PlayerList list = ctx.getSource().m_81377_().m_6846_();
        ServerPlayer one = list.m_11255_(selector);
        Collection<ServerPlayer> players = selector.equals("@a") ? list.getPlayers()
                : one == null ? List.of() : List.of(one);
        if (players.isEmpty()) throw NO_PLAYERS.create();
        return players;
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}

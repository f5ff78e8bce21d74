// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

/** The command tree: nodes are registered under its root, and typed text is parsed against it. */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the text (a leading slash is dropped) and runs the command it ends at. Unknown or incomplete
     * text, a bad argument, and whatever the command itself throws come back as a CommandSyntaxException.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String text = input.startsWith("/") ? input.substring(1) : input;
        Parsed<S> parsed = parse(root, new StringReader(text), new HashMap<>(), source, input);
        if (parsed.node().getCommand() == null) {
            throw unknown(input);
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.args()));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args) {}

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source,
                            String input) throws CommandSyntaxException {
        if (!reader.canRead()) {
            return new Parsed<>(node, args);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw unknown(input);
            reader.setCursor(reader.getCursor() + 1);
        }
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : from.getChildren()) {
            // A node whose requirement fails is as if it were not there.
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (value == null || (reader.canRead() && reader.peek() != ' ')) continue;
                Map<String, Object> next = new HashMap<>(args);
                if (child.getType() != null) next.put(child.getName(), value);
                return parse(child, reader, next, source, input);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : unknown(input);
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
    }
}

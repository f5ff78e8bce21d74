// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** One node of the command tree: a literal word, or an argument when it has a type. */
public class CommandNode<S> {
    private final String name;
    @Nullable
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> redirect;

    public CommandNode(String name, @Nullable ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public ArgumentType<?> getType() {
        return type;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public void setRedirect(CommandNode<S> redirect) {
        this.redirect = redirect;
    }

    /** The value read for this node; null when a literal's word is not the one typed. */
    @Nullable
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        return reader.readUnquotedString().equals(name) ? name : null;
    }
}

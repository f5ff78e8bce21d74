// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier.tree;

/** A node matched by one fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal) {
        super(literal, null);
    }
}

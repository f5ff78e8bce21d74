// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument's value from the typed text. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}

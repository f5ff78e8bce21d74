// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier;

/** A text that a command error or feedback carries. */
public interface Message {
    String getString();
}

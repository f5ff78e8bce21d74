// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft;

/** Chat colours and styles. */
public enum ChatFormatting {
    GOLD, BOLD, GRAY, WHITE, RED, AQUA, YELLOW, GREEN, DARK_GRAY
}

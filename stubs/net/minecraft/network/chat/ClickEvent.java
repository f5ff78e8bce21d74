// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.network.chat;

/** What clicking a chat text does: run a command or open a link. */
public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND, OPEN_URL }
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.network.chat;

/** What hovering over a chat text shows. */
public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static final class Action<T> {
        /** Shows a text. */
        public static final Action<Component> f_130831_ = new Action<>();
    }
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** How a chat text looks and what clicking or hovering on it does; each change gives a new style. */
public record Style(Set<ChatFormatting> formats, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    static final Style EMPTY = new Style(Set.of(), false, null, null);

    /** With this colour or format. */
    public Style m_131140_(ChatFormatting format) {
        Set<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.add(format);
        return new Style(set, underlined, clickEvent, hoverEvent);
    }

    /** Underlined or not. */
    public Style m_131162_(Boolean underline) {
        return new Style(formats, underline, clickEvent, hoverEvent);
    }

    /** With this click action. */
    public Style m_131142_(ClickEvent click) {
        return new Style(formats, underlined, click, hoverEvent);
    }

    /** With this hover action. */
    public Style m_131144_(HoverEvent hover) {
        return new Style(formats, underlined, clickEvent, hover);
    }
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A chat text: its own text followed by its siblings. */
public interface Component extends Message {

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** No text. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}

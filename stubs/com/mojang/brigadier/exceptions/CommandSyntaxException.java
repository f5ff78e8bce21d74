// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that can't be parsed or run; its message goes back to whoever typed it. */
public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        // No stack trace is kept, unlike brigadier, which keeps one by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}

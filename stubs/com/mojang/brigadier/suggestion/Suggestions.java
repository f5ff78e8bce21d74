// Stand-in for Mojang's brigadier (Minecraft's command parser): only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The words offered for what is being typed. */
public record Suggestions(List<String> getList) {
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Suggests the words that start with what has been typed. */
public interface SharedSuggestionProvider {

    /**
     * Only the start of the whole word matches here; Minecraft also matches typed text that
     * follows an underscore inside the word.
     */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        words.filter(w -> w.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> words, SuggestionsBuilder builder) {
        return m_82981_(StreamSupport.stream(words.spliterator(), false), builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] words, SuggestionsBuilder builder) {
        return m_82981_(Arrays.stream(words), builder);
    }
}

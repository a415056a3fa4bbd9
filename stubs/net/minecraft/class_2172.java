// Stand-in for Minecraft's SharedSuggestionProvider (class_2172): completions from a list of words.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface class_2172 {
    /** suggest: each candidate that starts with what has been typed so far. */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String c : candidates) {
            if (c.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(c);
            }
        }
        return builder.buildFuture();
    }
}

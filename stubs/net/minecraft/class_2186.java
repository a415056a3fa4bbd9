// Stand-in for Minecraft's EntityArgument (class_2186): one player, by name, @s (the runner) or @p (nearest).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;

public class class_2186 implements ArgumentType<class_2186.Selector> {
    /** What was typed, resolved against the source when the command runs. */
    public record Selector(String text) {
    }

    private class_2186() {
    }

    /** player */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        class_2168 source = context.getSource();
        class_3222 found = switch (text) {
            case "@s" -> source.method_44023();
            case "@p" -> source.method_9225().method_18456().stream()
                    .min(Comparator.comparingDouble(p -> p.method_19538().method_1025(source.method_9222())))
                    .orElse(null);
            default -> source.method_9211().method_3760().method_14566(text);
        };
        if (found == null) {
            throw new CommandSyntaxException("No player was found", context.getInput(), context.getInput().length());
        }
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        // Only a player name, @s or @p is accepted here. The game's player argument also takes @a,
        // @e and @r, selector options in brackets, and UUIDs, and then requires the result to be a
        // single player.
        if (word.isEmpty() || (word.startsWith("@") && !word.equals("@s") && !word.equals("@p"))) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid player '" + word + "'", reader.getString(), start);
        }
        return new Selector(word);
    }
}

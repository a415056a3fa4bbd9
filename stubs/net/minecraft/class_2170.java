// Stand-in for Minecraft's Commands (class_2170): the server's Brigadier dispatcher and running command lines.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2170 {
    private static final Logger LOGGER = LoggerFactory.getLogger("commands");

    /** Command registration listeners (the loaders' registration events); run when the server makes its commands. */
    public static final List<Consumer<CommandDispatcher<class_2168>>> REGISTRATION_HOOKS = new ArrayList<>();
    /** Listeners on a parsed command about to run (Architectury CommandPerformEvent); true cancels it. */
    public static final List<Predicate<ParseResults<class_2168>>> PERFORM_HOOKS = new ArrayList<>();

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        for (Consumer<CommandDispatcher<class_2168>> hook : List.copyOf(REGISTRATION_HOOKS)) {
            hook.accept(dispatcher);
        }
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** performPrefixedCommand: runs the line (a leading '/' is dropped); errors go to the source in red. Returns the result, 0 on failure. */
    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<class_2168> parse = dispatcher.parse(line, source);
        for (Predicate<ParseResults<class_2168>> hook : List.copyOf(PERFORM_HOOKS)) {
            if (hook.test(parse)) {
                return 0;
            }
        }
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage() + " at position " + e.getCursor() + ": "
                    + line.substring(0, Math.min(e.getCursor(), line.length())) + "<--[HERE]"));
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: "
                    + e));
            return 0;
        }
    }
}

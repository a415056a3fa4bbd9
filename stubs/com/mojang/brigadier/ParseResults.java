// Stand-in for Brigadier's ParseResults: a parsed command line, ready to run or holding why it failed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import org.jetbrains.annotations.Nullable;

/**
 * One error and the command are held here; Brigadier's keeps a reader and per-node exceptions.
 */
public class ParseResults<S> {
    private final CommandContext<S> context;
    @Nullable
    private final Command<S> command;
    @Nullable
    private final CommandSyntaxException error;

    public ParseResults(CommandContext<S> context, @Nullable Command<S> command, @Nullable CommandSyntaxException error) {
        this.context = context;
        this.command = command;
        this.error = error;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    @Nullable
    Command<S> command() {
        return command;
    }

    @Nullable
    public CommandSyntaxException getError() {
        return error;
    }
}

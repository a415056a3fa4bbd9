// Stand-in for Brigadier's CommandDispatcher: registers literal trees and runs a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the whole line: the command at its end, or why there is none. */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandContext<S> context = new CommandContext<>(source, input, args);
        try {
            CommandNode<S> end = walk(root, reader, source, args);
            if (end == root || end.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
            }
            return new ParseResults<>(context, end.getCommand(), null);
        } catch (CommandSyntaxException e) {
            return new ParseResults<>(context, null, e);
        }
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) {
            throw parse.getError();
        }
        return parse.command().run(parse.getContext());
    }

    /** Parses the whole line and runs the command at its end; bad or incomplete input throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Completions for the last (partial) word of the line, from literals and argument suggests. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Splits at the last space instead of parsing with the reader, unlike Brigadier, so quoted
        // words that hold spaces are cut.
        int cut = input.lastIndexOf(' ');
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        if (cut >= 0) {
            try {
                node = walk(root, new StringReader(input.substring(0, cut)), source, args);
            } catch (CommandSyntaxException e) {
                return new SuggestionsBuilder(input, cut + 1).buildFuture();
            }
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, cut + 1);
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().startsWith(builder.getRemaining())) {
                    out.add(literal.getLiteral());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null) {
                try {
                    SuggestionsBuilder sub = new SuggestionsBuilder(input, cut + 1);
                    out.addAll(arg.getCustomSuggestions().getSuggestions(
                            new CommandContext<>(source, input, args), sub).join().getList());
                } catch (CommandSyntaxException ignored) {
                    // A provider that fails offers nothing.
                }
            }
        }
        out.forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** Follows the words of the line down the tree; returns the deepest node reached. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace", reader.getString(), start);
            }
            reader.skip();
        }
        int begin = reader.getCursor();
        CommandSyntaxException error = null;
        boolean errorFromLiteral = false;
        CommandNode<S> incomplete = null;
        Map<String, Object> incompleteArgs = null;
        // Tries every usable child in order and returns the first branch ending at a command.
        // Brigadier, when the next word matches a literal child, tries only that literal.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(begin);
            Map<String, Object> tried = new HashMap<>(args);
            try {
                child.parse(reader, tried);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument",
                            reader.getString(), reader.getCursor());
                }
                CommandNode<S> end = walk(child, reader, source, tried);
                if (end.getCommand() != null) {
                    args.putAll(tried);
                    return end;
                }
                if (incomplete == null) {
                    incomplete = end;
                    incompleteArgs = tried;
                }
            } catch (CommandSyntaxException e) {
                // The error that got furthest wins; at the same place, an argument's beats a literal mismatch.
                boolean literal = child instanceof LiteralCommandNode && reader.getCursor() == begin;
                if (error == null || e.getCursor() > error.getCursor()
                        || (e.getCursor() == error.getCursor() && errorFromLiteral && !literal)) {
                    error = e;
                    errorFromLiteral = literal;
                }
            }
        }
        if (incomplete != null) {
            args.putAll(incompleteArgs);
            return incomplete;
        }
        reader.setCursor(start);
        throw error != null ? error
                : new CommandSyntaxException("Unknown or incomplete command", reader.getString(), begin);
    }
}

// Stand-in for Minecraft's MutableComponent (class_5250): a text part with a style and appended siblings.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_5250 implements class_2561 {
    /** The game's language: every assets/<namespace>/lang/en_us.json on the classpath. */
    private static final Map<String, String> LANGUAGE = load();
    /** Minecraft's format arguments: %s, %1$s and %%. */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key != null ? format(LANGUAGE.getOrDefault(key, key)) : literal);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** Fills the template's arguments; a component argument is shown by its own text. */
    private String format(String template) {
        // A missing argument becomes empty text, and any letter after % is filled like %s;
        // Minecraft's TranslatableContents instead shows the raw template on a bad index or a
        // letter other than s.
        int[] next = {0};
        return ARG.matcher(template).replaceAll(m -> {
            if (m.group(2).equals("%")) return "%";
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next[0]++;
            Object arg = i < args.length ? args[i] : "";
            return Matcher.quoteReplacement(arg instanceof class_2561 c ? c.getString() : String.valueOf(arg));
        });
    }

    /**
     * Always English: other language files and resource packs are never read, unlike the game's
     * Language, which follows the chosen language.
     */
    private static Map<String, String> load() {
        Map<String, String> language = new HashMap<>();
        try {
            for (URL assets : Collections.list(class_5250.class.getClassLoader().getResources("assets"))) {
                // The build's classpath roots holding assets are directories.
                if (!"file".equals(assets.getProtocol())) continue;
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(assets.toURI()))) {
                    for (Path namespace : namespaces) {
                        Path lang = namespace.resolve("lang/en_us.json");
                        if (!Files.exists(lang)) continue;
                        try (Reader in = Files.newBufferedReader(lang)) {
                            JsonParser.parseReader(in).getAsJsonObject().entrySet()
                                    .forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return language;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** append. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append(String): a literal sibling. */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /** setStyle. */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** withStyle(Style). */
    public class_5250 method_27696(class_2583 with) {
        return method_10862(with.applyTo(style));
    }

    /** withStyle(ChatFormatting). */
    public class_5250 method_27692(class_124 format) {
        return method_10862(style.applyFormat(format));
    }

    /** withStyle(ChatFormatting...). */
    public class_5250 method_27695(class_124... formats) {
        for (class_124 f : formats) style = style.applyFormat(f);
        return this;
    }

    @Override
    public String toString() {
        // Gives the plain text; Minecraft's MutableComponent.toString prints the contents,
        // siblings and style in a debug form instead.
        return getString();
    }
}

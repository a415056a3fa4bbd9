// Stand-in for Minecraft's MutableComponent (class_5250): a text part with a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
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
        StringBuilder sb = new StringBuilder(key != null ? key : literal);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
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
        return getString();
    }
}

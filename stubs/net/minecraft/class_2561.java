// Stand-in for Minecraft's Component (class_2561): chat text as literal or translatable parts.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** literal. */
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    /** translatable: keeps the key and no arguments. */
    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    /** translatable with arguments. */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    /** empty. */
    static class_5250 method_43473() {
        return method_43470("");
    }

    /** The plain text: literal text (or a translatable part's English text), then the siblings'. */
    String getString();

    /** getStyle. */
    class_2583 method_10866();

    /** getSiblings. */
    List<class_2561> method_10855();

    /** copy: a mutable copy with the same style and siblings. */
    class_5250 method_27661();
}

// Stand-in for Minecraft's FormattedCharSequence (class_5481): one wrapped line of text.
package net.minecraft;

public interface class_5481 {
    /** The line's plain text (what the game would draw). */
    String text();

    static class_5481 of(String text) {
        return () -> text;
    }
}

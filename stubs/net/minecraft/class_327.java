// Stand-in for Minecraft's Font (class_327): every character is 6 px wide; text wraps at word breaks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += 6;
        }
        return width;
    }

    public String method_27523(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += 6;
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /**
     * Only the plain getString() text is wrapped, so any style on the component is lost in the
     * returned lines, unlike Minecraft's Font, which keeps each part's style when it splits.
     */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(candidate) > maxWidth) {
                    lines.add(class_5481.of(line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
                while (method_1727(line.toString()) > maxWidth && line.length() > 1) {
                    String head = method_27523(line.toString(), maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(class_5481.of(head));
                    line = new StringBuilder(line.substring(head.length()));
                }
            }
            lines.add(class_5481.of(line.toString()));
        }
        return lines;
    }
}

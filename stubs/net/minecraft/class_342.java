// Stand-in for Minecraft's EditBox (class_342): a one-line text field that keeps its value and takes typed keys and chars.
package net.minecraft;

import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

public class class_342 extends class_339 {
    private final class_327 font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    @Nullable
    private class_2561 hint;
    @Nullable
    private Consumer<String> responder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1880(int length) {
        maxLength = length;
        if (value.length() > length) changeValue(value.substring(0, length), length);
    }

    public void method_47404(class_2561 hint) {
        this.hint = hint;
    }

    public void method_1863(Consumer<String> responder) {
        this.responder = responder;
    }

    public String method_1882() {
        return value;
    }

    public void method_1852(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changeValue(next, next.length());
    }

    public void method_1867(String text) {
        String clean = text.replace("\u00a7", "").replaceAll("[\\x00-\\x1f\\x7f]", "");
        int room = maxLength - value.length();
        if (room <= 0 || clean.isEmpty()) return;
        if (clean.length() > room) clean = clean.substring(0, room);
        String next = value.substring(0, cursor) + clean + value.substring(cursor);
        changeValue(next, cursor + clean.length());
    }

    /**
     * The responder runs only when the text really changes, unlike Minecraft's setValue, which
     * calls it every time, even with the same text.
     */
    private void changeValue(String next, int newCursor) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = Math.max(0, Math.min(newCursor, value.length()));
        if (changed && responder != null) responder.accept(value);
    }

    public boolean method_20315() {
        return field_22764 && method_25370();
    }

    /**
     * Only these six keys are handled, and modifiers are ignored: there is no selection, clipboard
     * or word-wise move as in Minecraft.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) return false;
        switch (keyCode) {
            case 259 -> {
                if (cursor > 0) changeValue(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case 261 -> {
                if (cursor < value.length()) changeValue(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (!method_20315()) return false;
        if (codePoint < 32 || codePoint == 127 || codePoint == '\u00a7') return false;
        method_1867(String.valueOf(codePoint));
        return true;
    }

    /**
     * The cursor always jumps to the end, unlike Minecraft, which puts it under the mouse.
     */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        cursor = value.length();
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) {
            graphics.method_25303(font, value, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0xE0E0E0);
        } else if (hint != null && !method_25370()) {
            graphics.method_27535(font, hint, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0x707070);
        }
    }
}

/*
 * Draws and handles an ally manager: init places a name box and an Add button and hands both to
 * the caller's widget sink, render paints two columns from ClientAllyList, and mouseClicked
 * hit-tests the same row geometry. Every action goes to the server as an AllyActionPayload through
 * Net.toServer. The panel keeps no ally data of its own and rereads the shared lists on each frame
 * and click. The layout fields are set only by init, so it must run before render or mouseClicked
 * give sensible positions.
 */
package com.dravovik.client;

import com.dravovik.network.AllyActionPayload;
import com.dravovik.network.AllyListPayload;
import com.dravovik.platform.Net;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/**
 * The ally manager drawn in the barrier guide screen.
 *
 * <p>Layout: a header, a name-entry box with an [Add]-by-name button, then two columns - your allies (click
 * `[x]` to remove) and the online players (click `[+]` to add).
 */
public final class AllyPanel {

    /**
     * Colours are ARGB values with a full 0xFF alpha byte.
     */
    private static final int TEXT = 0xFFE8F2F6;
    private static final int MUTED = 0xFF91A6AF;
    private static final int ADD = 0xFF72E39A;
    private static final int REMOVE = 0xFFFF6B74;
    /**
     * Rows are 12 pixels tall, and a column shows at most 8 entries. render and mouseClicked share
     * these limits, so any extra entries are neither drawn nor clickable.
     */
    private static final int ROW_H = 12;
    private static final int MAX_ROWS = 8;

    private final class_327 font;
    private int x;
    private int y;
    private int width;
    private class_342 nameField;
    private class_4185 addButton;

    public AllyPanel(class_327 font) {
        this.font = font;
    }

    /** Lays out the row at the pane's top; widgets are offered to the supplied sink. */
    public void init(int x, int y, int width, Consumer<class_339> sink) {
        this.x = x;
        this.y = y;
        this.width = width;

        // The box is width minus 46 pixels wide, which leaves room for the 42-pixel button at x +
        // width - 42 plus a 4-pixel gap. For a width of 200, the box is 154 wide and the button
        // starts at x + 158.
        this.nameField = new class_342(font, x, y + 10, width - 46, 16, class_2561.method_43470(""));
        this.nameField.method_1880(40);
        this.nameField.method_47404(class_2561.method_43470(""));
        sink.accept(this.nameField);

        this.addButton = class_4185.method_46430(class_2561.method_43470("Add"), b -> submitName())
                .method_46434(x + width - 42, y + 10, 42, 16).method_46431();
        sink.accept(this.addButton);
    }

    public void setVisible(boolean visible) {
        if (nameField != null) {
            nameField.field_22764 = visible;
        }
        if (addButton != null) {
            addButton.field_22764 = visible;
        }
    }

    /** Enter submits the name box; while the box is focused it keeps every key. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A hidden or uninitialised box passes every key on.
        if (nameField == null || !nameField.field_22764) {
            return false;
        }
        if (nameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Once focused, the box swallows every key it did not consume itself, so the screen's own
        // key handling stays out while typing.
        if (!nameField.method_20315()) {
            return false;
        }
        if (keyCode == 257 || keyCode == 335) {
            submitName();
        }
        return true;
    }

    private int listTop() {
        // The lists start 47 pixels below the panel top. This clears the header, the 16-pixel box
        // at y + 10, and the column titles drawn 11 pixels above this line.
        return y + 47;
    }

    private void submitName() {
        if (nameField == null) {
            return;
        }
        // Input that is empty after trimming sends nothing, and the box is cleared only after a
        // send.
        String name = nameField.method_1882().trim();
        if (!name.isEmpty()) {
            Net.toServer(AllyActionPayload.addByName(name));
            nameField.method_1852("");
        }
    }

    public void render(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51439(font, class_2561.method_43470("Allies"), x, y - 1, MUTED, false);

        int listTop = listTop();
        // Each column is width / 2 - 4 wide, and the online column starts at x + half + 8. For a
        // width of 200, half is 96 and that column starts at x + 104.
        int half = width / 2 - 4;
        graphics.method_51439(font, class_2561.method_43470("Your allies"), x, listTop - 11, MUTED, false);
        graphics.method_51439(font, class_2561.method_43470("Online"), x + half + 8, listTop - 11, MUTED, false);

        List<AllyListPayload.Entry> allies = ClientAllyList.allies();
        for (int i = 0; i < Math.min(MAX_ROWS, allies.size()); i++) {
            AllyListPayload.Entry entry = allies.get(i);
            int rowY = listTop + i * ROW_H;
            graphics.method_51439(font, class_2561.method_43470("[x]"), x, rowY, REMOVE, false);
            // The name starts 18 pixels right of the marker, with half - 22 passed as its width.
            graphics.method_51433(font, font.method_27523(displayName(entry), half - 22), x + 18, rowY, TEXT, false);
        }
        if (allies.isEmpty()) {
            graphics.method_51439(font, class_2561.method_43470("(none)"), x, listTop, MUTED, false);
        }

        List<AllyListPayload.Entry> online = ClientAllyList.online();
        int onlineX = x + half + 8;
        for (int i = 0; i < Math.min(MAX_ROWS, online.size()); i++) {
            AllyListPayload.Entry entry = online.get(i);
            int rowY = listTop + i * ROW_H;
            graphics.method_51439(font, class_2561.method_43470("[+]"), onlineX, rowY, ADD, false);
            graphics.method_51433(font, font.method_27523(entry.name(), half - 22), onlineX + 18, rowY, TEXT, false);
        }
        if (online.isEmpty()) {
            graphics.method_51439(font, class_2561.method_43470("(no others online)"), onlineX, listTop, MUTED, false);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; any other button returns false.
        if (button != 0) {
            return false;
        }
        int listTop = listTop();
        int half = width / 2 - 4;

        List<AllyListPayload.Entry> allies = ClientAllyList.allies();
        for (int i = 0; i < Math.min(MAX_ROWS, allies.size()); i++) {
            int rowY = listTop + i * ROW_H;
            // Only the 16-pixel-wide marker area at a row's left edge counts as a hit, so clicking
            // the name text does nothing.
            if (hit(mouseX, mouseY, x, rowY)) {
                // Nothing changes locally; the row disappears only when ClientAllyList is next
                // written.
                Net.toServer(AllyActionPayload.remove(allies.get(i).id()));
                return true;
            }
        }

        List<AllyListPayload.Entry> online = ClientAllyList.online();
        int onlineX = x + half + 8;
        for (int i = 0; i < Math.min(MAX_ROWS, online.size()); i++) {
            int rowY = listTop + i * ROW_H;
            if (hit(mouseX, mouseY, onlineX, rowY)) {
                Net.toServer(AllyActionPayload.addByUuid(online.get(i).id()));
                return true;
            }
        }
        return false;
    }

    private static boolean hit(double mouseX, double mouseY, int boxX, int boxY) {
        return mouseX >= boxX && mouseX < boxX + 16 && mouseY >= boxY && mouseY < boxY + ROW_H;
    }

    private static String displayName(AllyListPayload.Entry entry) {
        // A null or blank name falls back to the first 8 characters of the id's string form.
        return entry.name() != null && !entry.name().isBlank() ? entry.name() : entry.id().toString().substring(0, 8);
    }
}

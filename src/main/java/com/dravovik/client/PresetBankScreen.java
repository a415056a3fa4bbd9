/*
 * Shows the bank's stored design names in a scrollable, clickable list on the left and a detail
 * pane with action buttons on the right. open either builds the screen, taking the target slot
 * from an open BarrierEditorScreen, or pushes a newer payload into the bank already showing. Each
 * action button goes through send, which packs an action code, the selected index, the target
 * slot, the admin flag and the name field's text into one payload for the server. selected and
 * scroll index into the payload's name list and are clamped when it changes, and closing returns
 * to the screen the bank was opened over.
 */
package com.dravovik.client;

import com.dravovik.data.CustomPreset;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.PresetBankPayload;
import com.dravovik.platform.Net;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * The barrier preset bank: a list of stored designs, a detail pane for the
 * selected one, and actions that run server-side against the chosen preset slot.
 */
public class PresetBankScreen extends class_437
{
    /**
     * Packed colour values passed straight to the text and fill calls; ACCENT also draws the panel
     * frame and the selected name.
     */
    private static final int TEXT = -1510666;
    private static final int MUTED = -7231825;
    private static final int ACCENT = -9905678;
    /**
     * Row height in pixels, shared by the click hit-test and the row drawing so both line up;
     * VISIBLE_ROWS caps how many rows show at once.
     */
    private static final int ROW_H = 13;
    private static final int VISIBLE_ROWS = 8;

    /**
     * Not final, because open swaps in a newer payload while the screen stays up.
     */
    private PresetBankPayload data;
    private final class_437 parent;
    /**
     * Zero-based target slot from 0 to 2, shown to the player one higher.
     */
    private int liveSlot;
    /**
     * -1 means no selection; otherwise an index into the payload's names, also used to pick from
     * its presets.
     */
    private int selected = -1;
    /**
     * Index of the first visible row.
     */
    private int scroll;
    private class_342 nameField;
    private int panelX, panelY, panelW, panelH, listW;

    /** Opens the bank fresh, or applies fresh state to a bank already open. */
    public static void open(PresetBankPayload payload)
    {
        class_310 mc = class_310.method_1551();
        // Reusing the open bank keeps its parent, slot and scroll; selected drops to the new last
        // index, e.g. 5 with three names becomes 2, and an empty list gives -1.
        if (mc.field_1755 instanceof PresetBankScreen bank)
        {
            bank.data = payload;
            bank.selected = Math.min(bank.selected, payload.names().size() - 1);
            bank.clampScroll();
            return;
        }
        // A bank opened over the barrier editor targets the editor's current slot; from anywhere
        // else it starts at slot 0.
        int slot = mc.field_1755 instanceof BarrierEditorScreen editor ? editor.currentSlot() : 0;
        mc.method_1507(new PresetBankScreen(payload, mc.field_1755, slot));
    }

    private PresetBankScreen(PresetBankPayload data, class_437 parent, int liveSlot)
    {
        // Admin payloads get a distinct title; the same flag is forwarded with every action.
        super(class_2561.method_43470(data.admin() ? "Admin Preset Bank" : "Preset Bank"));
        this.data = data;
        this.parent = parent;
        this.liveSlot = liveSlot;
    }

    @Override
    protected void method_25426()
    {
        // The panel caps at 360 by 236 and shrinks to leave 4 px each side on small windows; on a
        // 400-wide window panelW is 360, panelX 20 and listW 174.
        panelW = Math.min(360, field_22789 - 8);
        panelH = Math.min(236, field_22790 - 8);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        listW = panelW / 2 - 6;

        // The name field sits under the design list, with the store button below it.
        nameField = new class_342(field_22793, panelX + 8, panelY + 190, listW, 16, class_2561.method_43473());
        nameField.method_1880(64);
        nameField.method_47404(class_2561.method_43470("name"));
        method_37063(nameField);
        // Store passes index 0 only as filler: send skips the index check for action 1, so storing
        // works with nothing selected.
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Store preset " + (liveSlot + 1)), b -> send(1, 0))
            .method_46434(panelX + 8, panelY + 210, listW, 16).method_46431());

        // The right column starts 3 px past the divider drawn at listW + 11; with listW 174 and
        // panelW 360, rightW is 164 and each half-width button 80 with a 4 px gap.
        int rightX = panelX + listW + 14;
        int rightW = panelW - listW - 22;
        int half = rightW / 2 - 2;
        int h = 16;
        int step = 20;
        // Four button rows ending level with the name field.
        int y = panelY + 190 - step * 3;
        // Slot cycles through the live slots; everything else acts on the list.
        method_37063(class_4185.method_46430(class_2561.method_43470("Preset " + (liveSlot + 1)),
                b -> cycleSlot()).method_46434(rightX, y, half, h).method_46431());
        // Button rows sit at panelY + 130, 150, 170 and 190; each action passes the current
        // selected value, which send drops when it is out of range.
        method_37063(class_4185.method_46430(class_2561.method_43470("Swap"),
                b -> send(5, selected)).method_46434(rightX + half + 4, y, half, h).method_46431());
        y += step;
        method_37063(class_4185.method_46430(class_2561.method_43470("Load"),
                b -> send(2, selected)).method_46434(rightX, y, half, h).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Delete"),
                b -> send(3, selected)).method_46434(rightX + half + 4, y, half, h).method_46431());
        y += step;
        method_37063(class_4185.method_46430(class_2561.method_43470("Import"),
                b -> openImport()).method_46434(rightX, y, half, h).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Export"),
                b -> shareSelected(false)).method_46434(rightX + half + 4, y, half, h).method_46431());
        y += step;
        method_37063(class_4185.method_46430(class_2561.method_43470("Rename"),
                b -> send(4, selected)).method_46434(rightX, y, half, h).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Share"),
                b -> shareSelected(true)).method_46434(rightX + half + 4, y, half, h).method_46431());
        // Done spans the whole right column on the same line as the Store button.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"),
                b -> method_25419()).method_46434(rightX, panelY + 210, rightW, h).method_46431());
    }

    /** Lower limit for the detail pane's modifier text. */
    private int actionsTop()
    {
        // Measured from the panel top so the limit moves with the panel.
        return panelY + 96;
    }

    private void cycleSlot()
    {
        // Wraps 2 back to 0; the rebuild that follows is needed because the Store and Preset
        // labels embed liveSlot when the buttons are created.
        liveSlot = (liveSlot + 1) % 3;
        method_41843();
    }

    /** Opens the paste dialog for a design code. */
    private void openImport()
    {
        // The entry screen gets this bank as its parent, so cancelling it comes back here.
        field_22787.method_1507(new PresetCodeEntryScreen(this));
    }

    private void send(int action, int index)
    {
        // Every action but store needs an index inside the current name list; with nothing
        // selected (-1), Load, Delete, Rename and Swap send nothing.
        if (action != 1 && (index < 0 || index >= data.names().size())) return;
        // The name field's text rides along with every action, not just store and rename.
        Net.toServer(new PresetBankActionPayload(action, index, liveSlot, data.admin(), nameField.method_1882()));
    }

    private void shareSelected(boolean chat)
    {
        if (selected < 0 || selected >= data.names().size()) return;
        // Share sends code 6 and Export code 7; the bank closes after sending, but only when a
        // design was selected.
        send(chat ? 6 : 7, selected);
        method_25419();
    }

    private void clampScroll()
    {
        // With 11 names the maximum is 3, so scroll stays within 0 to 3; with 8 or fewer it is
        // pinned at 0.
        int max = Math.max(0, data.names().size() - VISIBLE_ROWS);
        scroll = Math.max(0, Math.min(scroll, max));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY)
    {
        // Only a list longer than the visible rows scrolls; each wheel event then moves one row
        // whatever its size, positive deltaY moving toward the top, and the event is consumed.
        if (data.names().size() > VISIBLE_ROWS)
        {
            scroll -= (int) Math.signum(deltaY);
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button)
    {
        int top = panelY + 38;
        // Row r spans panelY + 38 + 13r for 13 px inside the list column, the same geometry the
        // rows are drawn with; any mouse button selects.
        for (int row = 0; row < Math.min(VISIBLE_ROWS, data.names().size() - scroll); row++)
        {
            int y = top + row * ROW_H;
            if (mouseX >= panelX + 8 && mouseX < panelX + 8 + listW && mouseY >= y && mouseY < y + ROW_H)
            {
                selected = scroll + row;
                // Copying the name into the field lets Rename start from the current name.
                nameField.method_1852(data.names().get(selected));
                return true;
            }
        }
        // Clicks off the rows go on to the buttons and the name field.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers)
    {
        // While the name field is focused, every key except Escape belongs to the field.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && nameField != null && nameField.method_20315())
        {
            if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            return true;    // swallow the rest so screen hotkeys don't fire
        }
        // Escape, or any key while the field is unfocused, gets the default handling, so Escape
        // still leaves the screen while typing.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419()
    {
        // Returns to the screen the bank was opened over; Done, Share and Export all end here.
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25394(g, mouseX, mouseY, partialTick);
        g.method_27535(field_22793, field_22785, panelX + 8, panelY + 8, TEXT);
        // The count is right-aligned by its measured width and switches colour once names reach
        // capacity, e.g. 10/10.
        String count = data.names().size() + "/" + data.capacity() + " stored";
        g.method_25303(field_22793, count, panelX + panelW - 8 - field_22793.method_1727(count),
                panelY + 8, data.names().size() >= data.capacity() ? -10134 : MUTED);
        g.method_25303(field_22793, "Stored designs", panelX + 8, panelY + 26, MUTED);

        int top = panelY + 38;
        // The placeholder takes the first row's spot; the row loop then draws nothing.
        if (data.names().isEmpty())
        {
            g.method_25303(field_22793, "(empty)", panelX + 8, top, MUTED);
        }
        for (int row = 0; row < Math.min(VISIBLE_ROWS, data.names().size() - scroll); row++)
        {
            // idx maps the visible row back into the full list through scroll.
            int idx = scroll + row;
            int y = top + row * ROW_H;
            if (idx == selected)
            {
                // Low-alpha highlight behind the selected row.
                g.method_25294(panelX + 8, y - 1, panelX + 8 + listW, y + ROW_H - 2, 0x40FFFFFF);
            }
            // Names are trimmed to the list width less 8 px, matching the 4 px text indent.
            g.method_25303(field_22793, field_22793.method_27523(data.names().get(idx), listW - 8),
                    panelX + 12, y, idx == selected ? ACCENT : TEXT);
        }

        // Storage sources, up to three.
        List<String> sources = data.sources();
        // Source lines start at panelY + 156 and step 9 px, so three of them end above the name
        // field at panelY + 190.
        int sourceY = panelY + 146;
        g.method_25303(field_22793, "Storage from", panelX + 8, sourceY, MUTED);
        sourceY += 10;
        if (sources.isEmpty())
        {
            g.method_25303(field_22793, "(none)", panelX + 12, sourceY, MUTED);
        }
        for (int i = 0; i < Math.min(sources.size(), 3); i++)
        {
            g.method_25303(field_22793, field_22793.method_27523(sources.get(i), listW), panelX + 12, sourceY, TEXT);
            sourceY += 9;
        }

        // Detail pane for the selected preset.
        int rightX = panelX + listW + 14;
        g.method_25303(field_22793, "Selected", rightX, panelY + 26, MUTED);
        // The bound check uses presets, not names, so a selection with no matching preset shows
        // the placeholder.
        if (selected >= 0 && selected < data.presets().size())
        {
            CustomPreset p = data.presets().get(selected);
            int y = panelY + 40;
            // Radius prints with no decimals, e.g. 12.6 as r13.
            g.method_25303(field_22793, pretty(p.shape) + String.format("  r%.0f", p.radius), rightX, y, TEXT);
            y += 11;
            g.method_25303(field_22793, "Integrity " + p.integrityLevel, rightX, y, TEXT);
            y += 11;
            // Singular only for exactly one modifier; zero reads as 0 modifiers.
            g.method_25303(field_22793, p.modifiers.size() + " modifier" + (p.modifiers.size() == 1 ? "" : "s"), rightX, y, TEXT);
            y += 11;
            // Keys keep the preset map's iteration order and are wrapped to the detail pane's
            // width.
            String mods = String.join(", ", p.modifiers.keySet().stream()
                    .map(PresetBankScreen::pretty).toList());
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(mods), panelW - listW - 22))
            {
                // Lines begin at panelY + 73 and step 9 px, and this limit is panelY + 84, so at
                // most two wrapped lines show (73 and 82).
                if (y > actionsTop() - 12) break;
                g.method_35720(field_22793, line, rightX, y, MUTED);
                y += 9;
            }
        }
        else
        {
            g.method_25303(field_22793, "Pick a design on the left", rightX, panelY + 40, MUTED);
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25420(g, mouseX, mouseY, partialTick);
        // Fills the panel, then draws 1 px accent edges along all four sides.
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -401599720);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 1, ACCENT);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, ACCENT);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, ACCENT);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, ACCENT);
        // Column divider between the preset list and the detail pane.
        g.method_25294(panelX + listW + 11, panelY + 24, panelX + listW + 12, panelY + panelH - 8, 0x40FFFFFF);
    }

    private static String pretty(String id)
    {
        // Underscores become spaces and each word gets an upper-case first letter, the rest
        // unchanged: thorn_shell gives Thorn Shell, and doubled or edge underscores leave empty
        // pieces that are skipped.
        StringBuilder out = new StringBuilder();
        for (String word : id.replace('_', ' ').split(" "))
        {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }
}

/*
 * Shows a server-sent preview of a shared design and lets the player copy it into one of three
 * preset slots or store it in the bank. open puts a fresh preview over whatever is showing, but a
 * preview that replaces another inherits that one's parent, so closing skips past earlier
 * previews. Drawing runs top-down from the payload: title and sharer, shape and size, integrity in
 * Roman numerals, the point budget, a two-column modifier list and the server's notes, which stop
 * before the buttons. The frame takes the preset's first colour.
 */
package com.dravovik.client;

import com.dravovik.data.CustomPreset;
import com.dravovik.network.ImportPresetPayload;
import com.dravovik.network.PresetPreviewPayload;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The preview dialog for a shared Barrier design: shape, size, integrity, the
 * point budget, the modifiers and the server's notes. Buttons copy the design
 * into a preset slot or store it in the bank.
 */
public class PresetImportScreen extends class_437
{
    private static final int TEXT = -1510666;
    private static final int MUTED = -7231825;
    private static final int WARN = -10134;
    private static final int GOOD = -9247846;
    /**
     * Index 0 is never shown because levels below 1 print differently; levels above 10 clamp to X.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final PresetPreviewPayload data;
    private final class_437 parent;
    private int panelX, panelY, panelW, panelH;

    /** Opens the preview over the current screen, keeping the parent of a preview it replaces. */
    public static void open(PresetPreviewPayload data)
    {
        class_310 mc = class_310.method_1551();
        // With a chain like bank, code entry, preview A, preview B, closing B goes straight back
        // to the code entry.
        class_437 parent = mc.field_1755 instanceof PresetImportScreen existing
                ? existing.parent : mc.field_1755;
        mc.method_1507(new PresetImportScreen(data, parent));
    }

    private PresetImportScreen(PresetPreviewPayload data, class_437 parent)
    {
        super(class_2561.method_43470("Shared Barrier Design"));
        this.data = data;
        this.parent = parent;
    }

    @Override
    protected void method_25426()
    {
        panelW = Math.min(320, field_22789 - 8);
        panelH = Math.min(210, field_22790 - 8);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // Copy buttons are 76 px wide at 80 px steps, 44 px above the bottom; the loop index is
        // the zero-based slot, shown one higher.
        for (int i = 0; i < 3; i++)
        {
            final int slot = i;
            method_37063(class_4185.method_46430(class_2561.method_43470("Copy to " + (i + 1)),
                            b -> copyInto(slot))
                    .method_46434(panelX + 8 + i * 80, panelY + panelH - 44, 76, 16).method_46431());
        }
        // Bank storage is offered only when the bank has slots.
        if (data.bankSlots() > 0)
        {
            method_37063(class_4185.method_46430(class_2561.method_43470("Store in bank"),
                            b -> storeInBank())
                    .method_46434(panelX + 8, panelY + panelH - 22, 96, 16).method_46431());
        }
        // Close sits at the right of the bottom row, beside the optional bank button.
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(panelX + panelW - 62, panelY + panelH - 22, 54, 16).method_46431());
    }

    private void copyInto(int slot)
    {
        // The server gets the preset's copy() with the slot, while the editor is told about the
        // same slot with the preset object itself; the dialog then closes to its parent.
        Net.toServer(new SaveBarrierPresetPayload(slot, false, data.preset().copy()));
        BarrierEditorScreen.copied(slot, data.preset());
        method_25419();
    }

    private void storeInBank()
    {
        // Resends the original code with true, where the entry screen sends false to ask for the
        // preview, instead of sending the preset.
        Net.toServer(new ImportPresetPayload(data.code(), true));
        method_25419();
    }

    @Override
    public void method_25419()
    {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25394(g, mouseX, mouseY, partialTick);
        CustomPreset p = data.preset();
        int y = panelY + 7;
        g.method_27535(field_22793, field_22785, panelX + 8, y, TEXT);
        // An empty sharer hides the credit; otherwise it is right-aligned on the title line.
        if (!data.sharer().isEmpty())
        {
            String from = "from " + data.sharer();
            g.method_25303(field_22793, from, panelX + panelW - 8 - field_22793.method_1727(from), y, MUTED);
        }
        y += 17;
        g.method_25303(field_22793, "Shape: " + pretty(p.shape) + String.format("   Size: %.0f blocks", p.radius), panelX + 8, y, TEXT);
        y += 11;
        // Integrity 3 prints III, 14 prints X, and 0 or less prints none.
        g.method_25303(field_22793, "Integrity: " + (p.integrityLevel > 0 ? ROMAN[Math.min(p.integrityLevel, ROMAN.length - 1)] : "none"), panelX + 8, y, TEXT);
        y += 11;
        String points = "Points: " + data.spentPoints() + "/" + data.totalPoints();
        // Spending exactly the budget still shows as GOOD; only going over switches colour.
        g.method_25303(field_22793, points, panelX + 8, y, data.spentPoints() > data.totalPoints() ? -42406 : GOOD);
        y += 14;

        g.method_25303(field_22793, "Modifiers", panelX + 8, y, MUTED);
        y += 11;
        if (p.modifiers.isEmpty())
        {
            g.method_25303(field_22793, "(none)", panelX + 12, y, MUTED);
            y += 10;
        }
        else
        {
            // Two columns, in the preset's modifier order.
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : p.modifiers.entrySet())
            {
                // Level 1 shows the bare name; higher levels add a numeral, e.g. level 2 gives II.
                names.add(pretty(entry.getKey())
                        + (entry.getValue() > 1 ? " " + ROMAN[Math.min(entry.getValue(), ROMAN.length - 1)] : ""));
            }
            // half rounds up, so five modifiers fill three rows on the left and two on the right;
            // the non-empty branch keeps half at least 1 for the division below.
            int half = (names.size() + 1) / 2;
            for (int i = 0; i < names.size(); i++)
            {
                int column = i / half;
                g.method_25303(field_22793, field_22793.method_27523(names.get(i), panelW / 2 - 20),
                        panelX + 12 + column * (panelW / 2), y + i % half * 10, TEXT);
            }
            // The block takes half rows of 10 px, the taller left column's height.
            y += half * 10;
        }

        // Server notes about the import.
        y += 6;
        for (String note : data.notes())
        {
            if (y > panelY + panelH - 52) break;    // stop before the button row
            // Notes starting with the exact-copy text use GOOD, every other note WARN.
            g.method_25303(field_22793, field_22793.method_27523(note, panelW - 16), panelX + 8, y,
                    note.startsWith("Copied exact design") ? GOOD : WARN);
            y += 10;
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25420(g, mouseX, mouseY, partialTick);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -401599720);
        // OR-ing in a full alpha byte makes the preset's first colour opaque; with no colours a
        // fixed fallback is used.
        int accent = 0xFF000000 | (data.preset().colors.length > 0 ? data.preset().colors[0] : 11559167);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 1, accent);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, accent);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, accent);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, accent);
    }

    private static String pretty(String id)
    {
        StringBuilder out = new StringBuilder();
        // Same word capitalising as in PresetBankScreen: underscores split words and empty pieces
        // are dropped.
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

/*
 * Lets the player paste a design code into one focused text field and sends it, trimmed, to the
 * server for a preview. A change listener keeps the Preview button in step with the field, and
 * Enter in the field takes the same path through submit. Cancelling returns to the screen that
 * created this one, while sending a code leaves this screen open.
 */
package com.dravovik.client;

import com.dravovik.network.ImportPresetPayload;
import com.dravovik.platform.Net;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The import text box. Paste lands via the EditBox's Ctrl+V; Enter previews.
 */
public class PresetCodeEntryScreen extends class_437
{
    private final class_437 parent;
    private class_342 codeField;
    private class_4185 submitButton;
    private int panelX, panelY, panelW, panelH;

    public PresetCodeEntryScreen(class_437 parent)
    {
        super(class_2561.method_43470("Import Barrier Design"));
        this.parent = parent;
    }

    @Override
    protected void method_25426()
    {
        // Capped at 280 wide with a fixed 96 px height, centred in the window.
        panelW = Math.min(280, field_22789 - 8);
        panelH = 96;
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // Roomy length cap so long design codes fit.
        codeField = new class_342(field_22793, panelX + 10, panelY + 38, panelW - 20, 18, class_2561.method_43473());
        codeField.method_1880(4096);
        codeField.method_1863(text ->
        {
            // The listener is attached before submitButton is assigned below, so the null check
            // covers a change arriving before the button exists.
            if (submitButton != null)
            {
                // Whitespace-only text counts as empty, matching the trim in submit.
                submitButton.field_22763 = !text.trim().isEmpty();
            }
        });
        method_37063(codeField);
        method_48265(codeField);    // auto-focus: Ctrl+V pastes straight away

        submitButton = class_4185.method_46430(class_2561.method_43470("Preview"),
                        b -> submit())
                .method_46434(panelX + panelW - 130, panelY + panelH - 24, 60, 16).method_46431();
        // Set false to match the field, which starts empty.
        submitButton.field_22763 = false;
        method_37063(submitButton);
        // Cancel ends 10 px inside the panel's right edge, flush with the field, with Preview 4 px
        // to its left.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"),
                        b -> method_25419())
                .method_46434(panelX + panelW - 66, panelY + panelH - 24, 56, 16).method_46431());
    }

    private void submit()
    {
        String code = codeField.method_1882().trim();
        // Nothing is sent when the trimmed text is empty, so Enter on a blank field does nothing.
        if (code.isEmpty()) return;
        // Validation and the preview happen server-side.
        Net.toServer(new ImportPresetPayload(code, false));
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers)
    {
        // Enter in the focused code field requests the preview.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && codeField.method_25370())
        {
            submit();
            return true;
        }
        // Other keys, or Enter while focus is elsewhere, take the default handling.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419()
    {
        // Goes back to the screen passed in, the bank when opened from its Import button.
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25394(g, mouseX, mouseY, partialTick);
        // Same colour values as PresetBankScreen's TEXT and MUTED.
        g.method_27535(field_22793, field_22785, panelX + 10, panelY + 10, -1510666);
        g.method_25303(field_22793, "Paste a code (Ctrl+V)", panelX + 10, panelY + 26, -7231825);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25420(g, mouseX, mouseY, partialTick);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -401599720);
        // Same value as PresetBankScreen's ACCENT, so both dialogs share a frame colour.
        int accent = -9905678;
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 1, accent);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, accent);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, accent);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, accent);
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }
}

/*
 * Client screen for a barrier anchor that edits a design (size or six cube face spans, shape, up
 * to three palette colors, opacity, particles, grid, modifier levels and per-modifier targets) and
 * shows live status across Setup, Modifiers, Whitelist and Info pages. The constructor copies the
 * menu's design snapshot into local fields. Setup builds every widget from those fields, and
 * updateControls reconciles visibility, enabled state, position and labels with the current page
 * and menu flags. Design edits set designDirty, and the per-tick hook then sends the whole design
 * as one AnchorDesignPayload. Activation, access, infinite-health and redstone actions go through
 * numbered menu button clicks instead, and the Info page is reachable only while the menu reports
 * the barrier active.
 */
package com.dravovik.client.anchor;

import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.client.AllyPanel;
import com.dravovik.client.BarrierGuideScreen;
import com.dravovik.client.ClientBarrierPreview;
import com.dravovik.client.ClientGuideConfig;
import com.dravovik.events.BarrierFilters;
import com.dravovik.network.AnchorDesignPayload;
import com.dravovik.platform.Net;
import com.dravovik.util.HealthRounding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Anchor management screen with Setup, Modifiers, Whitelist and Info pages. Only the Setup page shows
 * and accepts the inventory slots.
 */
public final class BarrierAnchorScreen extends class_465<BarrierAnchorMenu> {
    /**
     * Total screen size in pixels; widget positions below are offsets from the screen's top-left
     * corner (field_2776, field_2800).
     */
    private static final int IMAGE_WIDTH = 352;
    private static final int IMAGE_HEIGHT = 282;
    /**
     * The shared content panel spans y 29 to 186 relative to the screen; 186 is also the lower
     * limit openTargetMenu checks before flipping a menu above its row.
     */
    private static final int PANEL_TOP = 29;
    private static final int PANEL_HEIGHT = 157;

    /**
     * These colors are ARGB with alpha in the top byte, unlike PALETTE, which holds plain RGB.
     */
    private static final int BACKGROUND = 0xF2141822;
    private static final int PANEL = 0xF51B2230;
    private static final int PANEL_INNER = 0xE9111620;
    private static final int BORDER = 0xFF526B7A;
    private static final int BORDER_DARK = 0xFF273642;
    private static final int ACCENT = 0xFF68D9F2;
    private static final int ACCENT_DARK = 0xFF245B6B;
    private static final int TEXT = 0xFFE8F2F6;
    private static final int MUTED = 0xFF91A6AF;
    private static final int SUCCESS = 0xFF72E39A;
    private static final int WARNING = 0xFFFFCB63;
    private static final int DANGER = 0xFFFF6B74;
    // Selectable barrier colors, as 0xRRGGBB.
    private static final int[] PALETTE = {
            0xFF3A5E, 0xDC143C, 0x8B0000, 0xFF4500, 0xFF6A2A, 0xFF8C00,
            0xFFD86A, 0xFFE84A, 0xFF9AE5, 0x8B5A2B, 0x7CFF6A, 0x0FA958, 0x145A32,
            0x3AE8C8, 0x68E0FF, 0x4A90FF, 0x1B3B6F, 0xB060FF, 0x7A1FA2,
            0x2E1065, 0xFFFFFF, 0x9AA4B2, 0x36393F, 0x0D0D12
    };
    /**
     * Swatch grid: 12 columns on a 12 px pitch with 10 px squares, so the 2 px gaps between
     * squares do not register clicks; the 24 palette entries fill two rows starting at (180, 42).
     */
    private static final int SWATCH_PITCH = 12;
    private static final int SWATCH_SIZE = 10;
    private static final int SWATCH_COLS = 12;
    private static final int SWATCH_X = 180;
    private static final int SWATCH_Y = 42;
    /**
     * Level numerals indexed by level; index 0 is empty, and renderModifiersPage clamps higher
     * levels to X.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private static final int LEFT_X = 14;
    private static final int RIGHT_X = 180;
    private static final int STATS_Y = 190;
    private static final int INFO_TAB_END = 244;
    /**
     * Modifier grid: two columns 161 px apart and ten 13 px rows starting at y 48, so one page
     * holds 20 modifiers.
     */
    private static final int MOD_COL_W = 161;
    private static final int MOD_ROWS_Y = 48;
    private static final int MOD_ROW_H = 13;
    private static final int MOD_ROWS_PER_COLUMN = 10;
    private static final int MOD_PER_PAGE = MOD_ROWS_PER_COLUMN * 2;
    /**
     * Modifier ids whose rows get a chevron that opens a target menu; menuOptions picks each one's
     * menu contents.
     */
    private static final java.util.List<String> TARGETABLE = java.util.List.of("containment", "block_entry", "alert_owner", "elemental_resistance");
    private static final String ALERT_ID = "alert_owner";
    private static final java.util.List<String> TARGET_CATEGORIES =
            java.util.List.of("players", "hostile_mobs", "neutral_mobs", "passive_mobs");
    /**
     * What targetsFor reports, and what toggleTarget starts from, when a modifier has no stored
     * choice, so every category counts as targeted until the player narrows it.
     */
    private static final java.util.List<String> DEFAULT_TARGETS =
            java.util.List.of("players", "hostile_mobs", "neutral_mobs", "passive_mobs");
    /**
     * Target menu geometry: 118 px wide, one 12 px row per option below a 14 px heading area;
     * menuHeight adds 16 px to the option rows.
     */
    private static final int TARGET_MENU_W = 118;
    private static final int TARGET_ROW_H = 12;
    private static final int TARGET_ICON_W = 12;

    /**
     * One visible modifier row on the current page; x and y are relative to the screen origin, and
     * maxLevel and fuelPerLevel come from the snapshot's option.
     */
    private record Row(String id, int maxLevel, long fuelPerLevel, int x, int y) {}

    private enum Page {
        SETUP,
        MODIFIERS,
        WHITELIST,
        INFO
    }

    /**
     * Current page; the per-tick hook forces it back to SETUP if the barrier stops being active
     * while INFO is shown.
     */
    private Page page = Page.SETUP;
    private class_4185 setupTab;
    private class_4185 modifiersTab;
    private class_4185 whitelistTab;
    private class_4185 infoTab;
    /**
     * Whitelist editor, built once with the client's font and positioned again on every setup;
     * updateControls shows it only on the WHITELIST page.
     */
    private final AllyPanel allyPanel = new AllyPanel(class_310.method_1551().field_1772);
    private class_4185 particlesButton;
    private class_4185 gridButton;
    private class_4185 actionButton;
    private class_4185 accessButton;
    private class_4185 infiniteHealthButton;
    private class_4185 redstoneButton;
    private class_4185 previewButton;
    private class_4185 pagePrev;
    private class_4185 pageNext;
    private class_357 radiusSlider;
    /**
     * Six cube face sliders, rebuilt by buildExtentSliders on each setup and shown only when the
     * shape is cube.
     */
    private final java.util.List<class_357> extentSliders = new ArrayList<>();
    private class_357 opacitySlider;
    /**
     * Rows for the current modifier page only, rebuilt from modPage on each setup.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Shape buttons in the same order as the snapshot's shape list; refreshShapeButtons pairs them
     * with the shapes by index.
     */
    private final List<class_4185> shapeButtons = new ArrayList<>();

    /**
     * All modifier ids in snapshot order; pages slice this list in groups of MOD_PER_PAGE.
     */
    private final List<String> modifierIds = new ArrayList<>();
    /**
     * Chosen modifier levels; a missing key means level 0, and adjust removes the key rather than
     * storing 0.
     */
    private final Map<String, Integer> design = new LinkedHashMap<>();
    /**
     * Per-modifier choices: target categories, the single element for elemental_resistance, or the
     * single alert threshold for alert_owner.
     */
    private final Map<String, List<String>> designTargets = new LinkedHashMap<>();
    /**
     * Id of the modifier whose target menu is open, or null; while set, row clicks and hover text
     * are redirected to or suppressed by the menu.
     */
    private String targetMenuId = null;
    /**
     * Menu position relative to the screen origin, computed by openTargetMenu.
     */
    private int targetMenuX;
    private int targetMenuY;
    /**
     * Chosen barrier colors in pick order as plain RGB; kept between one and three entries, all
     * taken from PALETTE.
     */
    private final List<Integer> colors = new ArrayList<>();
    private int radius;
    private String shape;
    private boolean particles;
    private boolean gridLines = true;
    /**
     * Face spans indexed 0 north, 1 south, 2 west, 3 east, 4 down, 5 up, matching the labels in
     * buildExtentSliders and the axes showPreview applies them to.
     */
    private int[] extents = {8, 8, 8, 8, 8, 8};
    /**
     * Opacity as a fraction; 0 counts as unset, so setup then starts the slider at the snapshot's
     * minimum.
     */
    private float opacity;
    /**
     * Zero-based current modifier page and the total page count, which is at least 1 even with no
     * modifiers.
     */
    private int modPage = 0;
    private int modPageCount = 1;
    /**
     * Raised by every design edit; the per-tick hook clears it and sends the whole design once, so
     * a slider drag yields at most one payload per tick.
     */
    private boolean designDirty;
    /**
     * Slider under the last left click on the Setup page; drag and release events go to it until
     * the release clears it.
     */
    private class_357 draggingSlider;

    /**
     * Copies the menu's snapshot into editable local state; nothing is sent here, but designDirty
     * is raised when the stored colors had to be normalized, so the next tick sends the corrected
     * list.
     */
    public BarrierAnchorScreen(BarrierAnchorMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        field_2792 = IMAGE_WIDTH;
        field_2779 = IMAGE_HEIGHT;
        field_25269 = 95;
        field_25270 = 190;
        BarrierAnchorMenu.AnchorDesignSnapshot snapshot = menu.snapshot();
        // Modifier order follows the iteration order of the snapshot's option map, which fixes row
        // and page placement.
        modifierIds.addAll(snapshot.options().keySet());
        design.putAll(snapshot.selected());
        // Each target list is copied into a new ArrayList so toggling here never writes into the
        // snapshot's lists.
        for (var entry : snapshot.selectedTargets().entrySet()) {
            designTargets.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        radius = snapshot.radius();
        shape = snapshot.shape();
        particles = snapshot.particles();
        gridLines = snapshot.gridLines();
        // Cloned so slider edits do not write into the snapshot's array.
        extents = snapshot.extents().clone();
        opacity = snapshot.opacity();
        // Colors are reduced to RGB, kept only if they are palette entries, and deduplicated.
        // Example: a stored 0xFF68E0FF becomes 0x68E0FF and raises designDirty because alpha was
        // dropped; a non-palette or repeated entry is skipped, which the size check below turns
        // into designDirty.
        for (int color : snapshot.colors()) {
            int rgb = color & 0xFFFFFF;
            if (isPaletteColor(rgb) && !colors.contains(rgb)) colors.add(rgb);
            if (rgb != color) designDirty = true;
        }
        // An empty result falls back to PALETTE[14], 0x68E0FF, so the list holds at least one
        // color from the start.
        if (colors.isEmpty()) colors.add(PALETTE[14]);
        if (colors.size() != snapshot.colors().length) designDirty = true;
        // Ceiling division: 21 modifiers give (21 + 19) / 20 = 2 pages, and none gives 0, raised
        // to 1.
        modPageCount = Math.max(1, (modifierIds.size() + MOD_PER_PAGE - 1) / MOD_PER_PAGE);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Clears any projection a previous preview left showing.
        com.dravovik.client.ClientBarrierPreview.clear();
        rows.clear();
        shapeButtons.clear();
        // A rebuild also closes the target menu, whose position was computed from the previous
        // page's rows.
        targetMenuId = null;
        // Keeps the stored page index inside the current page range.
        modPage = class_3532.method_15340(modPage, 0, modPageCount - 1);
        // Tabs run left to right along the top bar; updateControls disables the current page's
        // tab.
        setupTab = method_37063(class_4185.method_46430(class_2561.method_43470("Setup"), ignored -> setPage(Page.SETUP))
                .method_46434(field_2776 + 8, field_2800 + 5, 52, 18)
                .method_46431());
        modifiersTab = method_37063(class_4185.method_46430(class_2561.method_43470("Modifiers"), ignored -> setPage(Page.MODIFIERS))
                .method_46434(field_2776 + 62, field_2800 + 5, 66, 18)
                .method_46431());
        whitelistTab = method_37063(class_4185.method_46430(class_2561.method_43470("Whitelist"), ignored -> setPage(Page.WHITELIST))
                .method_46434(field_2776 + 130, field_2800 + 5, 66, 18)
                .method_46431());
        infoTab = method_37063(class_4185.method_46430(class_2561.method_43470("Info"), ignored -> setPage(Page.INFO))
                .method_46434(field_2776 + 198, field_2800 + 5, 46, 18)
                .method_46431());
        // The ally panel is placed again on each setup so it follows the screen's current
        // position, and it registers its widgets through the same add method.
        allyPanel.init(field_2776 + 16, field_2800 + PANEL_TOP + 11, field_2792 - 32, this::method_37063);

        // Radius range: the minimum is at least 1 and the maximum at least minimum + 1, which
        // keeps the slider divisor above zero. Example: min 4, max 20 and radius 10 start the
        // slider at (10 - 4) / 16 = 0.375, and a slider value of 0.5 maps back to 4 + round(8) =
        // 12 blocks.
        int minRadius = Math.max(1, field_2797.snapshot().minRadius());
        int maxRadius = Math.max(minRadius + 1, shapeMaxRadius());
        // Clamps a stored radius that the current shape's ceiling no longer allows.
        radius = class_3532.method_15340(radius, minRadius, maxRadius);
        radiusSlider = new class_357(field_2776 + LEFT_X, field_2800 + 62, 148, 14,
                class_2561.method_43470("Size: " + radius + " blocks"),
                (radius - minRadius) / (double) (maxRadius - minRadius)) {
            // Relabels from the raw slider value with the same mapping the apply step below uses.
            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43470("Size: " + (minRadius + (int) Math.round(field_22753 * (maxRadius - minRadius))) + " blocks"));
            }

            @Override
            protected void method_25344() {
                // Only a change in the rounded block count marks the design dirty, so small drags
                // within one block send nothing.
                int next = minRadius + (int) Math.round(field_22753 * (maxRadius - minRadius));
                if (next != radius) {
                    radius = next;
                    designDirty = true;
                }
            }
        };
        method_37063(radiusSlider);
        buildExtentSliders();
        // Shape buttons use three 48 px columns when there are more than four shapes, otherwise
        // two 72 px columns. Example: with five shapes, index 4 lands in column 1, row 1, at x
        // LEFT_X + 50 and y shapeRowY(1), which is 124, or 126 on a cube.
        var shapes = field_2797.snapshot().shapes();
        for (int i = 0; i < shapes.size(); i++) {
            final String id = shapes.get(i);
            int columns = shapes.size() > 4 ? 3 : 2;
            int width = columns == 3 ? 48 : 72;
            class_4185 button = class_4185.method_46430(class_2561.method_43470(pretty(id)), ignored -> {
                        // If the new shape changes the radius ceiling (switching to or from cube
                        // halves or restores it), the radius is cut to the new ceiling, never
                        // below the snapshot minimum, and the screen is rebuilt so the sliders get
                        // the new range; otherwise only the button labels and enabled states
                        // change.
                        int ceilingBefore = shapeMaxRadius();
                        shape = id;
                        designDirty = true;
                        if (shapeMaxRadius() != ceilingBefore) {
                            radius = Math.min(radius, Math.max(field_2797.snapshot().minRadius(), shapeMaxRadius()));
                            method_41843(); // the size slider needs a fresh range for the new shape
                        } else {
                            refreshShapeButtons();
                        }
                    })
                    .method_46434(field_2776 + LEFT_X + (i % columns) * (width + 2), field_2800 + shapeRowY(i / columns), width, 14)
                    .method_46431();
            shapeButtons.add(button);
            method_37063(button);
        }

        // Button ids sent to the menu: 0 activate, 1 deactivate or cancel, 2 access, 3 infinite
        // health, 4 redstone. The access and infinite-health buttons share one position, and
        // updateControls shows at most one of them, since access needs a non-admin anchor and
        // infinite health an admin one.
        accessButton = method_37063(class_4185.method_46430(accessLabel(), ignored -> sendMenuButton(2))
                .method_46434(field_2776 + RIGHT_X, field_2800 + 156, 72, 16)
                .method_46431());
        infiniteHealthButton = method_37063(class_4185.method_46430(infiniteHealthLabel(), ignored -> sendMenuButton(3))
                .method_46434(field_2776 + RIGHT_X, field_2800 + 156, 72, 16)
                .method_46431());
        // Local toggles flip the field, relabel the pressed button and mark the design dirty; the
        // change reaches the server with the next tick's payload.
        particlesButton = method_37063(class_4185.method_46430(particlesLabel(), ignored -> {
            particles = !particles;
            ignored.method_25355(particlesLabel());
            designDirty = true;
        }).method_46434(field_2776 + RIGHT_X, field_2800 + 76, 73, 16).method_46431());
        gridButton = method_37063(class_4185.method_46430(gridLabel(), ignored -> {
                    gridLines = !gridLines;
                    ignored.method_25355(gridLabel());
                    designDirty = true;
                })
                .method_46434(field_2776 + RIGHT_X + 75, field_2800 + 76, 73, 16).method_46431());
        // Sends 1 while the barrier is active or building and 0 otherwise; its label and enabled
        // state come from updateControls, which reads the same flags.
        actionButton = method_37063(class_4185.method_46430(class_2561.method_43470("Activate"),
                        ignored -> sendMenuButton(field_2797.isActive() || field_2797.isBuilding() ? 1 : 0))
                        .method_46434(field_2776 + RIGHT_X, field_2800 + 98, 148, 16)
                        .method_46431());
        redstoneButton = method_37063(class_4185.method_46430(redstoneLabel(), ignored -> sendMenuButton(4))
                .method_46434(field_2776 + RIGHT_X + 76, field_2800 + 156, 72, 16).method_46431());
        // Opacity slider, limited to the range the snapshot allows.
        float minAlpha = field_2797.snapshot().minOpacity();
        // The maximum is kept at least 0.01 above the minimum so the slider divisor is never zero.
        // Example: min 0.2, max 0.8 and a stored 0.5 start the slider at 0.5 with the label
        // "Opacity: 50%".
        float maxAlpha = Math.max(minAlpha + 0.01f, field_2797.snapshot().maxOpacity());
        // An unset opacity of 0 starts at the minimum; any other value is clamped into the allowed
        // range.
        float startAlpha = opacity > 0f ? class_3532.method_15363(opacity, minAlpha, maxAlpha) : minAlpha;
        opacitySlider = new class_357(field_2776 + LEFT_X, field_2800 + 78, 148, 14,
                class_2561.method_43470(String.format(Locale.ROOT, "Opacity: %.0f%%", startAlpha * 100f)),
                (startAlpha - minAlpha) / (maxAlpha - minAlpha)) {
            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43470(String.format(Locale.ROOT, "Opacity: %.0f%%",
                        (minAlpha + field_22753 * (maxAlpha - minAlpha)) * 100.0)));
            }

            @Override
            protected void method_25344() {
                // Unlike the size slider, every movement marks the design dirty, since opacity is
                // not rounded to steps.
                opacity = (float) (minAlpha + field_22753 * (maxAlpha - minAlpha));
                designDirty = true;
            }
        };
        method_37063(opacitySlider);
        previewButton = method_37063(class_4185.method_46430(class_2561.method_43470("Preview size"), ignored -> showPreview())
                .method_46434(field_2776 + LEFT_X, field_2800 + 154, 148, 16)
                .method_46431());
        // The arrows change modPage and rebuild the screen, which regenerates rows for the new
        // slice; they are created on every setup but only added as widgets with more than one
        // page.
        pagePrev = class_4185.method_46430(class_2561.method_43470("<"), ignored -> { modPage = Math.max(0, modPage - 1); method_41843(); })
                .method_46434(field_2776 + 300, field_2800 + 34, 18, 12).method_46431();
        pageNext = class_4185.method_46430(class_2561.method_43470(">"), ignored -> { modPage = Math.min(modPageCount - 1, modPage + 1); method_41843(); })
                .method_46434(field_2776 + 322, field_2800 + 34, 18, 12).method_46431();
        if (modPageCount > 1) {
            method_37063(pagePrev);
            method_37063(pageNext);
        }

        // Index i maps to slot placed = i - first, column placed / 10, row placed % 10. Example:
        // placed 13 is column 1, row 3, at (14 + 161, 48 + 39) = (175, 87). Ids missing from the
        // option map are skipped but keep their slot empty.
        var snapshot = field_2797.snapshot();
        int first = modPage * MOD_PER_PAGE;
        for (int i = first; i < Math.min(modifierIds.size(), first + MOD_PER_PAGE); i++) {
            String id = modifierIds.get(i);
            var option = snapshot.options().get(id);
            if (option == null) continue;
            int placed = i - first;
            rows.add(new Row(id, option.maxLevel(), option.fuelPerLevel(),
                    LEFT_X + (placed / MOD_ROWS_PER_COLUMN) * MOD_COL_W,
                    MOD_ROWS_Y + (placed % MOD_ROWS_PER_COLUMN) * MOD_ROW_H));
        }
        updateControls();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        if (page == Page.INFO && !field_2797.isActive()) {
            page = Page.SETUP;
        }
        if (designDirty) {
            designDirty = false;
            // The extents array and both maps are copied so edits made after sending do not change
            // the payload's contents.
            Net.toServer(new AnchorDesignPayload(radius, extents.clone(), shape, colorArray(),
                    particles, gridLines, opacity, new LinkedHashMap<>(design),
                    new LinkedHashMap<>(designTargets)));
        }
        updateControls();
    }

    private void setPage(Page requested) {
        // INFO requests are ignored unless the barrier is active, matching the disabled Info tab.
        if (requested == Page.INFO && !field_2797.isActive()) return;
        page = requested;
        updateControls();
    }

    private void sendMenuButton(int buttonId) {
        // The button click is only passed on when the client and its interaction manager are
        // present; otherwise the press is dropped.
        if (field_22787 != null && field_22787.field_1761 != null) {
            field_22787.field_1761.method_2900(field_2797.field_7763, buttonId);
        }
    }

    private void buildExtentSliders() {
        // Creates the six face sliders, clamping each stored span into 0..maxReach first; maxReach
        // is the per-face ceiling, at least 1 so the divisor stays positive. Example: a span of 8
        // with maxReach 16 starts its slider at 0.5.
        extentSliders.clear();
        int maxReach = Math.max(1, shapeMaxRadius());
        // One slider per cube face. Order: N, S, Down, West, East, Up.
        int[] order = {0, 1, 4, 2, 3, 5};
        String[] labels = {"N", "S", "Dn", "W", "E", "Up"};
        // Display position i reads extents index order[i], so the top row shows N, S, Dn (indices
        // 0, 1, 4) and the second W, E, Up (indices 2, 3, 5).
        for (int i = 0; i < order.length; i++) {
            final int side = order[i];
            final String label = labels[i];
            extents[side] = class_3532.method_15340(extents[side], 0, maxReach);
            // Three 48 px sliders per row on a 50 px pitch, two rows 16 px apart from y 62, the
            // line the size slider uses for other shapes.
            final int x = field_2776 + LEFT_X + (i % 3) * 50;
            final int y = field_2800 + 62 + (i / 3) * 16;
            class_357 slider = new class_357(x, y, 48, 14,
                    class_2561.method_43470(label + " " + extents[side]), extents[side] / (double) maxReach) {
                @Override
                protected void method_25346() {
                    method_25355(class_2561.method_43470(label + " " + (int) Math.round(field_22753 * maxReach)));
                }

                @Override
                protected void method_25344() {
                    // Spans are whole blocks; only a change in the rounded value marks the design
                    // dirty.
                    int next = (int) Math.round(field_22753 * maxReach);
                    if (next != extents[side]) {
                        extents[side] = next;
                        designDirty = true;
                    }
                }
            };
            extentSliders.add(slider);
            method_37063(slider);
        }
    }

    // On a cube the opacity slider moves down one row to make room for the face sliders.
    private int layoutShift() { return "cube".equals(shape) ? 16 : 0; }

    /**
     * Y of a shape button row: from 110 with 16 px spacing on a cube, below the shifted opacity
     * slider, or from 106 with 18 px spacing otherwise.
     */
    private int shapeRowY(int row) {
        return "cube".equals(shape) ? 110 + row * 16 : 106 + row * 18;
    }

    /**
     * Radius ceiling for the current shape. Example: with a snapshot maximum of 40, a non-cube
     * gets 40 and a player cube 20; an admin cube with maximum 100 and cubeMaxExtent unset or 0
     * gets min(50, 32) = 32.
     */
    private int shapeMaxRadius() {
        int max = field_2797.snapshot().maxRadius();
        if (!"cube".equals(shape)) return max;
        // Cubes get half the radius ceiling per face; admin anchors are further capped by the
        // cubeMaxExtent guide setting (32 when unset).
        if (!field_2797.isAdminAnchor()) return Math.max(1, max / 2);
        double adminMax = com.dravovik.client.ClientGuideConfig.get().v("cubeMaxExtent");
        return (int) Math.min(Math.max(1, max / 2), adminMax > 0 ? adminMax : 32);
    }

    private class_2561 particlesLabel() {
        return class_2561.method_43470("Particles: " + (particles ? "On" : "Off"));
    }

    private class_2561 gridLabel() {
        return class_2561.method_43470("Grid: " + (gridLines ? "On" : "Off"));
    }

    private class_2561 redstoneLabel() {
        return class_2561.method_43470("Redstone: " + (field_2797.redstoneControl() ? "On" : "Off"));
    }

    /**
     * Shows a client-side projection of the current design, including edits not yet sent, around
     * the anchor; nothing happens without a loaded world.
     */
    private void showPreview() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        String dimension = mc.field_1687.method_27983().method_29177().toString();
        class_2338 anchorPos = class_2338.method_10092(field_2797.snapshot().anchorPos());
        class_243 center = class_243.method_24953(anchorPos);
        if ("cube".equals(shape)) {
            // Cube bounds in block coordinates: the minimum corner subtracts the west, down and
            // north spans, and the maximum adds 1 for the anchor block plus the east, up and south
            // spans. Example: anchor x 10 with west 3 and east 5 spans x 7 to 16, nine blocks
            // wide, as sizeText reports.
            class_243 min = new class_243(anchorPos.method_10263() - extents[2], anchorPos.method_10264() - extents[4], anchorPos.method_10260() - extents[0]);
            class_243 max = new class_243(anchorPos.method_10263() + 1 + extents[3], anchorPos.method_10264() + 1 + extents[5], anchorPos.method_10260() + 1 + extents[1]);
            com.dravovik.client.ClientBarrierPreview.showCube(dimension, min, max, colorArray(), 4.0, gridLines);
        } else {
            com.dravovik.client.ClientBarrierPreview.show(dimension,
                    com.dravovik.client.ClientBarrierPreview.shapeCode(shape), center, radius, colorArray(), 4.0);
        }
        // Tie the projection to the anchor, then close the screen so it can be seen.
        com.dravovik.client.ClientBarrierPreview.tieToAnchor(anchorPos);
        method_25419();
    }

    private class_2561 infiniteHealthLabel() {
        return class_2561.method_43470("Inf HP: " + (field_2797.infiniteHealth() ? "On" : "Off"));
    }

    private class_2561 accessLabel() {
        return class_2561.method_43470(BarrierAnchorBlockEntity.accessLabel(field_2797.accessMode()));
    }

    /**
     * Unboxes the color list in pick order, the order the payload and previews receive.
     */
    private int[] colorArray() {
        int[] array = new int[colors.size()];
        for (int i = 0; i < array.length; i++) array[i] = colors.get(i);
        return array;
    }

    /**
     * Marks the selected shape with a leading » and enables a button only when editing is allowed,
     * it is not already selected and its shape is not locked; the loop stops at the shorter of the
     * two lists.
     */
    private void refreshShapeButtons() {
        var shapes = field_2797.snapshot().shapes();
        var locked = field_2797.snapshot().lockedShapes();
        boolean editable = field_2797.canEdit();
        for (int i = 0; i < shapeButtons.size() && i < shapes.size(); i++) {
            boolean selected = shapes.get(i).equals(shape);
            boolean open = !locked.contains(shapes.get(i));
            shapeButtons.get(i).method_25355(class_2561.method_43470((selected ? "\u00bb " : "") + pretty(shapes.get(i))));
            shapeButtons.get(i).field_22763 = editable && !selected && open; // locked ones stay visible
        }
    }

    /**
     * Derives every widget's visibility, enabled state, position and label from page, shape and
     * menu flags; it runs after setup, on every tick and on page change, and the early return
     * guards calls before setup has built the tabs.
     */
    private void updateControls() {
        if (setupTab == null) return;
        boolean setup = page == Page.SETUP;
        boolean modifiers = page == Page.MODIFIERS;
        boolean editable = field_2797.canEdit();
        // Inventory slots are enabled only on Setup, so the other pages cannot act on the hidden
        // slots.
        field_2797.setSlotsActive(setup);
        setupTab.field_22763 = !setup;
        modifiersTab.field_22763 = !modifiers;
        whitelistTab.field_22763 = page != Page.WHITELIST;
        // Info is clickable only when the barrier is active and Info is not already the current
        // page.
        infoTab.field_22763 = field_2797.isActive() && page != Page.INFO;

        boolean cube = "cube".equals(shape);
        int shift = layoutShift();
        // Widgets are moved rather than rebuilt: on a cube the opacity slider drops 16 px below
        // the second face-slider row, and shape rows follow shapeRowY.
        opacitySlider.method_46419(field_2800 + 78 + shift);
        int columns = shapeButtons.size() > 4 ? 3 : 2;
        for (int i = 0; i < shapeButtons.size(); i++) shapeButtons.get(i).method_46419(field_2800 + shapeRowY(i / columns));
        // The preview button drops 10 px when more than one core line is listed, making room for
        // the extra line drawn above it.
        if (previewButton != null) previewButton.method_46419(field_2800 + 154 + (coreLines().size() > 1 ? 10 : 0));
        radiusSlider.field_22764 = setup && !cube;
        for (class_357 slider : extentSliders) {
            slider.field_22764 = setup && cube;    // the six face spans replace the size bar on a cube
            slider.field_22763 = editable;
        }
        particlesButton.field_22764 = setup;
        gridButton.field_22764 = setup && cube; // the grid only exists for cuboid spans
        // Half width on a cube to share the row with the grid toggle, full width otherwise.
        particlesButton.method_25358(cube ? 73 : 148);
        actionButton.field_22764 = setup;
        radiusSlider.field_22763 = editable;
        particlesButton.field_22763 = editable;
        gridButton.field_22763 = editable;
        if (accessButton != null) {
            // Owner only; admin anchors never show it.
            accessButton.field_22764 = setup && field_2797.isOwner() && !field_2797.isAdminAnchor();
            accessButton.method_25355(accessLabel());
        }
        if (infiniteHealthButton != null) {
            // Admin anchors only, for players who can control the anchor.
            infiniteHealthButton.field_22764 = setup && field_2797.isAdminAnchor() && field_2797.canControl();
            infiniteHealthButton.field_22763 = editable;
            infiniteHealthButton.method_25355(infiniteHealthLabel());
        }
        if (redstoneButton != null) {
            redstoneButton.field_22764 = setup && field_2797.canControl();
            redstoneButton.method_25355(redstoneLabel());
        }
        if (previewButton != null) previewButton.field_22764 = setup;
        if (opacitySlider != null) {
            opacitySlider.field_22764 = setup;
            opacitySlider.field_22763 = editable;
        }
        for (class_4185 button : shapeButtons) button.field_22764 = setup;
        refreshShapeButtons();
        allyPanel.setVisible(page == Page.WHITELIST);
        // The page buttons are only added as widgets when there is more than one page.
        pagePrev.field_22764 = modifiers;
        pageNext.field_22764 = modifiers;
        // Arrows disable at the ends: on the first of two pages only the next arrow is enabled.
        pagePrev.field_22763 = modPage > 0;
        pageNext.field_22763 = modPage < modPageCount - 1;
        // Activate is enabled only when anchorState is 1 and statusCode is 0, the same case
        // statusText shows as CHARGED and statusColor paints as WARNING; Deactivate and Cancel
        // depend only on canControl.
        if (field_2797.isActive()) {
            actionButton.method_25355(class_2561.method_43470("Deactivate"));
            actionButton.field_22763 = field_2797.canControl();
        } else if (field_2797.isBuilding()) {
            actionButton.method_25355(class_2561.method_43470("Cancel"));
            actionButton.field_22763 = field_2797.canControl();
        } else {
            actionButton.method_25355(class_2561.method_43470("Activate"));
            actionButton.field_22763 = field_2797.anchorState() == 1
                    && field_2797.statusCode() == 0;
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (page == Page.WHITELIST) {
            if (allyPanel.mouseClicked(mouseX, mouseY, button)) return true;
            return super.method_25402(mouseX, mouseY, button);
        }
        if ((page == Page.MODIFIERS || page == Page.INFO)
                && mouseX >= field_2776 && mouseX < field_2776 + field_2792
                && mouseY >= field_2800 + 27 && mouseY < field_2800 + field_2779) {
            // Shift with a left click opens the guide for the row under the cursor; when no row is
            // hit, the click continues as an ordinary modifier click.
            if (page == Page.MODIFIERS && button == 0 && method_25442()) {
                if (openGuideForRow(mouseX, mouseY)) return true;
            }
            if (page == Page.MODIFIERS && button == 0 && field_2797.canEdit()) {
                clickModifierRow(mouseX, mouseY);
            }
            return true;
        }
        // On Setup a left click on a swatch toggles that color and is consumed. Example: index 13
        // is column 1, row 1, with a hit box from x 192 to 201 and y 54 to 63 relative to the
        // screen.
        if (button == 0 && page == Page.SETUP && field_2797.canEdit()) {
            for (int i = 0; i < PALETTE.length; i++) {
                int x = field_2776 + SWATCH_X + (i % SWATCH_COLS) * SWATCH_PITCH;
                int y = field_2800 + SWATCH_Y + (i / SWATCH_COLS) * SWATCH_PITCH;
                if (mouseX >= x && mouseX < x + SWATCH_SIZE && mouseY >= y && mouseY < y + SWATCH_SIZE) {
                    toggleColor(PALETTE[i]);
                    return true;
                }
            }
            // Remember which slider was pressed so later drag and release events reach it.
            java.util.List<class_357> sliders = new java.util.ArrayList<>(extentSliders);
            // Only visible and active sliders qualify, so a hidden face slider or the hidden size
            // bar cannot capture a drag; the click itself still reaches super below.
            sliders.add(radiusSlider);
            sliders.add(opacitySlider);
            for (class_357 slider : sliders) {
                if (slider != null && slider.field_22764 && slider.field_22763 && slider.method_25405(mouseX, mouseY)) {
                    draggingSlider = slider;
                    break;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a slider is remembered, drag events go straight to it even after the pointer
        // leaves its bounds.
        if (draggingSlider != null) {
            return draggingSlider.method_25403(mouseX, mouseY, button, dragX, dragY);
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The field is cleared before the release is forwarded, and the release is reported as
        // handled.
        if (draggingSlider != null) {
            class_357 slider = draggingSlider;
            draggingSlider = null;
            slider.method_25406(mouseX, mouseY, button);
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * With a target menu open only three clicks react: the open row's chevron closes it, a click
     * inside the menu picks an option, and another targetable row's chevron moves the menu there;
     * every other click is ignored, so levels cannot change while the menu is open.
     */
    private void clickModifierRow(double mouseX, double mouseY) {
        if (targetMenuId != null) {
            Row openRow = findRow(targetMenuId);
            if (openRow != null && hitsTargetIcon(openRow, mouseX, mouseY)) {
                targetMenuId = null; // already open: the chevron closes its own menu
                return;
            }
            if (clickTargetMenu(mouseX, mouseY)) return; // the menu swallows the click
            // Clicking another targetable row's chevron moves the menu there.
            for (Row row : rows) {
                if (TARGETABLE.contains(row.id()) && hitsTargetIcon(row, mouseX, mouseY)) {
                    openTargetMenu(row);
                    return;
                }
            }
            return;
        }
        // With no menu open, each row has a minus box at x..x+11, a plus box at x+13..x+24 after a
        // 1 px gap, and on targetable rows a chevron at the right edge.
        for (Row row : rows) {
            int x = field_2776 + row.x();
            int y = field_2800 + row.y();
            if (mouseY < y || mouseY >= y + 12) continue;
            if (mouseX >= x && mouseX < x + 12) { adjust(row, -1); return; }
            if (mouseX >= x + 13 && mouseX < x + 25) { adjust(row, 1); return; }
            if (TARGETABLE.contains(row.id()) && hitsTargetIcon(row, mouseX, mouseY)) {
                openTargetMenu(row);
                return;
            }
        }
    }

    /**
     * Returns true when a row under the pointer opened the guide; the hit area is the full 161 px
     * column width by 12 px.
     */
    private boolean openGuideForRow(double mouseX, double mouseY) {
        if (targetMenuId != null) return false; // don't hijack clicks while the target menu is open
        for (Row row : rows) {
            int x = field_2776 + row.x();
            int y = field_2800 + row.y();
            if (mouseY < y || mouseY >= y + 12) continue;
            if (mouseX < x || mouseX >= x + MOD_COL_W) continue;
            // Open the guide at this modifier's page.
            field_22787.method_1507(com.dravovik.client.BarrierGuideScreen.openAt(this, row.id()));
            return true;
        }
        return false;
    }

    /**
     * Finds a row on the current page; null when that modifier's row sits on another page.
     */
    @Nullable
    private Row findRow(String id) {
        for (Row row : rows) if (row.id().equals(id)) return row;
        return null;
    }

    /**
     * Chevron hit box: 12 x 12 at the row's right edge, 2 px in. Example: a row at x 14 has its
     * chevron from x 161 to 172 relative to the screen.
     */
    private boolean hitsTargetIcon(Row row, double mouseX, double mouseY) {
        int x = field_2776 + row.x() + MOD_COL_W - TARGET_ICON_W - 2;
        int y = field_2800 + row.y();
        return mouseX >= x && mouseX < x + TARGET_ICON_W && mouseY >= y && mouseY < y + 12;
    }

    /** Resistable damage types shown for the Elemental Resistance row. */
    private static final java.util.List<String> ELEMENTS = java.util.List.of("flame", "water", "wind", "earth", "spatial");

    /**
     * Menu contents by open id: elements for elemental_resistance, thresholds for alert_owner, and
     * the four entity categories for any other id.
     */
    private java.util.List<String> menuOptions() {
        if ("elemental_resistance".equals(targetMenuId)) return ELEMENTS;
        if (ALERT_ID.equals(targetMenuId)) return com.dravovik.events.BarrierFilters.ALERT_EP_THRESHOLDS;
        return TARGET_CATEGORIES;
    }

    /**
     * Twelve pixels per option plus 16: four categories give 64 and five elements give 76.
     */
    private int menuHeight() {
        return menuOptions().size() * TARGET_ROW_H + 16;
    }

    /**
     * Places the menu below the row when it ends by y 186, otherwise above it with a 2 px gap.
     * Example: a row at y 100 with four options needs 113 + 64 = 177 and opens below; a row at y
     * 139 would need 216, so it opens at 139 - 64 - 2 = 73.
     */
    private void openTargetMenu(Row row) {
        targetMenuId = row.id();
        int menuH = menuHeight();
        int belowY = row.y() + 13;
        targetMenuY = belowY + menuH <= 186 ? belowY : row.y() - menuH - 2;
        // Right-align the menu with the row, kept inside the screen's width.
        int rightAligned = row.x() + MOD_COL_W - TARGET_MENU_W;
        // Example: a left column row at x 14 right-aligns to 14 + 161 - 118 = 57, and a right
        // column row at x 175 to 218, inside the limit of 352 - 118 - 6 = 228.
        targetMenuX = Math.max(LEFT_X, Math.min(rightAligned, field_2792 - TARGET_MENU_W - 6));
    }

    /**
     * Rectangle overlap test in screen-relative coordinates, treating a row as 161 x 13; covered
     * rows are skipped while drawing so the menu sits on a clean background.
     */
    private boolean rowCoveredByMenu(Row row) {
        if (targetMenuId == null) return false;
        int menuH = menuHeight();
        return row.x() < targetMenuX + TARGET_MENU_W && row.x() + MOD_COL_W > targetMenuX
                && row.y() < targetMenuY + menuH && row.y() + 13 > targetMenuY;
    }

    /** Handles a click on the open target menu; returns whether the click landed inside it. */
    private boolean clickTargetMenu(double mouseX, double mouseY) {
        // Options start 14 px below the menu top; a click on the heading or the 2 px padding at
        // the bottom picks nothing but still counts as inside.
        int menuX = field_2776 + targetMenuX;
        int menuY = field_2800 + targetMenuY;
        int menuH = menuHeight();
        if (mouseX < menuX || mouseX >= menuX + TARGET_MENU_W
                || mouseY < menuY || mouseY >= menuY + menuH) {
            return false;
        }
        java.util.List<String> options = menuOptions();
        for (int i = 0; i < options.size(); i++) {
            int rowY = menuY + 14 + i * TARGET_ROW_H;
            if (mouseY >= rowY && mouseY < rowY + TARGET_ROW_H) {
                // Alert and element menus keep exactly one choice, replacing the old one, while
                // category menus toggle membership.
                if (ALERT_ID.equals(targetMenuId)) {
                    selectAlertThreshold(options.get(i));
                } else if ("elemental_resistance".equals(targetMenuId)) {
                    designTargets.put("elemental_resistance", new ArrayList<>(java.util.List.of(options.get(i))));
                    designDirty = true; // single-pick: choosing an element replaces the previous one
                } else {
                    toggleTarget(options.get(i));
                }
                break;
            }
        }
        return true; // popup owns the area it occupies
    }

    /**
     * Stored as a one-element list, the same form the element choice uses.
     */
    private void selectAlertThreshold(String threshold) {
        designTargets.put(ALERT_ID, new ArrayList<>(java.util.List.of(threshold)));
        designDirty = true;
    }

    /**
     * With nothing stored, the first entry of ALERT_EP_THRESHOLDS applies, and the menu shows that
     * entry as checked.
     */
    private String alertThreshold() {
        var stored = designTargets.get(ALERT_ID);
        return stored != null && !stored.isEmpty() ? stored.get(0) : com.dravovik.events.BarrierFilters.ALERT_EP_THRESHOLDS.get(0);
    }

    /**
     * Starts from a copy of the effective targets, so the first toggle on an unset modifier begins
     * from all four categories; removing the only remaining category is ignored, though the design
     * is still marked dirty.
     */
    private void toggleTarget(String category) {
        List<String> current = new ArrayList<>(targetsFor(targetMenuId));
        if (current.contains(category)) {
            if (current.size() > 1) current.remove(category); // always keep at least one
        } else {
            current.add(category);
        }
        designTargets.put(targetMenuId, current);
        designDirty = true;
    }

    /**
     * An absent or empty stored list counts as DEFAULT_TARGETS.
     */
    private java.util.List<String> targetsFor(String modifierId) {
        var chosen = designTargets.get(modifierId);
        return chosen != null && !chosen.isEmpty() ? chosen : DEFAULT_TARGETS;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (page == Page.WHITELIST) {
            // let the ally panel take the key first, except Escape (256)
            if (keyCode != 256 && allyPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        // Outside SETUP no inventory is shown, so its key bindings and hotbar keys are swallowed
        // instead of acting on the hidden slots.
        if (page != Page.SETUP && field_22787 != null) {
            if (field_22787.field_1690.field_1871.method_1417(keyCode, scanCode)
                    || field_22787.field_1690.field_1869.method_1417(keyCode, scanCode)
                    || field_22787.field_1690.field_1831.method_1417(keyCode, scanCode)) return true;
            for (class_304 hotbarKey : field_22787.field_1690.field_1852) {
                if (hotbarKey.method_1417(keyCode, scanCode)) return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Clicking a chosen color removes it unless it is the only one; a new color is appended while
     * fewer than three are chosen, otherwise it replaces the last pick. Example: [A, B, C] plus D
     * gives [A, B, D].
     */
    private void toggleColor(int rgb) {
        if (colors.contains(rgb)) {
            // Integer.valueOf selects remove(Object); remove(int) would treat the color value as a
            // list index.
            if (colors.size() > 1) colors.remove(Integer.valueOf(rgb));
        } else if (colors.size() < 3) {
            colors.add(rgb);
        } else {
            colors.set(colors.size() - 1, rgb);
        }
        designDirty = true;
    }

    /** Steps a modifier's level by delta within 0..maxLevel; level 0 removes it from the design. */
    private void adjust(Row row, int delta) {
        // Example: on a row with maxLevel 3, plus at level 3 changes nothing and returns early,
        // while minus at level 1 removes the key.
        int current = design.getOrDefault(row.id(), 0);
        int next = class_3532.method_15340(current + delta, 0, row.maxLevel());
        if (next == current) return;
        if (next == 0) design.remove(row.id()); else design.put(row.id(), next);
        designDirty = true;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        if (page == Page.SETUP) {
            method_2380(graphics, mouseX, mouseY);
            return;
        }
        field_2787 = null;
        if (page == Page.WHITELIST) {
            allyPanel.render(graphics, mouseX, mouseY);
            return;
        }
        if (page == Page.MODIFIERS) {
            String hover = hoverText(mouseX, mouseY);
            if (hover != null) graphics.method_51438(field_22793, class_2561.method_43470(hover), mouseX, mouseY);
        }
    }

    @Override
    protected void method_2385(class_332 graphics, class_1735 slot) {
        if (page != Page.SETUP) return;
        super.method_2385(graphics, slot);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        int x = field_2776;
        int y = field_2800;
        graphics.method_25294(x, y, x + field_2792, y + field_2779, BACKGROUND);
        outline(graphics, x, y, field_2792, field_2779, BORDER);
        drawPanel(graphics, x + 8, y + PANEL_TOP, field_2792 - 16, PANEL_HEIGHT);
        if (page != Page.SETUP) return;
        for (int i = 0; i < 2; i++) {
            int slotX = field_2797.coreSlotX(i);
            if (slotX > 0) drawSlot(graphics, x + slotX, y + 42);
        }
        drawSlot(graphics, x + field_2797.fuelSlotX(), y + 42);
        drawSlotGrid(graphics, x + 95, y + 200, 9, 3);
        drawSlotGrid(graphics, x + 95, y + 258, 9, 1);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // Right-align the title in the top bar, trimmed so it stays clear of the tabs.
        String titleText = field_22793.method_27523(field_22785.getString(), field_2792 - 6 - 248);
        graphics.method_51433(field_22793, titleText, field_2792 - 6 - field_22793.method_1727(titleText), 10, TEXT, false);
        // This layer draws in screen-relative coordinates, which is why page renderers use Row
        // positions and layout constants without adding the screen origin, unlike the click
        // handlers.
        switch (page) {
            case SETUP -> renderSetupPage(graphics);
            case MODIFIERS -> renderModifiersPage(graphics);
            case INFO -> renderInfoPage(graphics);
            default -> {
            }
        }
    }

    /**
     * Setup page text: slot captions, fuel bar, shape heading, core lines, swatches with pick
     * numbers, status, build bar and stats.
     */
    private void renderSetupPage(class_332 graphics) {
        for (int i = 0; i < 2; i++) {
            int slotX = field_2797.coreSlotX(i);
            if (slotX > 0) drawSlotLabel(graphics, "CORE", slotX);
        }
        drawSlotLabel(graphics, "FUEL", field_2797.fuelSlotX());
        // The fuel bar starts 26 px right of the rightmost of the fuel slot and the second core
        // slot and ends 18 px before the right column.
        int barX = Math.max(field_2797.fuelSlotX(), field_2797.coreSlotX(1)) + 26;
        renderFuelBar(graphics, barX, 42, RIGHT_X - 18 - barX, 9);

        boolean cube = "cube".equals(shape);
        // The Shape heading is omitted on a cube, where the shifted opacity slider occupies its
        // line.
        if (!cube) graphics.method_51439(field_22793, class_2561.method_43470("Shape"), LEFT_X, 96, MUTED, false);

        // Core lines are trimmed to the left column's width.
        java.util.List<String> cores = coreLines();
        for (int i = 0; i < cores.size(); i++) {
            graphics.method_51433(field_22793, field_22793.method_27523(cores.get(i), 148),
                    LEFT_X, (cube ? 144 : 142) + i * 10, MUTED, false);
        }
        graphics.method_51439(field_22793, class_2561.method_43470("Colors (up to 3)"), RIGHT_X, 32, MUTED, false);
        for (int i = 0; i < PALETTE.length; i++) {
            int x = RIGHT_X + (i % SWATCH_COLS) * SWATCH_PITCH;
            int y = SWATCH_Y + (i / SWATCH_COLS) * SWATCH_PITCH;
            int rgb = PALETTE[i];
            graphics.method_25294(x, y, x + SWATCH_SIZE, y + SWATCH_SIZE, 0xFF000000 | rgb);
            // Chosen swatches get a white outline and their 1-based pick number, dark on light
            // colors. Example: 0xFFD86A has luminance 216 and gets a dark digit, while 0x1B3B6F
            // has 54 and gets a white one.
            int order = colors.indexOf(rgb);
            if (order < 0) continue;
            outline(graphics, x, y, SWATCH_SIZE, SWATCH_SIZE, 0xFFFFFFFF);
            graphics.method_51433(field_22793, String.valueOf(order + 1), x + 3, y + 1, luminance(rgb) > 140
                    ? 0x202020 : 0xFFFFFF, false);
        }

        // Status is centered at x 254, the middle of the 148 px right column that starts at 180.
        graphics.method_27534(field_22793, class_2561.method_43470(statusText()), 254, 124, statusColor());
        renderBuildBar(graphics, RIGHT_X, 140, 148, 8);
        renderStats(graphics);
    }

    /**
     * Rows covered by an open target menu are skipped, and queued drawing is flushed before the
     * menu so it renders above the row text.
     */
    private void renderModifiersPage(class_332 graphics) {
        graphics.method_51439(field_22793, class_2561.method_43470("Modifiers"), LEFT_X, 37, MUTED, false);
        if (modPageCount > 1) {
            String label = "Pg " + (modPage + 1) + "/" + modPageCount;
            graphics.method_51433(field_22793, label, 292 - field_22793.method_1727(label), 37, MUTED, false);
        }
        // Active modifier names use the first chosen color.
        int accent = 0xFF000000 | colors.get(0);
        boolean editable = field_2797.canEdit();
        for (Row row : rows) {
            if (rowCoveredByMenu(row)) continue; // open target picker draws on top
            boolean targetable = TARGETABLE.contains(row.id());
            int level = design.getOrDefault(row.id(), 0);
            boolean on = level > 0;
            // The minus box is lit while a level is set, and both boxes dim further when the
            // player cannot edit.
            int boxDim = editable ? 0xB0343B49 : 0x70181B22;
            graphics.method_25294(row.x(), row.y(), row.x() + 12, row.y() + 12, on ? 0xB0343B49 : boxDim);
            graphics.method_25294(row.x() + 13, row.y(), row.x() + 25, row.y() + 12, boxDim);
            int signColor = editable ? 0xD0D6E0 : 0x4A5058;
            graphics.method_51433(field_22793, "-", row.x() + 4, row.y() + 2, signColor, false);
            graphics.method_51433(field_22793, "+", row.x() + 16, row.y() + 2, signColor, false);
            // Numerals appear only on multi-level modifiers with a level set, clamped to X.
            // Example: block_entry at level 2 of 3 reads "Block Entry II".
            String levelText = row.maxLevel() > 1 && level > 0 ? " " + ROMAN[Math.min(level, ROMAN.length - 1)] : "";
            String label = pretty(row.id()) + levelText;
            // targetable rows keep a 12px chevron column free on the right edge
            int labelWidth = MOD_COL_W - 31 - (targetable ? TARGET_ICON_W + 4 : 0);
            graphics.method_51433(field_22793, field_22793.method_27523(label, labelWidth), row.x() + 29, row.y() + 2,
                    on ? accent : 0x8A93A3, false);
            if (targetable) {
                boolean open = row.id().equals(targetMenuId);
                int ix = row.x() + MOD_COL_W - TARGET_ICON_W - 2;
                int iy = row.y();
                graphics.method_25294(ix, iy, ix + TARGET_ICON_W, iy + 12,
                        open ? 0xFF2E5D3A : boxDim);
                graphics.method_51433(field_22793, open ? "\u25be" : "\u25b8", ix + 3, iy + 2,
                        editable ? TEXT : 0x4A5058, false);
            }
        }
        // Flush queued drawing so the target menu renders on top of the rows.
        if (targetMenuId != null) {
            graphics.method_51452();
            renderTargetMenu(graphics);
        }
        renderStats(graphics);
    }

    private void renderTargetMenu(class_332 graphics) {
        int menuH = menuHeight();
        int x = targetMenuX;
        int y = targetMenuY;
        graphics.method_25294(x, y, x + TARGET_MENU_W, y + menuH, 0xF00D1017);
        outline(graphics, x, y, TARGET_MENU_W, menuH, ACCENT);
        // The heading depends on the open id, and the checked entries come from the single
        // threshold, the stored element list (nothing checked until an element is picked), or the
        // effective category targets.
        boolean alert = ALERT_ID.equals(targetMenuId);
        boolean element = "elemental_resistance".equals(targetMenuId);
        graphics.method_51439(field_22793, class_2561.method_43470(alert ? "Alert at:"
                        : element ? "Resists:"
                        : "containment".equals(targetMenuId) ? "Holds in:"
                        : "block_entry".equals(targetMenuId) ? "Keeps out:"
                        : "envy".equals(targetMenuId) ? "Steals from:"
                        : "traveler".equals(targetMenuId) ? "Carries:" : "Targets:"),
                x + 5, y + 4, MUTED, false);
        java.util.List<String> options = menuOptions();
        java.util.List<String> chosen = alert ? java.util.List.of(alertThreshold())
                : element ? designTargets.getOrDefault("elemental_resistance", java.util.List.of())
                : targetsFor(targetMenuId);
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            int rowY = y + 14 + i * TARGET_ROW_H;
            boolean on = chosen.contains(option);
            // Each option draws a two-layer checkbox that turns green when chosen.
            graphics.method_25294(x + 5, rowY + 1, x + 14, rowY + 10, on ? 0xFF2E5D3A : 0xFF23262E);
            graphics.method_25294(x + 6, rowY + 2, x + 13, rowY + 9, on ? 0xFF46C97B : 0xFF14171D);
            String label = alert
                    ? com.dravovik.events.BarrierFilters.alertThresholdLabel(option)
                    : pretty(option);
            graphics.method_51439(field_22793, class_2561.method_43470(label), x + 19, rowY + 2,
                    on ? TEXT : 0x8A93A3, false);
        }
    }

    /**
     * Bottom stats line. Admin anchors show HP only and a standing barrier adds live upkeep;
     * otherwise upkeep is the live rate while building or the projected rate for the current size,
     * modifiers and cores, followed by the build time.
     */
    private void renderStats(class_332 graphics) {
        boolean standing = field_2797.isActive() && !field_2797.infiniteHealth();

        // Live health while the barrier stands, otherwise the projected integrity.
        String health;
        // Infinite health takes precedence; when the barrier is not standing, the projected
        // integrity is shown rounded to a whole number.
        if (field_2797.infiniteHealth()) health = "Infinite";
        else if (standing) health = formatHealth(field_2797.healthMilli()) + " / " + formatHealth(field_2797.maxHealthMilli());
        else health = formatNumber((int) Math.round(previewIntegrity()));
        String stats = field_2797.isAdminAnchor()
                ? String.format(Locale.ROOT, "HP: %s", health)
                : (standing
                ? String.format(Locale.ROOT, "HP: %s   Upkeep %s fuel/s",
                health, formatMilli(field_2797.fuelRateMilliPerSecond()))
                : String.format(Locale.ROOT, "HP: %s   Upkeep %s fuel/s   Build %s",
                health, formatMilli(field_2797.isActive() || field_2797.isBuilding()
                                ? field_2797.fuelRateMilliPerSecond()
                                : field_2797.snapshot().fuelRateFor(sizedRadius(), design, coreFuelMultiplier())),
                formatTicks(field_2797.buildTotal())));
        // Trimmed to the screen width minus 28 px so the line stays inside the frame.
        graphics.method_51433(field_22793, field_22793.method_27523(stats, field_2792 - 28), LEFT_X, 190, 0xD0D6E0, false);
    }

    /**
     * A cube reports width x height x depth including the anchor block, so west 3 and east 5 give
     * 9; other shapes report the menu's radius, not the local unsent one.
     */
    private String sizeText() {
        if ("cube".equals(shape)) {
            return (extents[2] + extents[3] + 1) + " x " + (extents[4] + extents[5] + 1)
                    + " x " + (extents[0] + extents[1] + 1);
        }
        return field_2797.radius() + " blocks";
    }

    /**
     * Size fed to fuel projections: the cube's equivalent radius from the block entity helper, or
     * the slider radius.
     */
    private int sizedRadius() {
        return "cube".equals(shape) ? BarrierAnchorBlockEntity.cubeEquivalentRadius(extents) : radius;
    }

    /**
     * Product of installed cores' fuel multipliers; empty slots, items missing from the core table
     * and non-positive multipliers are skipped. Example: 0.8 and 1.5 give 1.2.
     */
    private double coreFuelMultiplier() {
        double multiplier = 1.0;
        for (int i = 0; i < field_2797.coreSlots(); i++) {
            class_1799 core = field_2797.coreStack(i);
            if (core.method_7960()) continue;
            var option = field_2797.snapshot().cores().get(itemId(core));
            if (option != null && option.fuelMultiplier() > 0.0) multiplier *= option.fuelMultiplier();
        }
        return multiplier;
    }

    /**
     * Integrity shown for the current design: the live maximum across all layers while active,
     * otherwise a projection from the selected size, installed cores and modifiers.
     */
    private double previewIntegrity() {
        // While active the live maximum is per layer, so 2500 milli with 3 layers shows 7.5; a
        // layer total below 1 counts as 1.
        if (field_2797.isActive()) {
            return ((field_2797.maxHealthMilli() / 1000.0)
                    * Math.max(1, field_2797.layersTotal()));
        }
        // Core integrity multipliers are multiplied together, skipping empty slots and items
        // missing from the core table.
        double coreMultiplier = 1.0;
        for (int i = 0; i < field_2797.coreSlots(); i++) {
            class_1799 core = field_2797.coreStack(i);
            if (core.method_7960()) continue;
            var option = field_2797.snapshot().cores().get(itemId(core));
            if (option != null) coreMultiplier *= option.integrityMultiplier();
        }
        int sized = "cube".equals(shape) ? BarrierAnchorBlockEntity.cubeEquivalentRadius(extents) : radius;
        // The projection also takes the structural_integrity level, 0 when absent, and the guide
        // config's structuralIntegrityPct value.
        double projected = field_2797.snapshot().previewIntegrity(sized, coreMultiplier, false,
                design.getOrDefault("structural_integrity", 0),
                com.dravovik.client.ClientGuideConfig.get().v("structuralIntegrityPct"));
        // Cubes scale by the configured cube health factor.
        if ("cube".equals(shape)) projected *= Math.max(0.01, com.dravovik.client.ClientGuideConfig.cubeHealthFactor());
        // Only the displayed integrity is rounded; the core multiplier above remains exact.
        return HealthRounding.round(projected);
    }

    /**
     * Hover covers each row's column minus 4 px by 13 px and is suppressed while a target menu is
     * open. Example output: "Block Entry (max 3) - 0.25 fuel/s per level".
     */
    private String hoverText(int mouseX, int mouseY) {
        if (targetMenuId != null) return null; // menu paints over what sat underneath it
        for (Row row : rows) {
            int x = field_2776 + row.x();
            int y = field_2800 + row.y();
            if (mouseX < x || mouseX >= x + MOD_COL_W - 4 || mouseY < y || mouseY >= y + 13) continue;
            String upkeep = formatMilli(row.fuelPerLevel()) + " fuel/s per level";
            return row.maxLevel() > 1
                    ? pretty(row.id()) + " (max " + row.maxLevel() + ") - " + upkeep
                    : pretty(row.id()) + " - " + upkeep;
        }
        return null;
    }

    /**
     * No lines without core slots; with several slots, one label per installed core or a single
     * "No cores installed"; with one slot, that slot's label, which may read "No core installed".
     */
    private java.util.List<String> coreLines() {
        if (field_2797.coreSlots() <= 0) return java.util.List.of();
        if (field_2797.coreSlots() > 1) {
            java.util.List<String> installed = new java.util.ArrayList<>();
            for (int i = 0; i < field_2797.coreSlots(); i++) {
                class_1799 stack = field_2797.coreStack(i);
                if (!stack.method_7960()) installed.add(coreLabel(stack));
            }
            return installed.isEmpty() ? java.util.List.of("No cores installed") : installed;
        }
        return java.util.List.of(coreLabel(field_2797.coreStack()));
    }

    /**
     * Items missing from the snapshot's core table read "Unknown core", and effects are appended
     * only when describe returns text.
     */
    private String coreLabel(class_1799 core) {
        if (core.method_7960()) return "No core installed";
        var option = field_2797.snapshot().cores().get(itemId(core));
        if (option == null) return "Unknown core";
        String effects = option.describe();
        return coreName(core) + (effects.isEmpty() ? "" : ": " + effects);
    }

    private static String coreName(class_1799 core) {
        return BarrierAnchorMenu.AnchorDesignSnapshot.CoreOption.displayName(itemId(core));
    }

    /**
     * Admin anchors show Admin; tier levels 1 to 4 map to names and any other level to Stone.
     */
    private String tierName() {
        if (field_2797.isAdminAnchor()) return "Admin";
        return switch (field_2797.tierLevel()) {
            case 4 -> "Hi'hi'irokane";
            case 3 -> "Adamantite";
            case 2 -> "Pure Magisteel";
            case 1 -> "High Magisteel";
            default -> "Stone";
        };
    }

    /**
     * Registry id of the stack's item as text, or empty when the lookup gives null; this is the
     * key into the snapshot's core and fuel tables.
     */
    private static String itemId(class_1799 stack) {
        class_2960 key = class_7923.field_41178.method_10221(stack.method_7909());
        return key == null ? "" : key.toString();
    }

    /**
     * Info page: integrity bar, then two columns split at the middle plus 10 px with layers, shape
     * and size, fuel, consumption with time left, covered blocks, barrier id, cores and tier.
     */
    private void renderInfoPage(class_332 graphics) {
        graphics.method_27534(field_22793, class_2561.method_43470("BARRIER ONLINE"), field_2792 / 2, 36, SUCCESS);
        // Negative values are floored at 0 and ratio returns 0 for a zero maximum, so the bar
        // stays empty instead of dividing by zero.
        int health = Math.max(0, field_2797.healthMilli());
        int maxHealth = Math.max(0, field_2797.maxHealthMilli());
        String hp = formatHealth(health) + " / " + formatHealth(maxHealth);
        graphics.method_51439(field_22793, class_2561.method_43470("Integrity"), LEFT_X + 6, 53, MUTED, false);
        graphics.method_51439(field_22793, class_2561.method_43470(hp), field_2792 - LEFT_X - 6 - field_22793.method_1727(hp), 53, TEXT, false);
        drawProgressBar(graphics, LEFT_X + 6, 65, field_2792 - (LEFT_X + 6) * 2, 10,
                ratio(health, maxHealth), 0xFF46C97B, 0xFF173626);

        int half = field_2792 / 2 + 10;
        drawStat(graphics, LEFT_X + 6, 84, "Layers",
                field_2797.layersRemaining() + " / " + field_2797.layersTotal());
        drawStat(graphics, half, 84, "Shape", pretty(shape) + " | " + sizeText());
        drawStat(graphics, LEFT_X + 6, 108, "Fuel",
                formatMilli(field_2797.fuelStored()) + " / " + formatMilli(field_2797.fuelCapacity()));
        String lasts = fuelTimeText();
        drawStat(graphics, half, 108, "Consumption",
                formatMilli(field_2797.fuelRateMilliPerSecond()) + "/s" + (lasts.isEmpty() ? "" : " | " + lasts.toLowerCase(Locale.ROOT)));
        drawStat(graphics, LEFT_X + 6, 132, "Coverage",
                formatNumber(field_2797.coveredBlocks()) + " blocks");
        // An id of 0 or below shows "--".
        drawStat(graphics, half, 132, "Barrier ID",
                field_2797.barrierId() > 0 ? "#" + field_2797.barrierId() : "--");

        // Anchors without core slots show only the tier in this row.
        if (field_2797.coreSlots() > 0) {
            java.util.List<String> cores = coreLines();
            graphics.method_51439(field_22793, class_2561.method_43470("Core"), LEFT_X + 6, 156, MUTED, false);
            for (int i = 0; i < cores.size(); i++) {
                // Core lines are trimmed to the left column, ending 6 px before the right column.
                graphics.method_51433(field_22793, field_22793.method_27523(cores.get(i), half - (LEFT_X + 6) - 6),
                        LEFT_X + 6, 166 + i * 10, TEXT, false);
            }
        }
        drawStat(graphics, half, 156, "Tier", tierName());
    }

    /**
     * Centers the caption over an 18 px slot frame at that x.
     */
    private void drawSlotLabel(class_332 graphics, String text, int slotX) {
        graphics.method_51433(field_22793, text, slotX + 9 - field_22793.method_1727(text) / 2, 32, MUTED, false);
    }

    /**
     * Amount centered above the bar and time estimate below; with no capacity only the stored
     * amount is shown.
     */
    private void renderFuelBar(class_332 graphics, int x, int y, int width, int height) {
        int stored = Math.max(0, field_2797.fuelStored());
        int capacity = Math.max(0, field_2797.fuelCapacity());
        drawProgressBar(graphics, x, y, width, height, ratio(stored, capacity), 0xFFFFB54D, 0xFF3D2A17);
        String value = capacity > 0 ? formatMilli(stored) + " / " + formatMilli(capacity) : formatMilli(stored);
        graphics.method_27534(field_22793, class_2561.method_43470(value), x + width / 2, y - 10, TEXT);
        String left = fuelTimeText();
        if (!left.isEmpty()) graphics.method_27534(field_22793, class_2561.method_43470(left), x + width / 2, y + height + 2, MUTED);
    }

    /** Whole seconds the stored and waiting fuel covers at the current upkeep; -1 when no estimate applies. */
    private long fuelSecondsLeft() {
        // Admin anchors need no fuel.
        if (field_2797.isAdminAnchor()) return -1;
        // The rate is the live one while active or building, otherwise the projection for the
        // current design.
        long rate = field_2797.isActive() || field_2797.isBuilding()
                ? field_2797.fuelRateMilliPerSecond()
                : field_2797.snapshot().fuelRateFor(sizedRadius(), design, coreFuelMultiplier());
        // A zero or negative rate gives no estimate rather than dividing by zero.
        if (rate <= 0) return -1;
        class_1799 waiting = field_2797.fuelStack();
        // The stack waiting in the fuel slot counts toward the estimate.
        var table = waiting.method_7960() ? null : field_2797.snapshot().fuels().get(itemId(waiting));
        // The waiting stack adds its table value times its count. Example: 5000 stored, rate 250
        // and four waiting items valued 1000 give (5000 + 4000) / 250 = 36 seconds; integer
        // division truncates, so less than one second's worth reads as 0.
        long total = Math.max(0, field_2797.fuelStored()) + (table == null ? 0 : table * waiting.method_7947());
        return total / rate;
    }

    /**
     * -1 hides the text, and 0 reads "No fuel".
     */
    private String fuelTimeText() {
        long seconds = fuelSecondsLeft();
        if (seconds < 0) return "";
        return seconds == 0 ? "No fuel" : ("Lasts " + formatDuration(seconds));
    }

    /**
     * Shows the two largest units: 90061 s is 25 hours and reads "1d 01h", 3725 s reads "1h 02m",
     * 125 s reads "2m 05s", and under a minute plain seconds.
     */
    private static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours >= 24) return String.format(Locale.ROOT, "%dd %02dh", hours / 24, hours % 24);
        if (hours > 0) return String.format(Locale.ROOT, "%dh %02dm", hours, minutes);
        if (minutes > 0) return String.format(Locale.ROOT, "%dm %02ds", minutes, seconds % 60);
        return seconds + "s";
    }

    /**
     * Remaining is clamped into 0..total; progress fills as it drops, so 50 of 200 ticks remaining
     * is 0.75, full while active and empty when idle.
     */
    private void renderBuildBar(class_332 graphics, int x, int y, int width, int height) {
        int total = Math.max(0, field_2797.buildTotal());
        int remaining = class_3532.method_15340(field_2797.buildRemaining(), 0, Math.max(0, total));
        double progress = field_2797.isActive() ? 1.0
                : field_2797.isBuilding() && total > 0 ? 1.0 - remaining / (double) total : 0.0;
        drawProgressBar(graphics, x, y, width, height, progress, ACCENT, 0xFF17323A);
        // Example labels: "Barrier formed", "2.5s remaining" for 50 ticks, or the total build time
        // when idle.
        String label = field_2797.isActive() ? "Barrier formed"
                : field_2797.isBuilding() ? formatTicks(remaining) + " remaining"
                : formatTicks(total) + " build time";
        graphics.method_27534(field_22793, class_2561.method_43470(label), x + width / 2, y - 1, TEXT);
    }

    private void drawStat(class_332 graphics, int x, int y, String label, String value) {
        graphics.method_51439(field_22793, class_2561.method_43470(label), x, y, MUTED, false);
        graphics.method_51439(field_22793, class_2561.method_43470(value), x, y + 10, TEXT, false);
    }

    /**
     * Checks run in order: active, building (status 2 means waiting for fuel), status 8 with a
     * downtime clock, anchorState 0, then the status code table; only a non-zero anchorState with
     * status 0 reaches CHARGED.
     */
    private String statusText() {
        if (field_2797.isActive()) return "ACTIVE";
        if (field_2797.isBuilding()) {
            return field_2797.statusCode() == 2 ? "WAITING FOR FUEL" : "FORMING";
        }
        if (field_2797.statusCode() == 8) {
            return "REBUILDING " + formatClock(field_2797.downtimeTicks());
        }
        if (field_2797.anchorState() == 0) return "EMPTY";
        if (field_2797.statusCode() != 0) {
            return switch (field_2797.statusCode()) {
                case 1 -> "ADD FUEL";
                case 3 -> "CHECK DESIGN";
                case 9 -> "TOO CLOSE";
                case 5 -> "OWNER LOCKED";
                case 6 -> "DISABLED";
                case 7 -> "BARRIER LIMIT";
                case 10 -> "ZONE BLOCKED";
                case 11 -> "BARRIER IN WAY";
                default -> "NOT READY";
            };
        }
        return "CHARGED";
    }

    /**
     * Colors follow the same order: green when active, accent while building, warning when ready
     * to activate, red in every other case.
     */
    private int statusColor() {
        if (field_2797.isActive()) return SUCCESS;
        if (field_2797.isBuilding()) return ACCENT;
        if (field_2797.anchorState() == 1
                && field_2797.statusCode() == 0) return WARNING;
        return DANGER;
    }

    private static void drawPanel(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25294(x, y, x + width, y + height, PANEL);
        graphics.method_25294(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_INNER);
        outline(graphics, x, y, width, height, BORDER_DARK);
    }

    /**
     * Slot frame: a 1 px border around a 16 px dark square.
     */
    private static void drawSlot(class_332 graphics, int x, int y) {
        graphics.method_25294(x - 1, y - 1, x + 17, y + 17, BORDER);
        graphics.method_25294(x, y, x + 16, y + 16, 0xFF141B25);
    }

    /**
     * One border-colored fill covers the whole grid, then 17 px cells on an 18 px pitch leave 1 px
     * lines between them.
     */
    private static void drawSlotGrid(class_332 graphics, int x, int y, int columns, int rows) {
        graphics.method_25294(x - 1, y - 1, x + columns * 18, y + rows * 18, BORDER);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int sx = x + column * 18;
                int sy = y + row * 18;
                graphics.method_25294(sx, sy, sx + 17, sy + 17, 0xFF141B25);
            }
        }
    }

    /**
     * Clamps the fraction to 0..1, then fills round(inner width x fraction). Example: width 148 at
     * 0.5 fills 73 of the 146 inner pixels.
     */
    private static void drawProgressBar(class_332 graphics, int x, int y, int width, int height,
                                        double fraction, int fill, int empty) {
        double clamped = class_3532.method_15350(fraction, 0.0, 1.0);
        // 1px dark border, the empty interior, then the fill
        graphics.method_25294(x, y, x + width, y + height, BORDER_DARK);
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, empty);
        int filled = (int) Math.round((width - 2) * clamped);
        if (filled > 0) graphics.method_25294(x + 1, y + 1, x + 1 + filled, y + height - 1, fill);
    }

    /**
     * Four 1 px edges drawn inside the given rectangle.
     */
    private static void outline(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_25294(x, y, x + width, y + 1, color);
        graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y, x + 1, y + height, color);
        graphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    private static double ratio(int value, int maximum) {
        return maximum <= 0 ? 0.0 : (double) value / maximum;
    }

    /**
     * Compares only the low 24 bits, so any alpha is ignored.
     */
    private static boolean isPaletteColor(int rgb) {
        int masked = rgb & 0xFFFFFF;
        for (int color : PALETTE) if (color == masked) return true;
        return false;
    }

    /**
     * Weighted brightness from 0 to 255, with red, green and blue weighted 3:6:1.
     */
    private static int luminance(int rgb) {
        return (((rgb >> 16) & 255) * 3 + ((rgb >> 8) & 255) * 6 + (rgb & 255)) / 10;
    }

    /**
     * Title-cases an id: "block_entry" becomes "Block Entry", and empty pieces from repeated
     * underscores or spaces are dropped.
     */
    private static String pretty(String id) {
        String[] words = id.replace('_', ' ').split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) if (!word.isEmpty()) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Ticks at 20 per second to m:ss, e.g. 2450 ticks is 122 s, "2:02"; negatives count as 0.
     */
    private static String formatClock(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Whole minutes and seconds from one minute up, e.g. 1500 ticks is 75 s, "1:15"; below a
     * minute one decimal, e.g. 30 ticks is "1.5s".
     */
    private static String formatTicks(int ticks) {
        double seconds = Math.max(0, ticks) / 20.0;
        if (seconds >= 60.0) {
            int minutes = (int) (seconds / 60.0);
            return String.format(Locale.ROOT, "%d:%02d", minutes, (int) seconds % 60);
        }
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    /**
     * Thousandths to compact text: 1,234,567 reads "1,235", 12,345,000 reads "12.3k", 25,500 reads
     * "25.5" and 5,000 reads "5.00"; negatives show as 0.
     */
    private static String formatMilli(long milli) {
        double value = Math.max(0, milli) / 1000.0;
        if (value >= 1_000_000.0) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        if (value >= 10_000.0) return String.format(Locale.ROOT, "%.1fk", value / 1000.0);
        if (value >= 100.0) return String.format(Locale.ROOT, "%,.0f", value);
        if (value >= 10.0) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Health passes through HealthRounding before formatting, so this text matches the rounded
     * projected integrity.
     */
    private static String formatHealth(long milli) {
        double rounded = HealthRounding.round(Math.max(0, milli) / 1000.0);
        return formatMilli(Math.round(rounded * 1000.0));
    }

    /**
     * Whole counts: 9,999 reads "9,999" and 12,345 reads "12.3k"; negatives show as 0.
     */
    private static String formatNumber(int value) {
        int safe = Math.max(0, value);
        if (safe >= 1_000_000) return String.format(Locale.ROOT, "%.2fM", safe / 1_000_000.0);
        if (safe >= 10_000) return String.format(Locale.ROOT, "%.1fk", safe / 1000.0);
        return String.format(Locale.ROOT, "%,d", safe);
    }
}

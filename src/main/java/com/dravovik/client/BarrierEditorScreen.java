package com.dravovik.client;

import com.dravovik.data.CustomPreset;
import com.dravovik.events.BarrierFilters;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.network.OpenBarrierEditorPayload;
import com.dravovik.network.OpenBarrierEditorPayload.ModifierEntry;
import com.dravovik.network.OpenBarrierEditorPayload.ShapeEntry;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.network.SharePresetPayload;
import com.dravovik.platform.Net;
import com.dravovik.util.HealthRounding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The Barrier Arts designer: three preset slots, each with a shape, a size, colours, integrity,
 * modifiers with their targets, and the effect options. The points and the health and magicule
 * estimates follow the server's formulas; Save commits the shown slot.
 */
public class BarrierEditorScreen extends class_437
{
    private static final int TEXT = -1510666;
    private static final int MUTED = -7231825;
    private static final int ACCENT = -9905678;
    private static final int WARN = -10134;
    private static final int GOOD = -9247846;
    private static final int BAD = -42406;
    // Selectable barrier colours, as 0xRRGGBB (the anchor screen's palette).
    private static final int[] PALETTE = {
            0xFF3A5E, 0xDC143C, 0x8B0000, 0xFF4500, 0xFF6A2A, 0xFF8C00,
            0xFFD86A, 0xFFE84A, 0xFF9AE5, 0x8B5A2B, 0x7CFF6A, 0x0FA958, 0x145A32,
            0x3AE8C8, 0x68E0FF, 0x4A90FF, 0x1B3B6F, 0xB060FF, 0x7A1FA2,
            0x2E1065, 0xFFFFFF, 0x9AA4B2, 0x36393F, 0x0D0D12
    };
    private static final int ROWS = 8;
    private static final int ROW_H = 16;

    private enum Page { DESIGN, MODIFIERS, ALLIES }

    /** A hover area with its tooltip; rows also carry the modifier they belong to. */
    private record Hit(int x, int y, int w, int h, String tip, @Nullable ModifierEntry modifier) {}

    /**
     * The editor waiting under a bank screen, or the one closed for a preview or share; cleared
     * when the editor is closed for good.
     */
    @Nullable
    private static BarrierEditorScreen last;

    private OpenBarrierEditorPayload data;
    private final CustomPreset[] work = new CustomPreset[3];
    private final boolean[] dirty = new boolean[3];
    private int slot;
    private Page page = Page.DESIGN;
    private int modPage;
    /** The targetable modifier whose targets are shown under the list. */
    @Nullable
    private String focus;
    private boolean resumable;
    private final AllyPanel allyPanel = new AllyPanel(class_310.method_1551().field_1772);
    private final List<Hit> hits = new ArrayList<>();
    private int panelX, panelY, panelW, panelH;

    /**
     * Opens the editor. After a bank load or swap the editor sits under the bank screen: its data
     * is refreshed there and it keeps its slot.
     */
    public static void open(OpenBarrierEditorPayload payload)
    {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof BarrierEditorScreen editor)
        {
            editor.apply(payload, false);
            editor.method_41843();
            return;
        }
        if (mc.field_1755 instanceof PresetBankScreen && last != null)
        {
            last.apply(payload, false);
            return;
        }
        // An editor closed for a preview comes back with its unsaved edits.
        if (last != null && last.resumable && last.data.admin() == payload.admin())
        {
            last.resumable = false;
            last.apply(payload, true);
            mc.method_1507(last);
            return;
        }
        mc.method_1507(new BarrierEditorScreen(payload));
    }

    private BarrierEditorScreen(OpenBarrierEditorPayload data)
    {
        super(class_2561.method_43470(data.admin() ? "Admin Barrier Designer" : "Barrier Designer"));
        apply(data, false);
        last = this;
    }

    /** The preset slot (0-2) being edited; the bank stores from and loads into it. */
    public int currentSlot()
    {
        return slot;
    }

    /** A design an import copied into a player slot: the waiting editor shows it as saved, not its stale copy. */
    static void copied(int slot, CustomPreset design)
    {
        if (last == null || last.data.admin()) return;
        last.work[slot] = design.copy();
        last.dirty[slot] = false;
    }

    /** Takes the server's designs, keeping unsaved slots when asked to. */
    private void apply(OpenBarrierEditorPayload payload, boolean keepEdits)
    {
        data = payload;
        for (int i = 0; i < 3; i++)
        {
            if (keepEdits && dirty[i] && work[i] != null) continue;
            CustomPreset p = i < payload.presets().size() ? payload.presets().get(i).copy() : new CustomPreset();
            // An empty slot starts at the server's default size.
            if (!p.designed) p.radius = payload.defaultRadius();
            work[i] = p;
            dirty[i] = false;
        }
    }

    private CustomPreset preset()
    {
        return work[slot];
    }

    private void changed()
    {
        dirty[slot] = true;
    }

    @Override
    protected void method_25426()
    {
        panelW = Math.min(380, field_22789 - 8);
        panelH = Math.min(244, field_22790 - 8);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        hits.clear();

        for (int i = 0; i < 3; i++)
        {
            final int s = i;
            button("Preset " + (i + 1), () ->
            {
                slot = s;
                focus = null;
                method_41843();
            }, panelX + 8 + i * 56, panelY + 20, 54, 16).field_22763 = i != slot;
        }
        String[] tabs = {"Design", "Modifiers", "Allies"};
        for (int i = 0; i < 3; i++)
        {
            final Page target = Page.values()[i];
            button(tabs[i], () ->
            {
                page = target;
                method_41843();
            }, panelX + panelW - 8 - (3 - i) * 62, panelY + 20, 60, 16).field_22763 = page != target;
        }
        switch (page)
        {
            case DESIGN -> initDesign(preset());
            case MODIFIERS -> initModifiers(preset());
            case ALLIES -> allyPanel.init(panelX + 10, panelY + 48, panelW - 20, this::method_37063);
        }

        // Action row; the bank button only when the bank has room for designs.
        boolean bank = data.bankSlots() > 0;
        int count = bank ? 7 : 6;
        int w = (panelW - 16 - (count - 1) * 2) / count;
        int x = panelX + 8;
        int y = panelY + panelH - 22;
        button("Save", this::save, x, y, w, 16);
        x += w + 2;
        button("Share", () -> share(true), x, y, w, 16);
        x += w + 2;
        button("Export", () -> share(false), x, y, w, 16);
        x += w + 2;
        if (bank)
        {
            button("Bank", () -> Net.toServer(new PresetBankActionPayload(PresetBankActionPayload.ACTION_OPEN,
                    0, slot, data.admin(), "")), x, y, w, 16);
            x += w + 2;
        }
        button("Import", () -> field_22787.method_1507(new PresetCodeEntryScreen(this)), x, y, w, 16);
        x += w + 2;
        button("Preview", this::preview, x, y, w, 16);
        x += w + 2;
        button("Done", this::method_25419, x, y, w, 16);
    }

    private class_4185 button(String label, Runnable action, int x, int y, int w, int h)
    {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> action.run())
                .method_46434(x, y, w, h).method_46431());
    }

    private void slider(int x, int y, int w, double min, double max, double value,
                        DoubleFunction<String> label, DoubleConsumer set)
    {
        double span = Math.max(1.0e-6, max - min);
        double start = Math.max(0.0, Math.min(1.0, (value - min) / span));
        method_37063(new class_357(x, y, w, 14, class_2561.method_43470(label.apply(min + start * span)), start)
        {
            @Override
            protected void method_25346()
            {
                method_25355(class_2561.method_43470(label.apply(min + field_22753 * span)));
            }

            @Override
            protected void method_25344()
            {
                set.accept(min + field_22753 * span);
                changed();
            }
        });
    }

    // ---- design page --------------------------------------------------------

    private int contentTop()
    {
        return panelY + 42;
    }

    private int columnWidth()
    {
        return panelW / 2 - 12;
    }

    private int rightX()
    {
        return panelX + panelW / 2 + 4;
    }

    private int shapeRows()
    {
        return (data.shapes().size() + 2) / 3;
    }

    private void initDesign(CustomPreset p)
    {
        int colW = columnWidth();
        int x = panelX + 8;
        int y = contentTop() + 10;
        int bw = (colW - 4) / 3;
        List<ShapeEntry> shapes = data.shapes();
        for (int i = 0; i < shapes.size(); i++)
        {
            ShapeEntry s = shapes.get(i);
            boolean chosen = s.id().equals(p.shape);
            int bx = x + (i % 3) * (bw + 2);
            int by = y + (i / 3) * ROW_H;
            button((chosen ? "\u00bb " : "") + pretty(s.id()), () -> setShape(s.id()), bx, by, bw, 14)
                    .field_22763 = s.unlocked() && !chosen;   // locked ones stay visible
            if (!s.unlocked()) hits.add(new Hit(bx, by, bw, 14, s.needSkill(), null));
        }
        y += shapeRows() * ROW_H + 2;

        // Sizes are clamped as CustomBarrierService.sanitize clamps them on save.
        double min = minRadius();
        double max = Math.max(min, maxRadius(p));
        p.radius = Math.max(min, Math.min(max, p.radius));
        if (p.isCube())
        {
            int reach = cubeReach(max);
            // Three per row, in the anchor screen's order: N, S, Down, West, East, Up.
            int[] order = {CustomPreset.NORTH, CustomPreset.SOUTH, CustomPreset.DOWN,
                    CustomPreset.WEST, CustomPreset.EAST, CustomPreset.UP};
            String[] labels = {"N", "S", "Dn", "W", "E", "Up"};
            for (int i = 0; i < 6; i++)
            {
                final int side = order[i];
                final String label = labels[i];
                p.extents[side] = Math.max(0, Math.min(reach, p.extents[side]));
                slider(x + (i % 3) * (bw + 2), y + (i / 3) * ROW_H, bw, 0, reach, p.extents[side],
                        v -> label + " " + Math.round(v), v -> p.extents[side] = (int) Math.round(v));
            }
            y += 2 * ROW_H + 12;    // the size readout sits in the gap
        }
        else
        {
            slider(x, y, colW, min, max, p.radius, v -> "Radius: " + snap(v, min, max) + " blocks",
                    v -> p.radius = snap(v, min, max));
            y += ROW_H + 2;
        }
        float minAlpha = data.minOpacity();
        float maxAlpha = Math.max(minAlpha + 0.01f, data.maxOpacity());
        // An opacity of 0 means unset, which the server draws at its default.
        slider(x, y, colW, minAlpha, maxAlpha, p.opacity > 0f ? p.opacity : data.defaultOpacity(),
                v -> String.format(Locale.ROOT, "Opacity: %.0f%%", v * 100.0), v -> p.opacity = (float) v);

        int rx = rightX();
        int iy = contentTop() + 54;
        int spent = spentPoints(p);
        button("-", () -> setIntegrity(p.integrityLevel - 1), rx, iy, 16, 14).field_22763 = p.integrityLevel > 0;
        button("+", () -> setIntegrity(p.integrityLevel + 1), rx + 18, iy, 16, 14).field_22763 =
                p.integrityLevel < data.integrityMaxLevel() && fits(spent + data.integrityPointCost());
        int half = colW / 2 - 1;
        button("Particles: " + (p.particles ? "On" : "Off"), () ->
        {
            p.particles = !p.particles;
            changed();
            method_41843();
        }, rx, iy + 18, p.isCube() ? half : colW, 16);
        // Grid lines can only be hidden on a cube (CustomBarrierService.buildType).
        if (p.isCube())
        {
            button("Grid: " + (p.gridLines ? "On" : "Off"), () ->
            {
                p.gridLines = !p.gridLines;
                changed();
                method_41843();
            }, rx + half + 2, iy + 18, half, 16);
        }
        if (data.admin())
        {
            button("Infinite HP: " + (p.infiniteHealth ? "On" : "Off"), () ->
            {
                p.infiniteHealth = !p.infiniteHealth;
                changed();
                method_41843();
            }, rx, iy + 36, colW, 16);
        }
    }

    private void setShape(String id)
    {
        CustomPreset p = preset();
        p.shape = id;
        // A cube can't be layered (CustomBarrierService.validate).
        if (p.isCube()) p.modifiers.remove(CustomBarrierService.MULTILAYER_MODIFIER);
        changed();
        method_41843();
    }

    private void setIntegrity(int level)
    {
        preset().integrityLevel = Math.max(0, Math.min(data.integrityMaxLevel(), level));
        changed();
        method_41843();
    }

    private double minRadius()
    {
        return Math.max(2.0, data.minRadius());
    }

    /** CustomBarrierService.maxRadiusFor: Enlarge and Berserk widen the ceiling. */
    private double maxRadius(CustomPreset p)
    {
        double max = data.maxRadius();
        if (level(p, "enlarge") > 0) max *= Math.max(1.0, ClientGuideConfig.get().v("enlargeSizeMult"));
        if (level(p, "berserk") > 0) max *= Math.max(1.0, ClientGuideConfig.get().v("berserkSizeMult"));
        return max;
    }

    /** CustomBarrierService.cubeReach: half the radius ceiling, within the cube extent limit. */
    private static int cubeReach(double radiusCap)
    {
        int half = CustomBarrierService.halfReach(radiusCap);
        double ceiling = ClientGuideConfig.get().v("cubeMaxExtent");
        return ceiling > 0 ? Math.min(Math.max(1, (int) ceiling), half) : half;
    }

    private static long snap(double value, double min, double max)
    {
        return Math.round(Math.max(min, Math.min(max, Math.round(value))));
    }

    // ---- modifiers page -----------------------------------------------------

    private int modPages()
    {
        return Math.max(1, (data.modifiers().size() + ROWS * 2 - 1) / (ROWS * 2));
    }

    private void initModifiers(CustomPreset p)
    {
        int pages = modPages();
        modPage = Math.max(0, Math.min(modPage, pages - 1));
        if (pages > 1)
        {
            button("<", () ->
            {
                modPage--;
                method_41843();
            }, panelX + panelW - 48, contentTop() - 2, 18, 12).field_22763 = modPage > 0;
            button(">", () ->
            {
                modPage++;
                method_41843();
            }, panelX + panelW - 26, contentTop() - 2, 18, 12).field_22763 = modPage < pages - 1;
        }
        int colW = (panelW - 20) / 2;
        int top = contentTop() + 12;
        int spent = spentPoints(p);
        String unique = chosenUnique(p);
        List<ModifierEntry> mods = data.modifiers();
        int first = modPage * ROWS * 2;
        for (int i = first; i < Math.min(mods.size(), first + ROWS * 2); i++)
        {
            ModifierEntry m = mods.get(i);
            int placed = i - first;
            int x = panelX + 8 + (placed / ROWS) * (colW + 4);
            int y = top + (placed % ROWS) * ROW_H;
            boolean targetable = CustomBarrierService.TARGETABLE_MODIFIERS.contains(m.id());
            int w = targetable ? colW - 18 : colW;
            int level = level(p, m.id());
            button(pretty(m.id()) + (level > 0 ? " " + level + "/" + m.maxLevel() : ""), () -> raise(m), x, y, w, 14)
                    .field_22763 = level > 0 || usable(m, p, unique) && fits(spent + m.pointCost());
            if (targetable)
            {
                button(m.id().equals(focus) ? "\u25be" : "\u25b8", () ->
                {
                    focus = m.id().equals(focus) ? null : m.id();
                    method_41843();
                }, x + w + 2, y, 16, 14);
            }
            String tip = !m.unlocked() ? m.needSkill()
                    : m.pointCost() + " pt per level, up to " + m.maxLevel() + (m.unique() ? ", unique" : "")
                    + ". Right-click removes a level, shift-click opens the guide.";
            hits.add(new Hit(x, y, w, 14, tip, m));
        }
        if (focus != null) initTargets(p, focus, top + ROWS * ROW_H + 2);
    }

    /** Whether a level may be added: unlocked, no second unique (admins excepted), no layered cube. */
    private boolean usable(ModifierEntry m, CustomPreset p, @Nullable String unique)
    {
        if (!m.unlocked()) return false;
        if (p.isCube() && CustomBarrierService.MULTILAYER_MODIFIER.equals(m.id())) return false;
        return data.admin() || !m.unique() || unique == null || unique.equals(m.id());
    }

    @Nullable
    private String chosenUnique(CustomPreset p)
    {
        for (ModifierEntry m : data.modifiers())
        {
            if (m.unique() && level(p, m.id()) > 0) return m.id();
        }
        return null;
    }

    /** One level up; past the top it wraps to 0. A level the points can't pay for is refused. */
    private void raise(ModifierEntry m)
    {
        CustomPreset p = preset();
        int level = level(p, m.id());
        if (level >= m.maxLevel()) setLevel(m.id(), 0);
        else if (usable(m, p, chosenUnique(p)) && fits(spentPoints(p) + m.pointCost())) setLevel(m.id(), level + 1);
    }

    private void setLevel(String id, int level)
    {
        if (level <= 0) preset().modifiers.remove(id);
        else preset().modifiers.put(id, level);
        changed();
        method_41843();
    }

    private List<String> targetOptions(String id)
    {
        if (CustomBarrierService.ALERT_THRESHOLD_MODIFIER.equals(id)) return BarrierFilters.ALERT_EP_THRESHOLDS;
        if (CustomBarrierService.MURDERER_MODIFIER.equals(id)) return CustomBarrierService.MURDERER_MODES;
        if (CustomBarrierService.ELEMENT_MODIFIER.equals(id)) return data.resistedElements();
        return BarrierFilters.TARGET_CATEGORIES;
    }

    private static boolean singleChoice(String id)
    {
        return CustomBarrierService.ALERT_THRESHOLD_MODIFIER.equals(id)
                || CustomBarrierService.MURDERER_MODIFIER.equals(id)
                || CustomBarrierService.ELEMENT_MODIFIER.equals(id);
    }

    /** The single choice as the server reads it; empty when nothing applies. */
    private String choice(CustomPreset p, String id)
    {
        List<String> stored = p.modifierTargets.get(id);
        if (stored != null && !stored.isEmpty() && targetOptions(id).contains(stored.get(0))) return stored.get(0);
        // No alert threshold means any EP; a murderer without the necrosis mode removes.
        if (CustomBarrierService.ALERT_THRESHOLD_MODIFIER.equals(id)) return BarrierFilters.ALERT_EP_THRESHOLDS.get(0);
        if (CustomBarrierService.MURDERER_MODIFIER.equals(id)) return "remove";
        return "";
    }

    private void initTargets(CustomPreset p, String id, int y)
    {
        List<String> options = targetOptions(id);
        int x = panelX + 76;
        int w = panelX + panelW - 8 - x;
        if (options.isEmpty()) return;
        if (singleChoice(id))
        {
            String current = choice(p, id);
            button(current.isEmpty() ? "(choose)" : optionLabel(id, current), () ->
            {
                // Cycles through the options; single-choice lists hold one entry.
                int next = (options.indexOf(choice(preset(), id)) + 1) % options.size();
                preset().modifierTargets.put(id, new ArrayList<>(List.of(options.get(next))));
                changed();
                method_41843();
            }, x, y, w, 14);
            return;
        }
        List<String> chosen = p.targetsFor(id);
        int bw = (w - (options.size() - 1) * 2) / options.size();
        for (int i = 0; i < options.size(); i++)
        {
            String option = options.get(i);
            button((chosen.contains(option) ? "\u2714 " : "") + optionLabel(id, option),
                    () -> toggleTarget(id, option), x + i * (bw + 2), y, bw, 14);
        }
    }

    /** Toggles a target group, always keeping at least one. */
    private void toggleTarget(String id, String option)
    {
        List<String> current = new ArrayList<>(preset().targetsFor(id));
        if (current.contains(option))
        {
            if (current.size() > 1) current.remove(option);
        }
        else
        {
            current.add(option);
        }
        preset().modifierTargets.put(id, current);
        changed();
        method_41843();
    }

    private static String optionLabel(String id, String option)
    {
        if (CustomBarrierService.ALERT_THRESHOLD_MODIFIER.equals(id)) return BarrierFilters.alertThresholdLabel(option);
        return pretty(option.replace("_mobs", ""));
    }

    private static String targetsHeading(String id)
    {
        return switch (id)
        {
            case "alert_owner" -> "Alert at:";
            case "murderer" -> "Mode:";
            case "elemental_resistance" -> "Resists:";
            case "containment" -> "Holds in:";
            case "block_entry" -> "Keeps out:";
            case "envy" -> "Steals from:";
            case "traveler" -> "Carries:";
            default -> "Targets:";
        };
    }

    // ---- points and estimates -----------------------------------------------

    private static int level(CustomPreset p, String id)
    {
        Integer level = p.modifiers.get(id);
        return level == null ? 0 : Math.max(0, level);
    }

    @Nullable
    private ModifierEntry modifier(String id)
    {
        for (ModifierEntry m : data.modifiers()) if (m.id().equals(id)) return m;
        return null;
    }

    @Nullable
    private ShapeEntry shape(String id)
    {
        for (ShapeEntry s : data.shapes()) if (s.id().equals(id)) return s;
        return null;
    }

    /** CustomPreset.spentPoints, with the costs the payload offers. */
    private int spentPoints(CustomPreset p)
    {
        int spent = Math.max(0, p.integrityLevel) * data.integrityPointCost();
        for (var entry : p.modifiers.entrySet())
        {
            ModifierEntry m = modifier(entry.getKey());
            if (m != null) spent += m.pointCost() * Math.max(0, entry.getValue());
        }
        return spent;
    }

    /** Admin designs skip the point budget (CustomBarrierService.validate). */
    private boolean fits(int points)
    {
        return data.admin() || points <= data.totalPoints();
    }

    /** Product of each modifier's multiplier per level, as in CustomBarrierService.designHealth / costMultiplier. */
    private double perLevel(CustomPreset p, boolean health)
    {
        double mult = 1.0;
        for (var entry : p.modifiers.entrySet())
        {
            ModifierEntry m = modifier(entry.getKey());
            if (m == null) continue;
            double factor = health ? m.healthMultiplier() : m.costMultiplier();
            if (factor != 1.0) mult *= Math.pow(Math.max(0.01, factor), Math.max(0, entry.getValue()));
        }
        return mult;
    }

    private static double sizeRadius(CustomPreset p)
    {
        return p.isCube() ? p.cubeBalanceRadius() : p.radius;
    }

    /**
     * Whole-barrier health: CustomBarrierService.designHealth and buildType (Berserker, skill
     * perks), then BarrierManager.scaledMaxIntegrity for the size.
     */
    private double health(CustomPreset p)
    {
        ShapeEntry shape = shape(p.shape);
        double health = (shape == null ? 7500 : shape.baseHealth())
                * (1.0 + data.integrityBonus() * Math.max(0, p.integrityLevel)) * perLevel(p, true);
        if (p.modifiers.containsKey("berserker")) health *= data.berserkerHpMult();
        health *= data.masteryHpMult();
        double exponent = data.integritySizeExponent();
        if (p.modifiers.containsKey("enlarge"))
        {
            exponent *= 1.0 - clamp01(ClientGuideConfig.get().v("enlargePenaltyPct") / 100.0);
        }
        int structural = Math.min(5, level(p, "structural_integrity"));
        if (structural > 0)
        {
            exponent *= 1.0 - clamp01(structural * ClientGuideConfig.get().v("structuralIntegrityPct") / 100.0);
        }
        health *= Math.pow(Math.max(2.0, data.referenceRadius()) / Math.max(2.0, sizeRadius(p)), exponent);
        if (p.isCube()) health *= Math.max(0.01, ClientGuideConfig.cubeHealthFactor());
        return HealthRounding.round(health);
    }

    /** CustomBarrierService.buildType: shape cost x modifiers x size, less the skill perks. */
    private double castCost(CustomPreset p)
    {
        ShapeEntry shape = shape(p.shape);
        double base = shape == null ? data.baseCastCost() : shape.castCost();
        double size = Math.pow(Math.max(2.0, sizeRadius(p)) / Math.max(2.0, data.referenceRadius()),
                data.castSizeExponent());
        return base * perLevel(p, false) * size * data.masteryCostMult();
    }

    /** BarrierManager.upkeepPerSecond on buildType's upkeep. */
    private double upkeep(CustomPreset p)
    {
        return data.baseUpkeep() * perLevel(p, false) * data.masteryCostMult()
                * Math.pow(Math.max(2.0, sizeRadius(p)) / 2.0, data.upkeepSizeExponent());
    }

    private static double clamp01(double value)
    {
        return Math.max(0.0, Math.min(1.0, value));
    }

    // ---- actions ------------------------------------------------------------

    private void save()
    {
        Net.toServer(new SaveBarrierPresetPayload(slot, data.admin(), preset().copy()));
        dirty[slot] = false;
    }

    /** Shares the stored slot, saving the shown edits first; closes so the chat can be used. */
    private void share(boolean broadcast)
    {
        if (dirty[slot]) save();
        Net.toServer(new SharePresetPayload(slot, data.admin(), broadcast));
        closeKeepingEdits();
    }

    /** Shows the shown design around the player, then steps aside so it can be seen. */
    private void preview()
    {
        class_310 mc = class_310.method_1551();
        class_1297 viewer = mc.method_1560();
        if (mc.field_1687 == null || viewer == null) return;
        String dimension = mc.field_1687.method_27983().method_29177().toString();
        CustomPreset p = preset();
        if (p.isCube())
        {
            // The box CustomBarrierService.cubeBounds casts from the player's block.
            class_2338 at = viewer.method_24515();
            int[] e = p.extents;
            class_243 min = new class_243(at.method_10263() - e[CustomPreset.WEST], at.method_10264() - e[CustomPreset.DOWN],
                    at.method_10260() - e[CustomPreset.NORTH]);
            class_243 max = new class_243(at.method_10263() + 1 + e[CustomPreset.EAST],
                    at.method_10264() + 1 + e[CustomPreset.UP], at.method_10260() + 1 + e[CustomPreset.SOUTH]);
            ClientBarrierPreview.showCube(dimension, min, max, p.colors, 4.0, p.gridLines);
        }
        else
        {
            ClientBarrierPreview.show(dimension, ClientBarrierPreview.shapeCode(p.shape), viewer.method_19538(),
                    p.radius, p.colors, 4.0);
        }
        closeKeepingEdits();
    }

    private void closeKeepingEdits()
    {
        resumable = true;
        field_22787.method_1507(null);
    }

    /**
     * At most three colours, never fewer than one. With three chosen, a new colour replaces the
     * third.
     */
    private void toggleColor(int rgb)
    {
        CustomPreset p = preset();
        List<Integer> colors = new ArrayList<>();
        for (int c : p.colors) colors.add(c & 0xFFFFFF);
        if (colors.contains(rgb))
        {
            if (colors.size() > 1) colors.remove(Integer.valueOf(rgb));
        }
        else if (colors.size() < 3)
        {
            colors.add(rgb);
        }
        else
        {
            colors.set(2, rgb);
        }
        p.colors = colors.stream().mapToInt(Integer::intValue).toArray();
        changed();
    }

    // ---- input --------------------------------------------------------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button)
    {
        if (page == Page.ALLIES && allyPanel.mouseClicked(mouseX, mouseY, button)) return true;
        if (page == Page.MODIFIERS)
        {
            for (Hit hit : hits)
            {
                if (hit.modifier() == null || !inside(hit, mouseX, mouseY)) continue;
                if (button == 0 && method_25442())
                {
                    field_22787.method_1507(BarrierGuideScreen.openAt(this, hit.modifier().id()));
                    return true;
                }
                if (button == 1)
                {
                    String id = hit.modifier().id();
                    if (level(preset(), id) > 0) setLevel(id, level(preset(), id) - 1);
                    return true;
                }
            }
        }
        if (page == Page.DESIGN && button == 0)
        {
            int rx = rightX();
            int top = contentTop();
            for (int i = 0; i < PALETTE.length; i++)
            {
                int x = rx + (i % 12) * 12;
                int y = top + 10 + (i / 12) * 12;
                if (mouseX >= x && mouseX < x + 10 && mouseY >= y && mouseY < y + 10)
                {
                    toggleColor(PALETTE[i]);
                    return true;
                }
            }
            // A chosen chip removes its colour, so colours off the palette can go too.
            int[] colors = preset().colors;
            for (int i = 0; i < colors.length; i++)
            {
                int x = rx + 44 + i * 12;
                if (mouseX >= x && mouseX < x + 10 && mouseY >= top + 38 && mouseY < top + 48)
                {
                    toggleColor(colors[i] & 0xFFFFFF);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private static boolean inside(Hit hit, double mouseX, double mouseY)
    {
        return mouseX >= hit.x() && mouseX < hit.x() + hit.w() && mouseY >= hit.y() && mouseY < hit.y() + hit.h();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers)
    {
        // The ally name box keeps every key but Escape while it is focused.
        if (page == Page.ALLIES && keyCode != 256 && allyPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419()
    {
        resumable = false;
        last = null;
        field_22787.method_1507(null);
    }

    // ---- drawing ------------------------------------------------------------

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25394(g, mouseX, mouseY, partialTick);
        CustomPreset p = preset();
        g.method_27535(field_22793, field_22785, panelX + 8, panelY + 7, TEXT);
        if (dirty[slot])
        {
            g.method_25303(field_22793, "unsaved", panelX + 14 + field_22793.method_1727(field_22785.getString()),
                    panelY + 7, WARN);
        }
        int spent = spentPoints(p);
        String points = data.admin() ? "Points: " + spent + " (no limit)" : "Points: " + spent + "/" + data.totalPoints();
        g.method_25303(field_22793, points, panelX + panelW - 8 - field_22793.method_1727(points), panelY + 7,
                fits(spent) ? GOOD : BAD);

        switch (page)
        {
            case DESIGN -> renderDesign(g, p);
            case MODIFIERS -> renderModifiers(g, p);
            case ALLIES -> allyPanel.render(g, mouseX, mouseY);
        }
        if (page != Page.ALLIES)
        {
            g.method_25303(field_22793, field_22793.method_27523(statsLine(p), panelW - 16), panelX + 8,
                    panelY + panelH - 36, TEXT);
        }
        for (Hit hit : hits)
        {
            if (!hit.tip().isEmpty() && inside(hit, mouseX, mouseY))
            {
                g.method_51438(field_22793, class_2561.method_43470(hit.tip()), mouseX, mouseY);
                break;
            }
        }
    }

    private String statsLine(CustomPreset p)
    {
        String hp;
        if (data.admin() && p.infiniteHealth) hp = "HP: infinite";
        else
        {
            int layers = !p.isCube() && level(p, CustomBarrierService.MULTILAYER_MODIFIER) > 0
                    ? 1 + level(p, CustomBarrierService.MULTILAYER_MODIFIER) : 1;
            hp = String.format(Locale.ROOT, "HP: %,.0f", health(p)) + (layers > 1 ? " (" + layers + " layers)" : "");
        }
        double cast = castCost(p);
        double upkeep = upkeep(p);
        if (cast <= 0 && upkeep <= 0) return hp + "   Costs nothing";
        return hp + String.format(Locale.ROOT, "   Cast: %,.0f MP   Upkeep: %,.1f MP/s", cast, upkeep);
    }

    private void renderDesign(class_332 g, CustomPreset p)
    {
        int top = contentTop();
        int x = panelX + 8;
        g.method_25303(field_22793, "Shape", x, top, MUTED);
        if (p.isCube())
        {
            String size = p.cubeWidth() + " x " + p.cubeHeight() + " x " + p.cubeDepth() + " blocks";
            g.method_25303(field_22793, size, x, top + 10 + shapeRows() * ROW_H + 2 + 2 * ROW_H + 1, MUTED);
        }

        int rx = rightX();
        g.method_25303(field_22793, "Colors (up to 3)", rx, top, MUTED);
        for (int i = 0; i < PALETTE.length; i++)
        {
            int sx = rx + (i % 12) * 12;
            int sy = top + 10 + (i / 12) * 12;
            g.method_25294(sx, sy, sx + 10, sy + 10, 0xFF000000 | PALETTE[i]);
        }
        g.method_25303(field_22793, "Chosen", rx, top + 39, MUTED);
        for (int i = 0; i < p.colors.length; i++)
        {
            int sx = rx + 44 + i * 12;
            g.method_25294(sx - 1, top + 37, sx + 11, top + 49, -1);
            g.method_25294(sx, top + 38, sx + 10, top + 48, 0xFF000000 | p.colors[i]);
        }
        String integrity = "Integrity " + p.integrityLevel + "/" + data.integrityMaxLevel()
                + String.format(Locale.ROOT, " (+%.0f%% HP)", data.integrityBonus() * p.integrityLevel * 100.0);
        g.method_25303(field_22793, field_22793.method_27523(integrity, columnWidth() - 40), rx + 40, top + 57, TEXT);
    }

    private void renderModifiers(class_332 g, CustomPreset p)
    {
        int top = contentTop();
        g.method_25303(field_22793, "Modifiers", panelX + 8, top, MUTED);
        if (modPages() > 1)
        {
            String label = "Pg " + (modPage + 1) + "/" + modPages();
            g.method_25303(field_22793, label, panelX + panelW - 52 - field_22793.method_1727(label), top, MUTED);
        }
        if (data.modifiers().isEmpty()) g.method_25303(field_22793, "(none on offer)", panelX + 12, top + 14, MUTED);
        if (focus != null)
        {
            int y = top + 12 + ROWS * ROW_H + 5;
            g.method_25303(field_22793, targetsHeading(focus), panelX + 8, y, MUTED);
            if (targetOptions(focus).isEmpty()) g.method_25303(field_22793, "(nothing to choose)", panelX + 76, y, MUTED);
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick)
    {
        super.method_25420(g, mouseX, mouseY, partialTick);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -401599720);
        int accent = ACCENT;
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 1, accent);
        g.method_25294(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, accent);
        g.method_25294(panelX, panelY, panelX + 1, panelY + panelH, accent);
        g.method_25294(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, accent);
    }

    private static String pretty(String id)
    {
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

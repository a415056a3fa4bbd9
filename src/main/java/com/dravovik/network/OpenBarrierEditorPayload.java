/*
 * Builds and serializes the payload that opens the barrier editor. build reads the current
 * CustomBarriersConfig and the player's skills, keeps only usable shapes and modifiers, copies the
 * three bank designs and picks admin or baseline radius bounds. encode then writes every field and
 * decode reads them back in the same order. writePreset and readPreset define the preset wire
 * format that the other preset payloads in this package reuse, so changing either changes all of
 * them. With admin set, cast, upkeep and point costs go out as 0 and every listed shape and
 * modifier counts as unlocked.
 */
package com.dravovik.network;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.BarrierData;
import com.dravovik.data.CustomPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Nullable;

/**
 * Components are listed in constructor order, but the wire order in encode differs because
 * berserkerHpMult is written right after integrityMaxLevel. decode reads in encode's order and
 * then passes the values here positionally.
 */
public record OpenBarrierEditorPayload(
        boolean admin,
        int bankSlots, int totalPoints,
        int integrityMaxLevel, int integrityPointCost, double integrityBonus,
        double baseCastCost, double baseUpkeep,
        double upkeepSizeExponent, double castSizeExponent,
        double referenceRadius, double integritySizeExponent,
        double defaultRadius, double minRadius, double maxRadius,
        double magicCircleSeconds, double magicCircleStrength,
        double masteryHpMult, double masteryCostMult, double berserkerHpMult,
        float minOpacity, float maxOpacity, float defaultOpacity,
        List<ShapeEntry> shapes,
        List<ModifierEntry> modifiers,
        List<CustomPreset> presets,
        List<String> resistedElements) implements class_8710 {

    /**
     * needSkill is empty when the shape is unlocked and otherwise holds the needSkillText result;
     * castCost is 0 for admins.
     */
    public record ShapeEntry(String id, double baseHealth, double castCost, boolean unlocked, String needSkill) {
    }

    /**
     * Unlike ShapeEntry, needSkill is filled even when the modifier is unlocked, and pointCost is
     * at least 0 and is 0 for admins.
     */
    public record ModifierEntry(String id, int pointCost, int maxLevel, double costMultiplier, double healthMultiplier,
                                boolean unlocked, boolean unique, String needSkill) {
    }

    /**
     * Identifier for this payload, in namespace dravovik with path open_barrier_editor; the other
     * payloads in this package follow the same pattern.
     */
    public static final class_8710.class_9154<OpenBarrierEditorPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "open_barrier_editor"));

    /**
     * Pairs encode and decode, so both must agree on field order and caps.
     */
    public static final class_9139<class_2540, OpenBarrierEditorPayload> STREAM_CODEC =
            class_9139.method_56437(OpenBarrierEditorPayload::encode, OpenBarrierEditorPayload::decode);

    /**
     * Non-admin overload; it delegates with admin set to false.
     */
    public static OpenBarrierEditorPayload build(class_3222 player, BarrierData.CustomSlots bank, int totalPoints) {
        return build(player, bank, totalPoints, false);
    }

    /**
     * bank.designs is read at indexes 0 to 2 unconditionally, so it must hold at least three
     * designs.
     */
    public static OpenBarrierEditorPayload build(class_3222 player, BarrierData.CustomSlots bank, int totalPoints,
                                                 boolean admin) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        List<ShapeEntry> shapes = new ArrayList<>();
        for (var entry : config.shapes.entrySet()) {
            CustomBarriersConfig.Shape shape = entry.getValue();
            // Null shapes and shapes with zero or negative baseHealth are left out of the list
            // entirely.
            if (shape == null || shape.baseHealth <= 0) continue;
            // Skip shapes whose required skills are not available to anyone.
            if (!com.dravovik.events.CustomBarrierService.anyRequiredSkillAvailable(shape.requiredSkills)) continue;
            // A shape's own cast cost wins only when positive. For example, a shape cost of 0 with
            // a baseline of 50 gives 50, while a shape cost of 80 gives 80.
            double cost = shape.magiculeCastCost > 0 ? shape.magiculeCastCost : config.baseline.magiculeCastCost;
            boolean unlocked = admin || com.dravovik.events.CustomBarrierService.shapeUnlocked(shape, player);
            // The computed cost is replaced by 0 for admins. The skill text is fetched only for
            // locked shapes.
            shapes.add(new ShapeEntry(entry.getKey(), shape.baseHealth, admin ? 0 : cost,
                    unlocked, unlocked ? "" : com.dravovik.events.CustomBarrierService.needSkillText(shape.requiredSkills, shape.requireMastery)));
        }
        List<ModifierEntry> modifiers = new ArrayList<>();
        for (var entry : config.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = entry.getValue();
            if (def == null || !def.enabled) continue;
            // Admin-only modifiers are hidden from normal players.
            if (!admin && def.isAdminOnly(entry.getKey())) continue;
            // Skip modifiers whose required skills are not available to anyone.
            if (!com.dravovik.events.CustomBarrierService.anyRequiredSkillAvailable(def.requiredSkills)) continue;
            boolean unlocked = admin || com.dravovik.events.CustomBarrierService.modifierUnlocked(entry.getKey(), def, player);
            String need = com.dravovik.events.CustomBarrierService.needSkillText(def.requiredSkills, def.requireMastery);
            modifiers.add(new ModifierEntry(entry.getKey(),
                    admin ? 0 : Math.max(0, def.pointCost), com.dravovik.events.CustomBarrierService.maxLevelFor(def, player),
                    def.magiculeCostMultiplier, def.healthMultiplier, unlocked, def.unique, need));
        }
        // Exactly three presets are always added, which matches the cap of 3 that decode applies.
        List<CustomPreset> presets = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // The stale-modifier filter below runs on the result of copy() rather than on
            // bank.designs[i] itself.
            CustomPreset p = bank.designs[i].copy();
            // Drop modifiers that are missing or disabled in the current config.
            p.modifiers.keySet().removeIf(modId -> {
                CustomBarriersConfig.Modifier def = config.modifiers.get(modId);
                return def == null || !def.enabled;
            });
            presets.add(p);
        }
        CustomBarriersConfig.Baseline b = config.baseline;
        // Skill perks, so the editor's health and cost estimates include them.
        var perks = com.dravovik.events.CustomBarrierService.skillPerks(player);
        // For example, a healthBonus of 0.25 gives 1.25.
        double masteryHpMult = 1.0 + perks.healthBonus();
        // For example, a costReduction of 0.1 gives 0.9.
        double costMult = 1.0 - perks.costReduction();
        // Admin uses the admin barrier's radius bounds; everyone else uses the baseline ones.
        CustomBarriersConfig.AdminBarrier ab = config.admin;
        double defRadius = admin ? ab.defaultRadius : b.defaultRadius;
        double minRadius = admin ? ab.minRadius : b.minRadius;
        double maxRadius = admin ? ab.maxRadius : b.maxRadius;
        // Arguments are positional and must follow the record's component order, not encode's
        // order.
        return new OpenBarrierEditorPayload(
                admin,
                com.dravovik.events.PresetBankService.capacity(player, admin),
                totalPoints, com.dravovik.events.CustomBarrierService.integrityMaxLevel(player),
                admin ? 0 : config.integrity.pointCostPerLevel,
                config.integrity.healthBonusPerLevel,
                admin ? 0 : b.magiculeCastCost, admin ? 0 : b.magiculeUpkeepPerSecond,
                b.upkeepSizeExponent, b.castSizeExponent, b.referenceRadius, b.integritySizeExponent,
                defRadius, minRadius, maxRadius,
                b.magicCircleCastSeconds, b.magicCircleStrengthMultiplier,
                masteryHpMult, costMult, berserkerMultiplier(player),
                b.minGlassAlpha, b.maxGlassAlpha, b.glassAlpha,
                shapes, modifiers, presets,
                // Admin gets every element option; others get their resisted elements.
                admin ? com.dravovik.events.CustomBarrierService.elementOptions()
                      : com.dravovik.events.CustomBarrierService.resistedElements(player));
    }

    /** Health multiplier of 1 plus the configured bonus for each Berserker EP threshold the player meets. */
    private static double berserkerMultiplier(@Nullable class_3222 player) {
        // A null player gets the neutral multiplier 1.0.
        if (player == null) return 1.0;
        CustomBarriersConfig.Uniques.Berserker cfg = CustomBarriersConfig.get().uniques.berserker;
        double ep = com.dravovik.events.BarrierFilters.epOf(player);
        int met = 0;
        // Null thresholds are skipped. With thresholds 100 and 500 and an EP of 300, met is 1.
        for (Double t : cfg.thresholds) if (t != null && ep >= t) met++;
        // A negative bonus is clamped to 0, so the result is never below 1.0. For example, met 1
        // with a bonus of 0.1 gives 1.1.
        return 1.0 + met * Math.max(0.0, cfg.bonusPerThreshold);
    }

    /**
     * Shared preset encoder used by PresetBankPayload, PresetPreviewPayload and
     * SaveBarrierPresetPayload; readPreset must read the same sequence.
     */
    static void writePreset(class_2540 buf, CustomPreset p) {
        buf.method_10814(p.shape);
        buf.method_52940(p.radius);
        // Extents go out with no count, each clamped to at least 0; readPreset assumes exactly
        // six.
        for (int e : p.extents) buf.method_10804(Math.max(0, e));
        // The color count comes first; readPreset keeps at most 8 of them.
        buf.method_10804(p.colors.length);
        for (int c : p.colors) buf.method_53002(c);
        buf.method_10804(p.integrityLevel);
        buf.method_52964(p.particles);
        buf.method_52964(p.gridLines);
        buf.method_52964(p.infiniteHealth);
        buf.method_52941(p.opacity);
        buf.method_52964(p.designed);
        // Each modifier is a string id followed by an int level, in map iteration order.
        buf.method_10804(p.modifiers.size());
        for (var me : p.modifiers.entrySet()) {
            buf.method_10814(me.getKey());
            buf.method_10804(me.getValue());
        }
        buf.method_10804(p.modifierTargets.size());
        for (var te : p.modifierTargets.entrySet()) {
            buf.method_10814(te.getKey());
            buf.method_10804(te.getValue().size());
            // Each target category is written with a 32-character limit, which matches readPreset.
            for (String cat : te.getValue()) buf.method_10788(cat, 32);
        }
    }

    /**
     * Builds a fresh CustomPreset and overwrites each field in writePreset's order, capping counts
     * and sizes to bound what a buffer can allocate.
     */
    static CustomPreset readPreset(class_2540 buf) {
        CustomPreset p = new CustomPreset();
        p.shape = buf.method_19772();
        p.radius = buf.readDouble();
        int[] ext = new int[6];
        // Each extent is capped at 4096.
        for (int i = 0; i < 6; i++) ext[i] = Math.min(4096, buf.method_10816());
        p.extents = ext;
        // At most 8 colors are read.
        int n = Math.min(8, buf.method_10816());
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) colors[i] = buf.readInt();
        // With a zero count, the preset keeps the colors that new CustomPreset() starts with.
        if (colors.length > 0) p.colors = colors;
        p.integrityLevel = buf.method_10816();
        p.particles = buf.readBoolean();
        p.gridLines = buf.readBoolean();
        p.infiniteHealth = buf.readBoolean();
        p.opacity = buf.readFloat();
        p.designed = buf.readBoolean();
        int mods = Math.min(64, buf.method_10816());
        // LinkedHashMap keeps the modifiers in wire order.
        Map<String, Integer> modMap = new java.util.LinkedHashMap<>();
        // A repeated modifier id overwrites the earlier level.
        for (int i = 0; i < mods; i++) modMap.put(buf.method_19772(), buf.method_10816());
        p.modifiers = modMap;
        int tgroups = Math.min(64, buf.method_10816());
        Map<String, List<String>> tmap = new java.util.LinkedHashMap<>();
        for (int i = 0; i < tgroups; i++) {
            String mid = buf.method_19772();
            // Up to 64 target groups are read, each with at most 16 categories.
            int tn = Math.min(16, buf.method_10816());
            List<String> cats = new ArrayList<>(tn);
            for (int j = 0; j < tn; j++) cats.add(buf.method_10800(32));
            tmap.put(mid, cats);
        }
        p.modifierTargets = tmap;
        return p;
    }

    /**
     * Writes scalars first, then the shape, modifier, preset and element lists, each preceded by
     * its size.
     */
    private static void encode(class_2540 buf, OpenBarrierEditorPayload p) {
        buf.method_52964(p.admin);
        buf.method_10804(p.bankSlots);
        buf.method_10804(p.totalPoints);
        buf.method_10804(p.integrityMaxLevel);
        // Out of record order; decode reads it at the same position.
        buf.method_52940(p.berserkerHpMult);
        buf.method_10804(p.integrityPointCost);
        buf.method_52940(p.integrityBonus);
        buf.method_52940(p.baseCastCost);
        buf.method_52940(p.baseUpkeep);
        buf.method_52940(p.upkeepSizeExponent);
        buf.method_52940(p.castSizeExponent);
        buf.method_52940(p.referenceRadius);
        buf.method_52940(p.integritySizeExponent);
        buf.method_52940(p.defaultRadius);
        buf.method_52940(p.minRadius);
        buf.method_52940(p.maxRadius);
        buf.method_52940(p.magicCircleSeconds);
        buf.method_52940(p.magicCircleStrength);
        buf.method_52940(p.masteryHpMult);
        buf.method_52940(p.masteryCostMult);
        buf.method_52941(p.minOpacity);
        buf.method_52941(p.maxOpacity);
        buf.method_52941(p.defaultOpacity);
        // Each shape is written as id, baseHealth, castCost, unlocked and needSkill, which is the
        // argument order decode uses.
        buf.method_10804(p.shapes.size());
        for (ShapeEntry s : p.shapes) {
            buf.method_10814(s.id);
            buf.method_52940(s.baseHealth);
            buf.method_52940(s.castCost);
            buf.method_52964(s.unlocked);
            buf.method_10814(s.needSkill);
        }
        buf.method_10804(p.modifiers.size());
        for (ModifierEntry m : p.modifiers) {
            buf.method_10814(m.id);
            buf.method_10804(m.pointCost);
            buf.method_10804(m.maxLevel);
            buf.method_52940(m.costMultiplier);
            buf.method_52940(m.healthMultiplier);
            buf.method_52964(m.unlocked);
            buf.method_52964(m.unique);
            buf.method_10814(m.needSkill);
        }
        // build always supplies three presets here.
        buf.method_10804(p.presets.size());
        for (CustomPreset preset : p.presets) writePreset(buf, preset);
        buf.method_10804(p.resistedElements.size());
        for (String el : p.resistedElements) buf.method_10814(el);
    }

    /**
     * Reads in encode's order, caps every list count, then rebuilds the record positionally.
     */
    private static OpenBarrierEditorPayload decode(class_2540 buf) {
        boolean admin = buf.readBoolean();
        int bankSlots = buf.method_10816();
        int totalPoints = buf.method_10816();
        int integrityMaxLevel = buf.method_10816();
        // Read fifth, mirroring encode, even though it is the twentieth record component.
        double berserkerHpMult = buf.readDouble();
        int integrityPointCost = buf.method_10816();
        double integrityBonus = buf.readDouble();
        double baseCastCost = buf.readDouble();
        double baseUpkeep = buf.readDouble();
        double upkeepSizeExponent = buf.readDouble();
        double castSizeExponent = buf.readDouble();
        double referenceRadius = buf.readDouble();
        double integritySizeExponent = buf.readDouble();
        double defaultRadius = buf.readDouble();
        double minRadius = buf.readDouble();
        double maxRadius = buf.readDouble();
        double magicCircleSeconds = buf.readDouble();
        double magicCircleStrength = buf.readDouble();
        double masteryHpMult = buf.readDouble();
        double masteryCostMult = buf.readDouble();
        float minOpacity = buf.readFloat();
        float maxOpacity = buf.readFloat();
        float defaultOpacity = buf.readFloat();
        // At most 16 shapes and 64 modifiers are read.
        int sn = Math.min(16, buf.method_10816());
        List<ShapeEntry> shapes = new ArrayList<>(sn);
        for (int i = 0; i < sn; i++) {
            shapes.add(new ShapeEntry(buf.method_19772(), buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.method_19772()));
        }
        int mn = Math.min(64, buf.method_10816());
        List<ModifierEntry> modifiers = new ArrayList<>(mn);
        for (int i = 0; i < mn; i++) {
            modifiers.add(new ModifierEntry(buf.method_19772(), buf.method_10816(), buf.method_10816(),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readBoolean(), buf.method_19772()));
        }
        // At most 3 presets are read; any shortfall is padded with empty presets so the list
        // always has three.
        int pn = Math.min(3, buf.method_10816());
        List<CustomPreset> presets = new ArrayList<>(pn);
        for (int i = 0; i < pn; i++) presets.add(readPreset(buf));
        while (presets.size() < 3) presets.add(new CustomPreset());
        // At most 16 element names are read.
        int rn = Math.min(16, buf.method_10816());
        List<String> resistedElements = new ArrayList<>(rn);
        for (int i = 0; i < rn; i++) resistedElements.add(buf.method_19772());
        return new OpenBarrierEditorPayload(admin, bankSlots, totalPoints, integrityMaxLevel,
                integrityPointCost, integrityBonus, baseCastCost, baseUpkeep,
                upkeepSizeExponent, castSizeExponent, referenceRadius, integritySizeExponent,
                defaultRadius, minRadius, maxRadius, magicCircleSeconds, magicCircleStrength,
                masteryHpMult, masteryCostMult, berserkerHpMult, minOpacity, maxOpacity, defaultOpacity,
                shapes, modifiers, presets, resistedElements);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE, so every instance reports the same identifier.
        return TYPE;
    }
}

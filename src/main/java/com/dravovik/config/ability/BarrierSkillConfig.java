/*
 * Holds the Barrier Master skill settings as one flat section of prefixed keys, and turns them
 * into per-ability view objects for Rho Aias, Barrier Float and Containment. Each view method
 * copies the current flat values into a fresh view object. View fields that the flat section does
 * not carry keep fixed defaults from the view classes. migrateLegacySections reads older nested
 * tables from the backing file and copies their entries into the matching prefixed fields through
 * reflection. It then removes those tables and any flat keys the mod no longer reads, and saves
 * only if something changed.
 */
package com.dravovik.config.ability;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SyncToClient // Synced for client config menu
public class BarrierSkillConfig extends ManasConfig {
    /**
     * Returns the instance registered with ConfigRegistry under this class.
     */
    public static BarrierSkillConfig get() {
        return ConfigRegistry.getConfig(BarrierSkillConfig.class);
    }

    @Override
    public String getFileName() {
        // Relative name of the backing file, distinct from the magic config's dravovik-magic in
        // the same folder.
        return "dravovik/ability/dravovik-skills";
    }

    /**
     * carry writes migrated values into this object, and the paths prefixed with BarrierMaster. in
     * migrateLegacySections use the same name.
     */
    public BarrierMaster BarrierMaster = new BarrierMaster();

    /**
     * Each flat field name is a legacy table key, capitalised and prefixed with rhoAias,
     * barrierFloat or containment. carry relies on that pattern, so renaming a field stops the
     * matching legacy key from migrating.
     */
    public static class BarrierMaster extends ManasSubConfig {
        // Flat, prefixed keys per ability; rhoAias(), barrierFloat() and containment() group them into views.

        // ---- Rho Aias ----
        @Comment("Rho Aias: HP of the barrier")
        public double rhoAiasMaxIntegrity = 1000;
        @Comment("Rho Aias: magicules to cast")
        public double rhoAiasMagiculeCastCost = 20000;
        @Comment("Rho Aias: magicules per second to keep up")
        public double rhoAiasMagiculeUpkeepPerSecond = 1000;
        @Comment("Rho Aias: longest it can be held in seconds")
        public double rhoAiasMaxHoldSeconds = 30;
        @Comment("Rho Aias: cooldown in seconds")
        public double rhoAiasCooldownSeconds = 15;
        @Comment("Rho Aias: whether it blocks entry")
        public boolean rhoAiasSolid = true;
        @Comment("Rho Aias: how far off its faces are")
        public double rhoAiasSolidPushMargin = 0.35;
        @Comment("Rho Aias: % of caster's movement speed lost")
        public double rhoAiasMovementPenalty = 0.50;
        @Comment("Rho Aias: whether it blocks melee")
        public boolean rhoAiasBlocksMelee = true;
        @Comment("Rho Aias: whether it blocks projectiles")
        public boolean rhoAiasBlocksProjectiles = true;
        @Comment("Rho Aias: % of damage the barrier takes")
        public double rhoAiasWallDamageFactor = 1.0;
        @Comment("Rho Aias: HP lost per projectile")
        public double rhoAiasProjectileWallDamage = 10;
        /**
         * Defaults to false, so Rho Aias is usable before Barrier Master is mastered unless this
         * is switched on.
         */
        @Comment("Rho Aias: whether Barrier Master must be mastered before this is usable")
        public boolean rhoAiasRequireMastery = false;

        // ---- Barrier Float ----
        @Comment("Barrier Float: HP of the barrier")
        public double barrierFloatMaxIntegrity = 750;
        @Comment("Barrier Float: magicules to cast")
        public double barrierFloatMagiculeCastCost = 10000;
        @Comment("Barrier Float: magicules cost a second")
        public double barrierFloatMagiculeUpkeepPerSecond = 200;
        @Comment("Barrier Float: longest it can be held in seconds")
        public double barrierFloatMaxHoldSeconds = 20;
        @Comment("Barrier Float: longest it can be held once Barrier Master is mastered")
        public double barrierFloatMaxHoldSecondsMastered = 40;
        @Comment("Barrier Float: cooldown in seconds")
        public double barrierFloatCooldownSeconds = 120;
        @Comment("Barrier Float: cooldown once Barrier Master is mastered")
        public double barrierFloatCooldownSecondsMastered = 60;
        @Comment("Barrier Float: flight speed")
        public double barrierFloatFlightSpeed = 0.08;
        @Comment("Barrier Float: whether the walking animation is enabled while flying")
        public boolean barrierFloatStillWhileFlying = true;
        @Comment("Barrier Float: % of damage the barrier takes")
        public double barrierFloatWallDamageFactor = 1.0;

        // ---- Containment ----
        @Comment("Containment: seconds containment last")
        public double containmentBindSeconds = 20;
        @Comment("Containment: seconds containment lasts once Barrier Master is mastered")
        public double containmentBindSecondsMastered = 30;
        /**
         * At the default of 0.15, against a caster with 100,000 EP, a target above 115,000 EP is
         * not affected.
         */
        @Comment("Containment: the target's EP above the caster's that it's ineffective")
        public double containmentCaptureEpFraction = 0.15;
        @Comment("Containment: the target's EP above the caster's that it's ineffective while mastered")
        public double containmentCaptureEpFractionMastered = 0.30;
        @Comment("Containment: the target's EP above the caster's that it's ineffective if they have law manipulation")
        public double containmentLawManipEpFraction = 0.05;
        @Comment("Containment: the target's EP above the caster's that it's ineffective if they have law manipulation and Barrier Arts is mastered")
        public double containmentLawManipEpFractionMastered = 0.10;
        @Comment("Containment: cost based on the target's EP")
        public double containmentTargetEpCostFraction = 0.25;
        @Comment("Containment: range of containment")
        public double containmentThrowRange = 28;
        @Comment("Containment: speed of containment")
        public double containmentThrowSpeed = 26;
        /**
         * Five ascending EP thresholds, from 50,000 up to 2,000,000. The List.of values are copied
         * into an ArrayList so the list can be changed. containment() hands this same list object
         * to its view rather than a copy.
         */
        @Comment("Containment: EP that the ability gains another ring")
        public List<Double> containmentRuneTierEp = new ArrayList<>(List.of(50_000.0, 100_000.0, 400_000.0,
                800_000.0, 2_000_000.0));
        @Comment("Containment: homing strength")
        public double containmentHomingResponse = 0.22;
        @Comment("Containment: homing range")
        public double containmentTargetRange = 32;
        /**
         * Empty by default, so no skill grants immunity until entries are added.
         */
        @Comment("Containment: skills that make the target immune")
        public List<String> containmentImmuneSkills = new ArrayList<>();
        @Comment("Containment: magicules to cast")
        public double containmentMagiculeCastCost = 25000;
        /**
         * Zero by default, so there is no per-second charge beyond the cast cost.
         */
        @Comment("Containment: magicules per second")
        public double containmentMagiculeUpkeepPerSecond = 0;
        @Comment("Containment: cooldown in seconds")
        public double containmentCooldownSeconds = 10;

        /**
         * Builds a new RhoAias on each call and copies the current flat values into it. The view
         * is a snapshot: later changes to the flat fields do not reach a view already returned.
         * enabled, radius, flatness and standoff are not copied and keep the RhoAias defaults;
         * their old flat keys are among those migrateLegacySections removes.
         */
        public RhoAias rhoAias() {
            RhoAias view = new RhoAias();
            view.maxIntegrity = this.rhoAiasMaxIntegrity;
            view.magiculeCastCost = this.rhoAiasMagiculeCastCost;
            view.magiculeUpkeepPerSecond = this.rhoAiasMagiculeUpkeepPerSecond;
            view.maxHoldSeconds = this.rhoAiasMaxHoldSeconds;
            view.cooldownSeconds = this.rhoAiasCooldownSeconds;
            view.solid = this.rhoAiasSolid;
            view.solidPushMargin = this.rhoAiasSolidPushMargin;
            view.movementPenalty = this.rhoAiasMovementPenalty;
            view.blocksMelee = this.rhoAiasBlocksMelee;
            view.blocksProjectiles = this.rhoAiasBlocksProjectiles;
            view.wallDamageFactor = this.rhoAiasWallDamageFactor;
            view.projectileWallDamage = this.rhoAiasProjectileWallDamage;
            view.requireMastery = this.rhoAiasRequireMastery;
            return view;
        }

        /**
         * Follows the same snapshot pattern as rhoAias(). enabled, radius and liftBlocks keep
         * BarrierFloat's defaults, which match the retired barrierFloatEnabled, barrierFloatRadius
         * and barrierFloatLiftBlocks keys.
         */
        public BarrierFloat barrierFloat() {
            BarrierFloat view = new BarrierFloat();
            view.maxIntegrity = this.barrierFloatMaxIntegrity;
            view.magiculeCastCost = this.barrierFloatMagiculeCastCost;
            view.magiculeUpkeepPerSecond = this.barrierFloatMagiculeUpkeepPerSecond;
            view.maxHoldSeconds = this.barrierFloatMaxHoldSeconds;
            view.maxHoldSecondsMastered = this.barrierFloatMaxHoldSecondsMastered;
            view.cooldownSeconds = this.barrierFloatCooldownSeconds;
            view.cooldownSecondsMastered = this.barrierFloatCooldownSecondsMastered;
            view.flightSpeed = this.barrierFloatFlightSpeed;
            view.stillWhileFlying = this.barrierFloatStillWhileFlying;
            view.wallDamageFactor = this.barrierFloatWallDamageFactor;
            return view;
        }

        /**
         * Numbers are copied, but runeTierEp and immuneSkills are assigned by reference, so
         * changing a view's list changes the config's list too. enabled keeps Containment's
         * default of true, since containmentEnabled is a retired key.
         */
        public Containment containment() {
            Containment view = new Containment();
            view.bindSeconds = this.containmentBindSeconds;
            view.bindSecondsMastered = this.containmentBindSecondsMastered;
            view.captureEpFraction = this.containmentCaptureEpFraction;
            view.captureEpFractionMastered = this.containmentCaptureEpFractionMastered;
            view.lawManipEpFraction = this.containmentLawManipEpFraction;
            view.lawManipEpFractionMastered = this.containmentLawManipEpFractionMastered;
            view.targetEpCostFraction = this.containmentTargetEpCostFraction;
            view.throwRange = this.containmentThrowRange;
            view.throwSpeed = this.containmentThrowSpeed;
            view.runeTierEp = this.containmentRuneTierEp;
            view.homingResponse = this.containmentHomingResponse;
            view.targetRange = this.containmentTargetRange;
            view.immuneSkills = this.containmentImmuneSkills;
            view.magiculeCastCost = this.containmentMagiculeCastCost;
            view.magiculeUpkeepPerSecond = this.containmentMagiculeUpkeepPerSecond;
            view.cooldownSeconds = this.containmentCooldownSeconds;
            return view;
        }
    }

    public void migrateLegacySections() {
        CommentedFileConfig file = this.getConfig();
        // With no file config there is nothing to migrate, and nothing is saved.
        if (file == null) {
            return;
        }

        // Becomes true when any table or key is removed, so the file is saved at most once, after
        // all edits.
        boolean moved = false;
        // Each pair is a legacy table name and the prefix its entries map to. For example, a
        // RhoAias table holding maxIntegrity fills rhoAiasMaxIntegrity.
        String[][] tables = {{"RhoAias", "rhoAias"}, {"BarrierFloat", "barrierFloat"}, {"Containment", "containment"}};
        for (String[] table : tables) {
            // Top-level tables are carried before those nested under BarrierMaster, so when both
            // hold the same key the nested value is written last and wins. The |= operator does
            // not short-circuit, so every carry call runs even after moved is true.
            moved |= carry(file, table[0], table[1]);
            moved |= carry(file, "BarrierMaster." + table[0], table[1]);
        }

        // Flat keys the mod no longer reads are removed from the BarrierMaster section.
        for (String retired : new String[]{"rhoAiasEnabled", "rhoAiasRadius", "rhoAiasFlatness", "rhoAiasStandoff",
                "barrierFloatEnabled", "barrierFloatRadius", "barrierFloatLiftBlocks", "containmentEnabled"}) {
            // Checking first means an absent key does not count as a change.
            if (file.contains("BarrierMaster." + retired)) {
                file.remove("BarrierMaster." + retired);
                moved = true;
            }
        }

        // Skipped when nothing was carried or removed, so a file already migrated is not
        // rewritten.
        if (moved) {
            this.save();
        }
    }

    /**
     * Copies a legacy section's entries into the matching prefixed BarrierMaster fields, then removes the section.
     */
    private boolean carry(CommentedConfig file, String path, String prefix) {
        Object legacy = file.get(path);
        // A missing path, or a value that is not a table, returns false and leaves the file
        // unchanged.
        if (!(legacy instanceof Config section)) {
            return false;
        }

        for (Config.Entry entry : section.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Empty keys are skipped before charAt(0), which would throw on them; null values are
            // skipped as well.
            if (key == null || key.isEmpty() || value == null) {
                continue;
            }

            try {
                // getField finds only public fields, and every prefixed field is public. A key
                // such as maxIntegrity under the prefix rhoAias becomes rhoAiasMaxIntegrity, while
                // a key with no matching field throws NoSuchFieldException.
                Field field = BarrierMaster.class.getField(prefix + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                // The file value passes through ManasConfig.getFieldValueConverted with the field
                // before it is set. Any exception from the lookup, the conversion or the set is
                // caught below, and that entry is skipped with its field left unchanged.
                field.set(this.BarrierMaster, ManasConfig.getFieldValueConverted(field, value));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A key we no longer carry is simply dropped with the section below.
            }
        }

        // The section is removed whether or not any entry was copied, and true is returned because
        // the file changed.
        file.remove(path);
        return true;
    }

    /**
     * Fields without an initializer stay 0 or false unless rhoAias() fills them. enabled, radius,
     * flatness and standoff are fixed here and have no flat config key.
     */
    public static final class RhoAias {
        public boolean enabled = true;
        public double radius = 3.0;
        public double flatness = 0.3;
        public double standoff = 1.5;
        public double maxIntegrity;
        public double magiculeCastCost;
        public double magiculeUpkeepPerSecond;
        public double maxHoldSeconds;
        public double cooldownSeconds;
        public boolean solid;
        public double solidPushMargin;
        public double movementPenalty;
        public boolean blocksMelee;
        public boolean blocksProjectiles;
        public double wallDamageFactor;
        public double projectileWallDamage;
        public boolean requireMastery;
    }

    /**
     * enabled, radius and liftBlocks are fixed defaults; barrierFloat() fills the rest.
     */
    public static final class BarrierFloat {
        public boolean enabled = true;
        public double radius = 1.25;
        public double maxIntegrity;
        public double magiculeCastCost;
        public double magiculeUpkeepPerSecond;
        public double maxHoldSeconds;
        public double maxHoldSecondsMastered;
        public double cooldownSeconds;
        public double cooldownSecondsMastered;
        public double flightSpeed;
        public double liftBlocks = 0.5;
        public boolean stillWhileFlying;
        public double wallDamageFactor;
    }

    /**
     * A Containment built directly has null lists and zeroed numbers until containment() fills
     * them, and its lists are the config's own list objects.
     */
    public static final class Containment {
        public boolean enabled = true;
        public double bindSeconds;
        public double bindSecondsMastered;
        public double captureEpFraction;
        public double captureEpFractionMastered;
        public double lawManipEpFraction;
        public double lawManipEpFractionMastered;
        public double targetEpCostFraction;
        public double throwRange;
        public double throwSpeed;
        public List<Double> runeTierEp;
        public double homingResponse;
        public double targetRange;
        public List<String> immuneSkills;
        public double magiculeCastCost;
        public double magiculeUpkeepPerSecond;
        public double cooldownSeconds;
    }
}

/*
 * Holds the tunable values for seven barrier spells, one nested section object per spell, plus two
 * flags that record a one-time migration. get() returns the instance registered with
 * ConfigRegistry, which is the one callers read values from. rebalanceOnce rescales integrity and
 * clamps mastered cooldowns in place, then always saves. dropRetiredKeys edits the backing file
 * directly and saves only when it removed something. The section field names are also the first
 * part of the dotted paths that dropRetiredKeys removes, so those strings must change whenever a
 * field is renamed.
 */
package com.dravovik.config.ability;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Tunables for the barrier magics.
 */
@SyncToClient    //Syncs the values to the client
public class BarrierMagicConfig extends ManasConfig {

    /**
     * Fetches the instance registered with ConfigRegistry under this class; a BarrierMagicConfig
     * made with new is not that instance.
     */
    public static BarrierMagicConfig get() {
        return ConfigRegistry.getConfig(BarrierMagicConfig.class);
    }

    @Override
    public String getFileName() {
        // Relative name of the backing file. It differs from the skill config's dravovik-skills
        // name in the same folder, so the two configs keep separate files.
        return "dravovik/ability/dravovik-magic";
    }
    /**
     * One-time migration marker, set once {@link #rebalanceOnce(boolean)} has run.
     */
    public boolean rebalanced = false;

    /**
     * Second migration marker, also set by {@link #rebalanceOnce(boolean)}.
     */
    public boolean rescaled = false;

    /**
     * Each section field has the same name as its type. Inside this class a bare name such as
     * SimpleBarrier in rebalanceOnce refers to the field, not the nested class, because Java picks
     * a variable over a type with the same simple name.
     */
    public SimpleBarrier SimpleBarrier = new SimpleBarrier();
    public DefensiveWall DefensiveWall = new DefensiveWall();
    public SpatialBind SpatialBind = new SpatialBind();
    /**
     * Neither BarrierDispel nor Invasion has an integrity or mastered cooldown field, so
     * rebalanceOnce leaves both sections unchanged.
     */
    public BarrierDispel BarrierDispel = new BarrierDispel();
    public Invasion Invasion = new Invasion();
    public BarrierFormation BarrierFormation = new BarrierFormation();
    public BlackCasing BlackCasing = new BlackCasing();

    /**
     * Applies the one-time rebalance of integrity and mastered cooldowns, sets both migration flags and saves
     * the config.
     */
    public void rebalanceOnce(boolean alreadyDoubled) {
        // Both flags are set before any value changes, and the same save() at the end writes them
        // with the new values. The method never reads either flag, so each call multiplies again:
        // two calls without alreadyDoubled take 750 to 937.5 and then to 1171.875.
        rebalanced = true;
        rescaled = true;

        // Integrity is scaled by 1.25x, or by 0.625x when the values were already doubled.
        double factor = alreadyDoubled ? 0.625 : 1.25;
        // Base and mastered integrity get the same factor, so their ratio holds. Simple Barrier's
        // defaults of 750 and 1500 become 937.5 and 1875, or 468.75 and 937.5 with alreadyDoubled.
        // That second path brings a doubled 1500 to 937.5, the same result as an undoubled 750
        // times 1.25.
        SimpleBarrier.maxIntegrity *= factor;
        SimpleBarrier.maxIntegrityMastered *= factor;
        DefensiveWall.maxIntegrity *= factor;
        DefensiveWall.maxIntegrityMastered *= factor;
        // Barrier Formation's integrity is a total shared across its barriers, and it gets the
        // same factor as the single-barrier spells.
        BarrierFormation.maxIntegrity *= factor;
        BarrierFormation.maxIntegrityMastered *= factor;

        // Mastered cooldowns that are longer than their base cooldown are brought down; Invasion is left untouched.
        BlackCasing.cooldownSecondsMastered = shortened(BlackCasing.cooldownSeconds, BlackCasing.cooldownSecondsMastered);
        // With the defaults, each mastered cooldown (5) is already below its base (10), so
        // shortened returns 5. These assignments change nothing unless a mastered cooldown has
        // been set above its base.
        SimpleBarrier.cooldownSecondsMastered = shortened(SimpleBarrier.cooldownSeconds, SimpleBarrier.cooldownSecondsMastered);
        DefensiveWall.cooldownSecondsMastered = shortened(DefensiveWall.cooldownSeconds, DefensiveWall.cooldownSecondsMastered);
        SpatialBind.cooldownSecondsMastered = shortened(SpatialBind.cooldownSeconds, SpatialBind.cooldownSecondsMastered);
        // The save here runs on every call, unlike dropRetiredKeys, which saves only when it
        // removed a key.
        save();
    }

    /** Keeps a mastered cooldown that is not above the base one; otherwise half the base, at least 1. */
    private static int shortened(int base, int mastered) {
        // Equal values count as not above, so base 10 with mastered 10 returns 10 unchanged.
        if (mastered <= base) return mastered;
        // Integer division rounds down: base 10 with mastered 12 gives 5, and base 3 gives 1. Base
        // 1 gives 0, which max raises to 1, and so does a base of 0 or a negative base.
        return Math.max(1, base / 2);
    }

    /**
     * Removes keys the mod no longer reads from the config file, saving only when one was present.
     */
    public void dropRetiredKeys() {
        CommentedFileConfig file = getConfig();
        // When no file config is available, the method returns without removing anything or
        // saving.
        if (file == null) return;
        boolean removed = false;
        // Retired Defensive Wall keys, written as dotted paths into their section.
        for (String key : new String[]{"DefensiveWall.size", "DefensiveWall.sizeMastered", "DefensiveWall.flatness", "DefensiveWall.distance"}) {
            // Checking contains first means removed turns true only for keys that are actually
            // present. Without the check, every call would set it and trigger a save.
            if (file.contains(key)) {
                file.remove(key);
                removed = true;
            }
        }
        // A file with none of the four keys is not saved, so calls after the first cleanup write
        // nothing.
        if (removed) save();
    }

    /**
     * Black Casing's two cooldown fields are one of the four pairs that rebalanceOnce passes
     * through shortened.
     */
    public static class BlackCasing extends ManasSubConfig{
        @Comment("Whether Black Casing is enabled")
        public boolean enabled = true;

        @Comment("Chant length in ticks, 20 ticks = 1 second")
        public int castTime = 200;
        /**
         * Mastered chant length: 100 ticks is 5 seconds, against the base 200 ticks or 10 seconds
         * at 20 ticks per second.
         */
        public int castTimeMastered = 100;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = false;

        @Comment("Magicules to cast")
        public double magiculeCost = 20000;

        @Comment("Radius of the domer")
        public double radius = 8;

        /**
         * At the default of 5, a caster with 100,000 max magicules loses 5,000 each second.
         */
        @Comment("% of the caster's max magicules drained every second")
        public double magiculeDrainPercentPerSecond = 5;

        @Comment("Longest it can be held in seconds")
        public double maxHoldSeconds = 60;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
        /**
         * Mastered cooldown. rebalanceOnce replaces it with half of cooldownSeconds, at least 1,
         * whenever it is larger than cooldownSeconds.
         */
        public int cooldownSecondsMastered = 5;
    }

    public static class SimpleBarrier extends ManasSubConfig{
        @Comment("Whether Simple Barrier is enabled")
        public boolean enabled = true;

        @Comment("Chant length in ticks, 20 ticks = 1 second")
        public int castTime = 100;
        public int castTimeMastered = 50;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = true;

        @Comment("Magicules to cast")
        public double magiculeCost = 25000;

        @Comment("The barrier's HP")
        public double maxIntegrity = 750;
        /**
         * Mastered HP. rebalanceOnce multiplies it by the same factor as maxIntegrity.
         */
        public double maxIntegrityMastered = 1500;

        @Comment("How long the barrier lasts in seconds")
        public double durationSeconds = 15;
        public double durationSecondsMastered = 30;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
        public int cooldownSecondsMastered = 5;

        @Comment("How far an ally may be to be affected")
        public double range = 24;

        /**
         * At 1.35, the barrier radius is 35% larger than the user's size.
         */
        @Comment("Barrier radius x the user's size")
        public double sizeMultiplier = 1.35;
    }

    public static class DefensiveWall extends ManasSubConfig{
        @Comment("Whether Defensive Wall is enabled")
        public boolean enabled = true;

        @Comment("Chant length in ticks")
        public int castTime = 120;
        public int castTimeMastered = 60;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = true;

        @Comment("Whether Magic Wall must be mastered before this can be learned")
        public boolean requireMagicWallMastery = true;

        @Comment("Magicules to cast")
        public double magiculeCost = 10000;

        @Comment("The wall's HP")
        public double maxIntegrity = 500;
        /**
         * Mastered wall HP. rebalanceOnce scales it together with maxIntegrity.
         */
        public double maxIntegrityMastered = 1000;

        @Comment("How long the wall lasts in seconds")
        public double durationSeconds = 15;
        public double durationSecondsMastered = 20;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
        public int cooldownSecondsMastered = 5;

        @Comment("Is the wall solid")
        public boolean solid = true;

        public double solidPushMargin = 0.15;

        @Comment("Block Melee")
        public boolean blocksMelee = true;
        @Comment("Block Projectiles")
        public boolean blocksProjectiles = true;

        /**
         * At 1.0 the wall takes all of the damage it absorbs; 0.5 would halve it.
         */
        @Comment("% of damage the wall takes")
        public double wallDamageFactor = 1.0;
        @Comment("HP lost per projectile absorbed")
        public double projectileWallDamage = 10;
    }

    public static class SpatialBind extends ManasSubConfig{
        @Comment("Whether Spatial Bind is enabled")
        public boolean enabled = true;

        @Comment("Chant length in ticks")
        public int castTime = 100;
        @Comment("Chant length in ticks while mastered")
        public int castTimeMastered = 70;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = false;

        @Comment("Magicules to cast")
        public double magiculeCost = 15000;

        @Comment("Range of spatial bind")
        public double range = 24.0;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
        public int cooldownSecondsMastered = 5;

        @Comment("Seconds spatial bind last")
        public double bindSeconds = 15.0;
        public double bindSecondsMastered = 25;

        @Comment("The target's EP as a % of the caster's")
        public double captureEpFraction = 1.25;
        public double captureEpFractionMastered = 1.5;

        /**
         * At 1.0 the chance is one in one.
         */
        @Comment("Chance that a target with Law Manipulation ignores spatial binding")
        public double lawManipResistChance = 1.0;

        @Comment("Whether it blinds the target")
        public boolean blind = true;
    }

    public static class BarrierDispel extends ManasSubConfig{
        @Comment("Whether Barrier Dispel is enabled")
        public boolean enabled = true;

        /**
         * 800 ticks is 40 seconds of chanting, the longest chant in this config.
         */
        @Comment("Chant length in ticks")
        public int castTime = 800;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = false;

        @Comment("Range that the player can target a barrier")
        public double range = 48.0;

        @Comment("Fraction of its caster's EP in magicules")
        public double barrierEpFraction = 0.50;
        public double barrierEpFractionMastered = 0.35;

        @Comment("Fraction of the user's EP plus fraction of the target's")
        public double restrictionEpFraction = 0.25;
        public double restrictionEpFractionMastered = 0.12;

        @Comment("Fraction of the caster's EP plus the prisoner")
        public double prisonEpFraction = 0.35;
        /**
         * Mastered fractions do not all fall: barrier and restriction drop to 0.35 and 0.12, while
         * the prison fraction rises from 0.35 to 0.50.
         */
        public double prisonEpFractionMastered = 0.50;

        @Comment("Whether Infinity Prison can only be undone while mastered")
        public boolean requireMasteryForPrison = true;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
    }

    public static class Invasion extends ManasSubConfig{
        @Comment("Whether Invasion is enabled")
        public boolean enabled = true;

        @Comment("Chant length in ticks")
        public int castTime = 400;

        @Comment("Whether Chant Annulment can instant cast")
        public boolean allowInstantCast = false;

        @Comment("Range that the player can target a barrier")
        public double range = 48.0;

        @Comment("The caster's EP compared to the owner's")
        public double epRequirement = 0.75;

        @Comment("How long the opening stays open")
        public double openSeconds = 15.0;

        @Comment("How wide the opening is")
        public double doorwayWidth = 4.0;

        /**
         * Charged per layer: a barrier of three layers at the base 0.10 totals 0.30, or 0.15 at
         * the mastered 0.05.
         */
        @Comment("Magicules per layer of the barrier")
        public double epCostFractionPerLayer = 0.10;
        public double epCostFractionPerLayerMastered = 0.05;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
    }

    public static class BarrierFormation extends ManasSubConfig{
        @Comment("Whether Barrier Formation is enabled")
        public boolean enabled = true;

        @Comment("Range that allies are affected")
        public double range = 16.0;

        /**
         * Besides capping the number of allies, this count sets what a self-cast costs, per
         * magiculeCostPerAlly's comment.
         */
        @Comment("Max amount of allies that can be affected")
        public int maxCovered = 4;

        /**
         * With maxCovered at 4, the default 750 splits into 187.5 per barrier. rebalanceOnce
         * scales this total along with the mastered value.
         */
        @Comment("Total HP split between each barrier")
        public double maxIntegrity = 750;
        public double maxIntegrityMastered = 1500;

        @Comment("How long the barriers last in seconds")
        public double durationSeconds = 30;

        @Comment("Barrier radius x the target's size")
        public double sizeMultiplier = 1.35;

        @Comment("Cost per barrier, casting on yourself costs as much as maxCovered")
        public double magiculeCostPerAlly = 15000;

        @Comment("Chant length in ticks")
        public int castTime = 120;

        @Comment("Cooldown in seconds")
        public int cooldownSeconds = 10;
    }
}

/*
 * Changes skill bonuses in the live config and checks how the BOOST and COST barrier attributes
 * follow as skills are learned, mastered and toggled. Each step ticks the game for 20 ticks before
 * reading, so the attribute values shown are those after the update has run.
 */
package com.dravovik.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.util.BarrierAttributes;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import java.nio.file.Path;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarrierAttributesTest {
    @TempDir
    Path dir;

    @Test
    void skillBonusesFeedBarrierBoostAndCost() throws Exception {
        Game game = Game.start("fabric", dir.resolve("config"));
        // The spatial_bind bonus entry is edited in place, so the change takes effect without a
        // restart.
        CustomBarriersConfig.SkillBonus bonus = CustomBarriersConfig.get().skillBonuses.get("dravovik:spatial_bind");
        bonus.healthBonus = 0.5;
        bonus.costReduction = 1.0;
        bonus.masteredHealthBonus = 1.0;
        game.tick(20);
        // Before the skill is learned, BOOST stays at the 1.0 baseline even though the bonus is
        // set.
        assertEquals(1.0, game.player.method_45325(BarrierAttributes.BOOST));

        ManasSkillInstance skill = SkillAPI.getSkillRegistry()
                .get(class_2960.method_60655("dravovik", "spatial_bind")).createDefaultInstance();
        SkillHelper.learnSkill(game.player, skill);
        game.tick(20);
        // 1.0 + 0.5 healthBonus = 1.5.
        assertEquals(1.5, game.player.method_45325(BarrierAttributes.BOOST));
        assertEquals(0.5, game.player.method_45325(BarrierAttributes.COST));

        // Mastery switches to the mastered bonus; the modifier is replaced, not stacked.
        skill.setMastery(skill.getMaxMastery());
        game.tick(20);
        // 1.0 + 1.0 masteredHealthBonus = 2.0. A stacked modifier would have given 2.5.
        assertEquals(2.0, game.player.method_45325(BarrierAttributes.BOOST));
        assertEquals(1.0, game.player.method_45325(BarrierAttributes.COST));

        // With TRNightmare: Infinity Prison and Uriel, toggleable through the mod's mixins, count only while on.
        for (String id : new String[]{"tensura:infinity_prison", "trnightmare:uriel_lord_of_vow"}) {
            class_2960 key = class_2960.method_60654(id);
            SkillHelper.learnSkill(game.player, SkillAPI.getSkillRegistry().get(key));
            game.tick(20);
            // Learning alone leaves BOOST at 2.0; the skill only counts once toggled on.
            assertEquals(2.0, game.player.method_45325(BarrierAttributes.BOOST), id);
            // skillToggled returns true here, as it switches the skill on.
            assertTrue(SkillAPI.skillToggled(game.player, key), id);
            game.tick(20);
            assertTrue(game.player.method_45325(BarrierAttributes.BOOST) > 2.0, id);
            SkillAPI.skillToggled(game.player, key);
        }
    }
}

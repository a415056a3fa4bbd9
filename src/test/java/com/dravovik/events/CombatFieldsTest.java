/*
 * Checks the damage rules of four fields, one barrier type each, all of radius 5 and owned by Dev.
 * The barriers sit 100 blocks apart along x, so a victim placed near a centre is inside only that
 * field. Each hit spawns a fresh zombie and measures damage as 20 minus its remaining health, so
 * the result is the damage actually taken after the field's rule.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static com.dravovik.events.TestWorld.damage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import host.Game;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import java.nio.file.Path;
import net.minecraft.class_1293;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ModifierCombatHandler's fields: non-violence, flame field, royal beast and berserk. */
class CombatFieldsTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        TestWorld.type("peace").nonViolence = true;
        TestWorld.type("flame").flameField = true;
        TestWorld.type("beast").royalBeast = true;
        TestWorld.type("berserk").berserk = true;
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "peace", game.player);
        DravoVikAPI.createBarrier(game.level, at(100, 64, 0), 5, "flame", game.player);
        DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "beast", game.player);
        DravoVikAPI.createBarrier(game.level, at(300, 64, 0), 5, "berserk", game.player);
    }

    /**
     * Spawns a new victim on every call, so earlier hits never affect the damage measured.
     */
    private static float hit(double x, String type, net.minecraft.class_1297 attacker, float amount) {
        TestWorld.Zombie victim = TestWorld.spawn(game, TestWorld.ZOMBIE, x, 64, 0);
        victim.method_5643(damage(type, attacker), amount);
        return 20 - victim.method_6032();
    }

    @Test
    void nonViolenceAndFlameFieldSpareThoseInside() {
        // Inside the peace field a 5-point hit does nothing.
        assertEquals(0, hit(1, "minecraft:generic", null, 5));
        // An attacker standing in the field can't hurt anyone outside it either.
        TestWorld.Zombie pacifist = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 1);
        // The attacker stands inside the peace field and the victim at x 50 is outside it, yet no
        // damage lands.
        assertEquals(0, hit(50, "minecraft:mob_attack", pacifist, 5));

        // Fire spares the owner and the beings the field does not target, not its targets.
        game.player.method_5808(100, 64, 0, 0, 0);
        // The owner standing in the flame field takes no fire damage, so the hit returns false and
        // health stays 20.
        assertFalse(game.player.method_5643(damage("minecraft:on_fire", null), 2));
        assertEquals(20, game.player.method_6032());
        // A zombie in the same field is a target, so it takes the full 2.
        assertEquals(2, hit(101, "minecraft:on_fire", null, 2));
    }

    @Test
    void royalBeastScalesBattlewillByTheOwnersTransformation() {
        // Dev is moved to x 500, away from every field.
        game.player.method_5808(500, 64, 0, 0, 0);
        // Untransformed, a 4-point aura slash is cut to 2 and a 5-point magic hit is unchanged.
        assertEquals(2, hit(201, "tensura:aura_slash", null, 4));
        assertEquals(5, hit(201, "tensura:magic", null, 5));

        game.player.method_6092(new class_1293(
                TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION), 200));
        // Under the transformation effect the aura slash doubles to 8 and the magic hit drops to
        // 0.
        assertEquals(8, hit(201, "tensura:aura_slash", null, 4));
        assertEquals(0, hit(201, "tensura:magic", null, 5));
    }

    @Test
    void berserkBoostsTheOwnersBlowsFromInside() {
        // Dev stands inside the berserk field to strike.
        game.player.method_5808(300, 64, 0, 0, 0);
        TestWorld.Zombie victim = TestWorld.spawn(game, TestWorld.ZOMBIE, 301, 64, 0);
        victim.method_5643(game.level.method_48963().method_48802(game.player), 4);
        // A 4-point blow leaves 15 of 20, so 5 damage was taken.
        assertEquals(15, victim.method_6032());
    }
}

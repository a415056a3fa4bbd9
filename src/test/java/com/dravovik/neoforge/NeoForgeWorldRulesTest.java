/*
 * Starts one host game on the NeoForge loader and checks that barrier rules take effect through
 * NeoForge's event bus. Each test sets flags on a named barrier type from BarriersConfig and
 * creates a barrier of that type with DravoVikAPI. It then drives spawns, moves, block edits,
 * healing, death, melee and chat through the game and asserts the vetoed or scaled result. Both
 * tests share the same level, player and barriers, so their radius-5 barriers sit at x 0 and x
 * 1000.
 */
package com.dravovik.neoforge;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.events.TestWorld;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1308;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world rules reached through NeoForge's own events (spawn checks, block break and place, teleport, heal, attack, chat, death). */
class NeoForgeWorldRulesTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // The game is started once for the class under the temporary config folder, and neither
        // test resets it.
        game = Game.start("neoforge", dir.resolve("config"));
    }

    @Test
    void spawnsBlocksAndTeleportsAreHeldThroughNeoForgeEvents() throws Exception {
        BarriersConfig.BarrierType sanctum = TestWorld.type("sanctum");
        sanctum.suppressHostileSpawns = true;
        sanctum.protectBlocks = true;
        sanctum.spatialLock = true;
        sanctum.filter.targets = List.of("players", "hostile_mobs");
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "sanctum", null);

        TestWorld.Zombie spawned = TestWorld.ZOMBIE.method_5883(game.level);
        spawned.method_5808(2, 64, 0, 0, 0);
        // The zombie stands 2 blocks from the centre, inside radius 5, so with
        // suppressHostileSpawns the natural spawn is refused.
        assertFalse(game.spawnNaturally(spawned));

        TestWorld.Zombie zombie = TestWorld.spawn(game, TestWorld.ZOMBIE, 20, 64, 0);
        zombie.method_5859(1, 64, 0);
        // Spatial lock: the zombie spawned outside at x 20 is sent to x 1, inside the barrier, but
        // its position stays at x 20.
        assertEquals(at(20, 64, 0), zombie.method_19538());

        class_2338 ground = new class_2338(1, 63, 0);
        game.level.method_8652(ground, class_2246.field_10033.method_9564(), 3);
        // The player drops to permission level 0 and is not put back, so this also holds for the
        // other test if it runs later.
        game.player.permissionLevel = 0;
        // Ground at x 1 lies inside the protected radius, so the break gives null.
        assertNull(game.breakBlock(ground));
        class_2338 above = new class_2338(1, 64, 0);
        game.place(above, new class_1799(new class_1747(class_2246.field_10033, new class_1792.class_1793())));
        // The spot stays air after the place, so protectBlocks refuses placing as well as
        // breaking.
        assertTrue(game.level.method_8320(above).method_26215());
    }

    @Test
    void healAttackChatAndDeathAreWrittenBackToNeoForgeEvents() throws Exception {
        BarriersConfig.BarrierType rules = TestWorld.type("rules");
        rules.healingReduction = 0.5;
        rules.blockMeleeCrossWall = true;
        rules.soundIsolation = true;
        rules.lastChance = true;
        DravoVikAPI.createBarrier(game.level, at(1000, 64, 0), 5, "rules", null);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 1001, 64, 0);
        cow.method_6033(4);
        cow.method_6025(4);
        // Worked number: health 4, a heal of 4 halved by healingReduction 0.5 adds 2, giving 6.
        assertEquals(6, cow.method_6032());
        // Last Chance vetoes the cow's death: the game reads the veto off the event.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingDeathEvent(cow, game.level.method_48963().method_48831())).isCanceled());

        // The player stands at x 1007, outside the radius-5 barrier centred at x 1000, and faces
        // toward it. The zombie at x 1001 is inside, so the melee crosses the wall and
        // blockMeleeCrossWall makes the attack fail.
        game.player.method_5808(1007, 64, 0, 90, 0);
        TestWorld.Zombie inside = TestWorld.spawn(game, TestWorld.ZOMBIE, 1001, 64, 1);
        assertFalse(game.attack(inside));

        class_3222 alex = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Alex"));
        game.server.method_3760().placeNewPlayer(alex);
        alex.method_5808(1000, 64, 0, 0, 0);
        game.type("hello");
        // Alex stands at the barrier's centre and the player is outside it, so with soundIsolation
        // the player's chat never reaches Alex.
        assertEquals(List.of(), alex.messages);
    }
}

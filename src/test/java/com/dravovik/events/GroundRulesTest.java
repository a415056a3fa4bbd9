/*
 * Tests the ground rules of one sanctum barrier at the origin with radius 5: natural hostile
 * spawns are refused inside, cows listed as foreign entities are removed, a calf inside is taken
 * in as an occupant, and its blocks hold against non-operator players and explosions. Setup runs
 * once in start, and both tests share the same game, barrier and player, so the protection test
 * restores the player's permission level in a finally block.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroundRulesTest {
    @TempDir
    static Path dir;
    static Game game;

    /** A young animal, as an ageable mob born from breeding. */
    static final class Calf extends class_1308 {
        Calf(class_1299<? extends class_1308> type, class_1937 level) {
            super(type, level);
        }

        @Override
        public boolean method_6109() {
            return true;
        }
    }

    /**
     * The static initializer registers this type when the class loads, before start runs, so the
     * calf test can spawn it through TestWorld.spawn like any other type.
     */
    static final class_1299<Calf> CALF = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("minecraft", "calf"), new class_1299<>("calf", Calf::new, 0.45F, 0.7F));

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        BarriersConfig.BarrierType sanctum = TestWorld.type("sanctum");
        sanctum.suppressHostileSpawns = true;
        sanctum.protectBlocks = true;
        sanctum.blockEntry = true;
        // Entry blocking is narrowed to passive mobs; the calf is still expected to end up inside
        // as an occupant.
        sanctum.blockEntryTargets = List.of("passive_mobs");
        // Only the cow id is foreign, so the cow is removed while the calf, under a different id,
        // stays.
        sanctum.destroyForeignEntities = List.of("minecraft:cow");
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "sanctum", null);
    }

    @Test
    void spawnsAreSuppressedBabiesAdoptedAndForeignEntitiesRemoved() {
        TestWorld.Zombie inside = TestWorld.ZOMBIE.method_5883(game.level);
        inside.method_5808(2, 64, 0, 0, 0);
        // x 2 is inside the radius-5 sanctum, so the natural spawn is refused; x 20 lies outside
        // and succeeds.
        assertFalse(game.spawnNaturally(inside));
        TestWorld.Zombie outside = TestWorld.ZOMBIE.method_5883(game.level);
        outside.method_5808(20, 64, 0, 0, 0);
        assertTrue(game.spawnNaturally(outside));

        game.tick(20);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 1, 64, 0);
        Calf calf = TestWorld.spawn(game, CALF, 0, 64, 1);
        game.tick(20);
        assertTrue(cow.method_31481());
        // The sanctum is looked up by id 1, the id this test expects for the class's single
        // barrier.
        Barrier sanctum = TestWorld.barrier(1);
        assertTrue(BarrierPulseHandler.isOccupant(sanctum, calf.method_5667()));
        assertTrue(sanctum.contains(calf.method_19538()));
    }

    @Test
    void groundInsideIsProtectedFromPlayersAndExplosions() throws Exception {
        class_2338 inside = new class_2338(1, 63, 0);
        class_2338 outside = new class_2338(9, 63, 0);
        game.level.method_8652(inside, class_2246.field_10033.method_9564(), 3);
        game.level.method_8652(outside, class_2246.field_10033.method_9564(), 3);
        // Level 0 makes the player a non-operator for the protection checks; the finally block
        // puts back 4 so a failing assert can't leave the shared player unprivileged.
        game.player.permissionLevel = 0;
        game.player.method_6122(class_1268.field_5808,
                new class_1799(new class_1747(class_2246.field_10033, new class_1792.class_1793())));
        try {
            int seen = game.player.messages.size();
            // Breaking inside yields null and placing inside fails, each with one action-bar
            // notice; placing at x 9, outside the radius, succeeds without a notice, hence exactly
            // two messages.
            assertNull(game.breakBlock(inside));
            assertFalse(game.useOn(inside, class_2350.field_11036));
            assertTrue(game.useOn(new class_2338(9, 63, 0), class_2350.field_11036));
            assertEquals(List.of("[action bar] The barrier protects this ground!",
                    "[action bar] The barrier protects this ground!"), game.messagesFrom(seen));
        } finally {
            game.player.permissionLevel = 4;
        }
        // Operators may still build and break.
        assertTrue(game.useOn(inside, class_2350.field_11036));

        // Detonating the explosion must leave the block inside standing while the block outside is
        // gone.
        new class_1927(game.level, null, 5, 63, 0, 5).method_8348();
        assertFalse(game.level.method_8320(inside).method_26215());
        assertTrue(game.level.method_8320(outside).method_26215());
        // With level 4 restored, the operator can still break the block that survived the
        // explosion.
        assertNotNull(game.breakBlock(inside));
    }
}

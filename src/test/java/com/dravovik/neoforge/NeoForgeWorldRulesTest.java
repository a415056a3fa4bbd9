package com.dravovik.neoforge;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.events.TestWorld;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world rules reached through NeoForge's own events (spawn checks, block break and place, teleport). */
class NeoForgeWorldRulesTest {
    @TempDir
    static Path dir;

    @Test
    void spawnsBlocksAndTeleportsAreHeldThroughNeoForgeEvents() throws Exception {
        Game game = Game.start("neoforge", dir.resolve("config"));
        BarriersConfig.BarrierType sanctum = TestWorld.type("sanctum");
        sanctum.suppressHostileSpawns = true;
        sanctum.protectBlocks = true;
        sanctum.spatialLock = true;
        sanctum.filter.targets = List.of("players", "hostile_mobs");
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "sanctum", null);

        TestWorld.Zombie spawned = TestWorld.ZOMBIE.method_5883(game.level);
        spawned.method_5808(2, 64, 0, 0, 0);
        assertFalse(game.spawnNaturally(spawned));

        TestWorld.Zombie zombie = TestWorld.spawn(game, TestWorld.ZOMBIE, 20, 64, 0);
        zombie.method_5859(1, 64, 0);
        assertEquals(at(20, 64, 0), zombie.method_19538());

        class_2338 ground = new class_2338(1, 63, 0);
        game.level.method_8652(ground, class_2246.field_10033.method_9564(), 3);
        game.player.permissionLevel = 0;
        assertNull(game.breakBlock(ground));
        class_2338 above = new class_2338(1, 64, 0);
        game.place(above, new class_1799(new class_1747(class_2246.field_10033, new class_1792.class_1793())));
        assertTrue(game.level.method_8320(above).method_26215());
    }
}

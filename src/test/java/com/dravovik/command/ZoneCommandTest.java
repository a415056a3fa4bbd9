/*
 * Tests no-barrier zones: the player adds, lists and removes them with /barrier zone, a custom
 * preset cast inside one is refused, and the zones survive a game restart. castFirstPreset drives
 * the Barrier Arts skill through press, hold and release on its first preset mode and returns that
 * cast's messages. restart replaces the game field, so run and castFirstPreset use the current
 * game each time they are called.
 */
package com.dravovik.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.PresetModes;
import host.Game;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /barrier zone: no-barrier zones stop custom casts and are kept with the world. */
class ZoneCommandTest {
    @TempDir
    Path dir;
    Game game;

    private List<String> run(String line) throws Exception {
        int from = game.player.messages.size();
        game.type(line);
        return game.messagesFrom(from);
    }

    /** Presses Barrier Arts on its first preset mode and holds the key through the wind-up. */
    private List<String> castFirstPreset() {
        class_2960 arts = BarrierSkills.BARRIER_ARTS.get().getRegistryName();
        var instance = SkillAPI.getSkillsFrom(game.player).getSkill(arts).orElseThrow();
        // The first mode index from presetPositions is the one this cast uses.
        int mode = PresetModes.presetPositions(instance).get(0);
        int from = game.player.messages.size();
        SkillAPI.skillKeyPressed(game.player, arts, 0, mode);
        // Held for 8 * 20 = 160 ticks, so the wind-up is over before the release.
        SkillAPI.skillKeyHeld(game.player, arts, 8 * 20, mode);
        SkillAPI.skillKeyReleased(game.player, arts, 8 * 20, 0, mode);
        return game.messagesFrom(from);
    }

    @Test
    void zonesRefuseCustomCastsAndOutliveARestart() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        game.player.method_5808(100, 64, 100, 0, 0);
        // Radius 16 around x and z 100 gives 2 * 16 + 1 = 33 blocks; the height of 385 spans y -64
        // to 320, as the list below shows.
        assertEquals(List.of("Added no-barrier zone 'spawn' (33x385x33 blocks)"), run("/barrier zone add Spawn 16"));
        // Names are stored in lower case, so Spawn and spawn are one zone and adding it again
        // updates its size to 21.
        assertEquals(List.of("Updated no-barrier zone 'spawn' (21x385x21 blocks)"), run("/barrier zone add spawn 10"));
        // Corners (10,60,-1) and (0,65,1) span 11x6x3 blocks counting both ends; the list gives
        // them ordered from min to max.
        assertEquals(List.of("Added no-barrier zone 'pit' (11x6x3 blocks)"), run("/barrier zone corners pit 10 60 -1 0 65 1"));
        assertEquals(List.of("In no-barrier zone(s): spawn"), run("/barrier zone here"));
        assertEquals(List.of("No-barrier zones (2):",
                "  spawn  minecraft:overworld  (90, -64, 90) -> (110, 320, 110)  (21x385x21)",
                "  pit  minecraft:overworld  (0, 60, -1) -> (10, 65, 1)  (11x6x3)"), run("/barrier zone list"));

        game.learn("dravovik:barrier_arts");
        CustomPreset design = new CustomPreset();
        design.radius = 5;
        design.modifiers.put("protect_blocks", 1);
        // Sends the design to the server as a saved preset, so Barrier Arts has a preset to cast.
        Net.toServer(new SaveBarrierPresetPayload(0, false, design));
        int barriers = BarrierManager.all().size();
        List<String> refused = castFirstPreset();
        // The refusal is the last message and names the zone that covers (100,64,100).
        assertEquals("[action bar] Barriers are not allowed here (zone 'spawn').", refused.get(refused.size() - 1));
        assertEquals(barriers, BarrierManager.all().size());

        // restart returns a new Game, and both zones are read back with the world.
        game = game.restart();
        assertEquals(2, BarrierManager.zones().size());
        game.player.method_5808(100, 64, 100, 0, 0);
        assertEquals(List.of("In no-barrier zone(s): spawn"), run("/barrier zone here"));
        // Removal matches the name regardless of case.
        assertEquals(List.of("Removed no-barrier zone 'spawn'"), run("/barrier zone remove SPAWN"));
        assertEquals(List.of("No no-barrier zone called 'spawn'"), run("/barrier zone remove spawn"));
        assertEquals(List.of("You are not standing in a no-barrier zone"), run("/barrier zone here"));
        game.magicules(100_000); // the returning player still knows Barrier Arts
        castFirstPreset();
        // One more barrier than before shows that the cast went through once no zone covers the
        // spot.
        assertEquals(barriers + 1, BarrierManager.all().size(), "outside every zone the preset casts");

        game.player.permissionLevel = 0;
        game.player.method_7336(net.minecraft.class_1934.field_9220);
        // A non-op is denied, so only the zone pit remains.
        assertEquals(0, game.type("/barrier zone add mine 4"));
        assertEquals(1, BarrierManager.zones().size());
    }
}

/*
 * Starts a server under the host Game harness after writing a custom_barriers.json, then checks,
 * in a fixed order, what happens when players join and quit and when the server restarts and
 * stops. The first test joins three players with different skills learned beforehand. It checks
 * the granted skill, the barrier attributes and the preset mode count, then shows that quitting
 * ends a running Barrier Float and removes its disc. The second test works on the static game the
 * first one leaves behind. It edits barriers.json on disk and restarts, then checks the reloaded
 * value, the client resync and the cleared server reference. The Order annotations keep that
 * sequence, because the second test replaces the shared game.
 */
package com.dravovik.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.client.ClientBarrierCache;
import com.dravovik.client.ClientGuideConfig;
import com.dravovik.events.BarrierFloatService;
import com.dravovik.skill.BarrierMasterSkill;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.PresetModes;
import com.dravovik.util.BarrierAttributes;
import com.mojang.authlib.GameProfile;
import host.Game;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1934;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Server start, stop, join and quit, as DravoVik subscribes to them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    @TempDir
    static Path dir;
    static Path mod;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // The dravovik folder and its file must exist before Game.start below, so the settings are
        // in place when the server first reads its config.
        mod = dir.resolve("config/dravovik");
        Files.createDirectories(mod);
        // Simple Barrier is the way in to Barrier Arts here, and it strengthens barriers.
        Files.writeString(mod.resolve("custom_barriers.json"), """
                {"formatVersion": 2, "grantSkillOnJoin": true, "acquisitionSkills": {"dravovik:simple_barrier": false},
                 "acquisitionMagicsMastered": 0,
                 "skillBonuses": {"dravovik:simple_barrier": {"healthBonus": 0.5, "costReduction": 1.0}}}""");
        // The harness is given the config folder, the parent of the dravovik folder written above.
        game = Game.start("fabric", dir.resolve("config"));
    }

    /**
     * Learns any requested skills before the player is placed on the server, so the join handling
     * sees them as if they came from the player's saved file.
     */
    private static class_3222 join(String name, boolean simpleBarrier, boolean arts) {
        class_3222 player = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), name));
        if (simpleBarrier) SkillHelper.learnSkill(player, BarrierSkills.SIMPLE_BARRIER.get());
        if (arts) {
            SkillHelper.learnSkill(player, BarrierSkills.BARRIER_ARTS.get());
            // as the player's file left it: three presets designed in an earlier session
            SkillAPI.getSkillsFrom(player).getSkill(BarrierSkills.BARRIER_ARTS.get().getRegistryName()).orElseThrow()
                    .getOrCreateTag().method_10569("DesignedPresets", 0b111);
        }
        // Placing the player is the join step the tests check; everything learned above is already
        // on the player by then.
        game.server.method_3760().placeNewPlayer(player);
        return player;
    }

    /**
     * True when Barrier Arts is present, looked up by its registry name.
     */
    private static boolean hasArts(class_3222 player) {
        return SkillAPI.getSkillsFrom(player).getSkill(BarrierSkills.BARRIER_ARTS.get().getRegistryName()).isPresent();
    }

    @Test
    @Order(1)
    void joinSyncsAttributesModesAndGrantsBarrierArtsAndQuitStopsServices() {
        // Ann has only Simple Barrier, the acquisition skill in the config, and grantSkillOnJoin
        // is on.
        class_3222 ann = join("Ann", true, false);
        assertTrue(hasArts(ann), "Ann meets the acquisition skill");
        // 1.5 is Bob's 1.0 baseline plus the 0.5 healthBonus configured for Simple Barrier.
        assertEquals(1.5, ann.method_5996(BarrierAttributes.BOOST).method_6194(), 1e-9);
        assertEquals(0.5, ann.method_5996(BarrierAttributes.COST).method_6194(), 1e-9);
        // Bob joins with no skills, so nothing is granted and BOOST stays at the 1.0 baseline.
        class_3222 bob = join("Bob", false, false);
        assertFalse(hasArts(bob));
        assertEquals(1.0, bob.method_5996(BarrierAttributes.BOOST).method_6194(), 1e-9);
        // Cid has the DesignedPresets tag but no stored designs, so join leaves only the creation
        // mode.
        class_3222 cid = join("Cid", false, true);
        var arts = SkillAPI.getSkillsFrom(cid).getSkill(BarrierSkills.BARRIER_ARTS.get().getRegistryName()).orElseThrow();
        assertEquals(1, PresetModes.count(arts), "no design saved: only the creation mode is left");

        // Ann rides Barrier Float (creative: no magicules needed), then leaves
        ann.method_7336(class_1934.field_9215);
        SkillHelper.learnSkill(ann, BarrierSkills.BARRIER_MASTER.get());
        class_2960 master = BarrierSkills.BARRIER_MASTER.get().getRegistryName();
        ann.method_7336(class_1934.field_9220);
        // The press uses the MODE_BARRIER_FLOAT mode index, and the float service tracks riders by
        // player UUID.
        SkillAPI.skillKeyPressed(ann, master, 0, BarrierMasterSkill.MODE_BARRIER_FLOAT);
        assertTrue(BarrierFloatService.isUp(ann.method_5667()));
        // The disc is found by owner UUID before the quit, so its id can still be checked after
        // Ann is gone.
        Barrier disc = BarrierManager.all().stream().filter(b -> ann.method_5667().equals(b.owner)).findFirst().orElseThrow();
        game.server.method_3760().method_14611(ann);
        assertFalse(BarrierFloatService.isUp(ann.method_5667()));
        // Forty ticks pass before the lookup, so the removal has time to go through.
        game.tick(40);
        assertNull(BarrierManager.byId(disc.id), "the disc goes with its rider");
    }

    @Test
    @Order(2)
    void restartReloadsConfigsAndResyncsTheClient() throws Exception {
        // Dev is moved to the origin before the panel command, which spans from (0, 64, 0) to (8,
        // 70, 0).
        game.player.method_5808(0, 64, 0, 0, 0);
        int id = game.type("/barrier panel admin_panel 0.0 64 0.0 8.0 70 0.0");
        Path barriers = mod.resolve("barriers.json");
        // replace() does nothing if the exact text is absent, and the 40.0 check further down
        // would then fail. 2.0 seconds at 20 ticks a second gives 40 ticks.
        Files.writeString(barriers, Files.readString(barriers).replace("\"formAnimationSeconds\": 1.2", "\"formAnimationSeconds\": 2.0"));
        // Dev rides Barrier Float when the server stops
        TensuraStorages.getExistenceFrom(game.player).setMagicule(50_000);
        game.learn("dravovik:barrier_master");
        SkillAPI.skillKeyPressed(game.player, BarrierSkills.BARRIER_MASTER.get().getRegistryName(), 0,
                BarrierMasterSkill.MODE_BARRIER_FLOAT);
        assertTrue(game.player.method_31549().field_7478);
        // The old player is kept because game.player points at a new player after the restart.
        class_3222 rider = game.player;

        // restart() returns a new Game, which replaces the static field and is used from here on.
        game = game.restart();
        assertFalse(rider.method_31549().field_7478, "flight given by the float is taken back on stop");
        assertSame(game.server, BarrierManager.server());
        // The panel id captured before the restart must be in the client cache after the new join.
        assertTrue(ClientBarrierCache.barriers().stream().anyMatch(e -> e.id() == id), "join snapshot");
        assertEquals(40.0, ClientGuideConfig.get().v("formAnimTicks"), "reloaded before start and sent on join");
        // Stopping must clear the server that BarrierManager holds, so nothing stale is kept for
        // the next start.
        game.stop();
        assertNull(BarrierManager.server());
    }
}

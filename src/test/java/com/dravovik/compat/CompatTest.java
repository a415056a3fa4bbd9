/*
 * Checks the barrier mod's hooks into teleport, claim and skill-copy mods, whose mod ids are added
 * to the loaded-mod list before the game starts. A spatial-lock barrier of type lock, filtered to
 * players, is created at the origin once. The teleport test checks that both FTB Essentials and
 * Fuji refuse a teleport that would leave it and allow one that stays inside. The other tests
 * build their own barriers at separate coordinates: a block-entry cage checked against FTB Chunks
 * and Open Parties and Claims, and an arroganz barrier that copies skills of a zombie inside into
 * its owner's copy holder.
 */
package com.dravovik.compat;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.events.BarrierEventHandler;
import com.dravovik.events.BarrierPulseHandler;
import com.dravovik.events.TestWorld;
import com.github.hvnbael.trnightmare.util.LuciferNodensCopyHelper;
import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbessentials.api.TeleportDestination;
import dev.ftb.mods.ftbessentials.api.event.TeleportImmediateEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import mod.fuji.core.event.EventManager;
import mod.fuji.core.event.message.player.PlayerTeleportPreEvent;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8150;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xaero.pac.common.server.api.OpenPACServerAPI;

class CompatTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // Added before Game.start, which is when the game reads which mods are loaded.
        FabricLoader.getInstance().getLoadedMods().addAll(List.of(
                "ftbessentials", "fuji", "ftbchunks", "openpartiesandclaims", "trnightmare"));
        game = Game.start("fabric", dir.resolve("config"));
        // Fields of the returned type are set directly, and the barrier created below uses them
        // without any config file.
        BarriersConfig.BarrierType lock = TestWorld.type("lock");
        lock.spatialLock = true;
        lock.filter.targets = List.of("players");
        // Radius 5 around (0,64,0), with no owner given.
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "lock", null);
    }

    @Test
    void ftbEssentialsAndFujiTeleportsOutOfASpatialLockAreVetoed() {
        game.player.method_5808(0, 64, 0, 0, 0);
        // The target (30,64,0) lies outside the radius-5 lock, so a veto is expected; (2,64,0)
        // stays inside and passes.
        CompoundEventResult<TeleportDestination.Outcome> ftb = TeleportImmediateEvent.TELEPORT.invoker()
                .teleport(game.player, new TeleportDestination(game.level.method_27983(), new class_2338(30, 64, 0)));
        assertTrue(ftb.isFalse());
        assertEquals("A barrier refuses your passage", ftb.object().message().getString());
        assertFalse(TeleportImmediateEvent.TELEPORT.invoker()
                .teleport(game.player, new TeleportDestination(game.level.method_27983(), new class_2338(2, 64, 0))).isFalse());

        // The same pair of targets through Fuji, where a cancelled callback marks the veto.
        assertTrue(EventManager.dispatch(new PlayerTeleportPreEvent(game.player, game.level, 30, 64, 0, null))
                .getCallbackInfo().isCancelled());
        assertFalse(EventManager.dispatch(new PlayerTeleportPreEvent(game.player, game.level, 2, 64, 0, null))
                .getCallbackInfo().isCancelled());
    }

    @Test
    void aTrappedPlayerOnForeignClaimedGroundMayBreakOut() {
        BarriersConfig.BarrierType cage = TestWorld.type("cage");
        cage.maxIntegrity = 100;
        cage.blockEntry = true;
        DravoVikAPI.createBarrier(game.level, at(100, 64, 100), 5, "cage", null);
        // The player stands 2 blocks from the centre, inside the cage.
        game.player.method_5808(102, 64, 100, 0, 0);
        // A few ticks let the wall entities tagged PROXY_TAG appear around the cage before one is
        // looked up.
        game.tick(3);
        class_8150 wall = game.level.method_8390(class_8150.class, new class_238(95, 60, 95, 110, 70, 105),
                e -> e.method_5752().contains(BarrierPulseHandler.PROXY_TAG)).get(0);
        // On unclaimed ground a swing at the wall is not a claim escape.
        assertFalse(BarrierEventHandler.isClaimEscapeSwing(game.player, wall));

        // Chunk coordinates are block coordinates shifted right by 4: 102 >> 4 = 6 and 100 >> 4 =
        // 6.
        ChunkDimPos chunk = new ChunkDimPos(game.level.method_27983(), 102 >> 4, 100 >> 4);
        ChunkTeamData team = new ChunkTeamData();
        FTBChunksAPI.api().setManagerLoaded(true);
        FTBChunksAPI.api().getManager().claim(chunk, team);
        // Ground claimed by a team the player is not in makes the swing an escape; joining the
        // team undoes that.
        assertTrue(BarrierEventHandler.isClaimEscapeSwing(game.player, wall));
        team.members().add(game.player.method_5667());
        assertFalse(BarrierEventHandler.isClaimEscapeSwing(game.player, wall));
        // Unclaimed again, so the Open Parties and Claims check below starts from unclaimed
        // ground.
        FTBChunksAPI.api().getManager().unclaim(chunk);

        OpenPACServerAPI pac = OpenPACServerAPI.get(game.server);
        java.util.UUID neighbour = java.util.UUID.randomUUID();
        pac.getServerClaimsManager().claim(game.level.method_27983().method_29177(), 102 >> 4, 100 >> 4, neighbour);
        assertTrue(BarrierEventHandler.isClaimEscapeSwing(game.player, wall));
        // A party of the claim owner that includes the player makes the swing no longer an escape.
        pac.getPartyManager().createParty(neighbour).members().add(game.player.method_5667());
        assertFalse(BarrierEventHandler.isClaimEscapeSwing(game.player, wall));
    }

    @Test
    void anArroganzBarrierCopiesSkillModesOfThoseInsideIntoTheOwnersCopyHolder() {
        // A chance of 1.0 per level at level 1 and a 1 s interval make each scan succeed, and 40
        // ticks cover several intervals.
        CustomBarriersConfig.get().uniques.arroganz.scanChancePerLevel = 1.0;
        CustomBarriersConfig.get().uniques.arroganz.scanIntervalSeconds = 1.0;
        TestWorld.type("arroganz").arroganzLevel = 1;
        ManasSkillInstance holder = skill("barrier_arts");
        LuciferNodensCopyHelper.setCanonicalCopyHolder(game.player, holder);
        // The zombie at x 201 is 1 block from the centre, inside radius 5.
        TestWorld.Zombie mage = TestWorld.spawn(game, TestWorld.ZOMBIE, 201, 64, 0);
        SkillAPI.getSkillsFrom(mage).learnSkill(skill("barrier_master"));
        DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "arroganz", game.player);
        game.tick(40);
        assertTrue(LuciferNodensCopyHelper.copied(holder)
                .containsKey(class_2960.method_60655("dravovik", "barrier_master")));
    }

    private static ManasSkillInstance skill(String path) {
        // Builds a fresh default instance of the dravovik skill with the given path.
        return SkillAPI.getSkillRegistry().get(class_2960.method_60655("dravovik", path)).createDefaultInstance();
    }
}

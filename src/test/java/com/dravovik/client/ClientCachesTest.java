package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.network.BarrierSync;
import com.dravovik.network.BarrierSyncPayload;
import com.dravovik.network.ClearPreviewPayload;
import com.dravovik.network.VeilMatesPayload;
import com.dravovik.platform.Net;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCachesTest {
    @TempDir
    Path dir;

    @Test
    void payloadsFillTheClientCachesAndLeavingTheWorldDropsThem() throws Exception {
        Game game = Game.start("fabric", dir.resolve("config"));
        // Guide config: sent on join.
        assertEquals(CustomBarriersConfig.get().integrity.maxLevel, ClientGuideConfig.get().v("integrityMaxLevel"));

        // Barrier sync: the server's barriers reach the client on the next tick.
        game.type("/barrier perf spawn 2 8");
        game.tick(1);
        assertEquals(BarrierManager.all().stream().map(b -> b.id).sorted().toList(),
                ClientBarrierCache.barriers().stream().map(BarrierSyncPayload.Entry::id).sorted().toList());

        // Ripple: a hit on a barrier.
        Barrier hit = BarrierManager.all().iterator().next();
        BarrierSync.sendRipple(game.level, hit, new class_243(hit.x + hit.radius, hit.y, hit.z));
        var ripples = ClientBarrierCache.ripplesFor(hit.id, System.currentTimeMillis());
        assertEquals(1, ripples.size());
        assertEquals(hit.x + hit.radius, ripples.get(0).x());

        // Ally list: another player is online when the editor opens.
        class_3222 shion = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Shion"));
        game.server.method_3760().placeNewPlayer(shion);
        CustomBarrierService.openEditor(game.player);
        assertEquals("Shion", ClientAllyList.online().get(0).name());
        assertTrue(ClientAllyList.allies().isEmpty());
        game.client.method_1507(null);

        // Veil mates, as the veil handler sends them.
        Net.toPlayer(game.player, new VeilMatesPayload(Set.of(shion.method_5667())));
        assertTrue(ClientVeilMates.isMate(shion));
        assertFalse(ClientVeilMates.isMate(game.player));

        // Clear preview, as a cast sends it.
        ClientBarrierPreview.show("minecraft:overworld", 0, game.player.method_19538(), 6, null, 4);
        assertTrue(ClientBarrierPreview.active());
        Net.toPlayer(game.player, ClearPreviewPayload.INSTANCE);
        assertFalse(ClientBarrierPreview.active());

        // Leaving the world drops the barriers, ripples and veil mates the server sent.
        game.stop();
        assertTrue(ClientBarrierCache.barriers().isEmpty());
        assertFalse(ClientBarrierCache.hasRipples());
        assertFalse(ClientVeilMates.isMate(shion));
    }
}

package com.dravovik.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.client.ClientAllyList;
import com.dravovik.client.ClientBarrierCache;
import com.dravovik.network.AllyActionPayload;
import com.dravovik.platform.Net;
import com.dravovik.platform.Platforms;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started as NeoForge's loader starts it: its events, payloads and client hooks on the NeoForge side. */
class NeoForgeStartTest {
    @TempDir
    static Path dir;

    @Test
    void damageAcrossAWallIsWithheldPayloadsRoundTripAndQuitClearsTheCache() throws Exception {
        Path config = dir.resolve("config");
        Files.createDirectories(config.resolve("dravovik"));
        Files.writeString(config.resolve("dravovik/barriers.json"), """
                {"types": {"ward": {"shape": "sphere", "radius": 5, "blockCrossWallDamage": true,
                  "maxIntegrity": 100, "wallDamageFactor": 1.0, "maxPerPlayer": 3}}}""");
        Game game = Game.start("neoforge", config);
        assertTrue(Platforms.get() instanceof NeoForgePlatform);

        int id = game.type("/barrier create ward 5");
        assertTrue(id > 0, game.messagesFrom(0).toString());
        game.tick(1);
        Barrier ward = BarrierManager.byId(id);
        double integrity = ward.integrity;

        class_3222 other = new class_3222(game.server, game.level,
                new GameProfile(UUID.nameUUIDFromBytes("Other".getBytes()), "Other"));
        other.method_5814(20, 0, 0);
        game.server.method_3760().placeNewPlayer(other);

        // Other, outside, strikes Dev inside the ward: LivingIncomingDamageEvent is cancelled, the wall wears.
        float health = game.player.method_6032();
        assertFalse(game.player.method_5643(game.level.method_48963().method_48802(other), 4.0F));
        assertEquals(health, game.player.method_6032());
        assertEquals(integrity - 4.0, ward.integrity, 1e-6);
        // The owner strikes out through the own ward: the full blow lands.
        float otherHealth = other.method_6032();
        assertTrue(other.method_5643(game.level.method_48963().method_48802(game.player), 4.0F));
        assertEquals(otherHealth - 4.0F, other.method_6032());

        // ally_action goes to the server through PacketDistributor; the ally_list reply fills the client's list.
        Net.toServer(AllyActionPayload.addByName("Other"));
        assertEquals("Other", ClientAllyList.allies().get(0).name());

        // The barrier sync reached the client, whose glass is drawn at NeoForge's render stage; leaving the
        // world (CLIENT_PLAYER_QUIT) drops it.
        assertFalse(ClientBarrierCache.barriers().isEmpty());
        assertTrue(game.frame() > 0);
        game.stop();
        assertTrue(ClientBarrierCache.barriers().isEmpty());
    }
}

/*
 * Tests a sound-isolation barrier at the origin with radius 5, using two players: the default
 * player inside at x 0 and Alex outside at x 10. Chat typed inside must reach only those inside,
 * and sounds played near the barrier must reach only listeners on the same side, while a sound far
 * from it is left to the game's own range rules.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravovik.api.DravoVikAPI;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2767;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IsolationTest {
    @TempDir
    static Path dir;
    static Game game;
    static class_3222 alex;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        alex = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Alex"));
        // Alex must be placed on the server's player list before the tests, or neither chat nor
        // sound delivery could reach them.
        game.server.method_3760().placeNewPlayer(alex);
        TestWorld.type("hush").soundIsolation = true;
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "hush", null);
        game.player.method_5808(0, 64, 0, 0, 0);
        alex.method_5808(10, 64, 0, 0, 0);
    }

    @Test
    void chatInsideReachesOnlyThoseInside() throws Exception {
        int devSeen = game.player.messages.size();
        int alexSeen = alex.messages.size();
        game.type("hello");
        // Counting from the sizes taken before typing isolates the one new message, prefixed with
        // the sender's name, and shows Alex received nothing.
        assertEquals(1, game.player.messages.size() - devSeen);
        assertEquals("<Dev> hello", game.player.messages.get(devSeen).text().getString());
        assertEquals(alexSeen, alex.messages.size());
    }

    @Test
    void soundsAreHeardOnlyOnTheirOwnSide() {
        game.player.field_13987.sentPackets.clear();
        alex.field_13987.sentPackets.clear();
        // A sound at x 1 is inside the barrier: the inside player gets exactly one packet and
        // Alex, outside, gets none.
        game.level.method_43128(null, 1, 64, 0, class_3417.field_14545, class_3419.field_15248, 1, 1);
        assertEquals(1, game.player.field_13987.sentPackets.size());
        assertEquals(0, alex.field_13987.sentPackets.size());
        // At x 8 the sound is outside the radius, so only Alex gets a packet, its x matching 8,
        // while the inside player's count stays at 1.
        game.level.method_43128(null, 8, 64, 0, class_3417.field_14545, class_3419.field_15248, 1, 1);
        assertEquals(1, game.player.field_13987.sentPackets.size());
        assertEquals(8, ((class_2767) alex.field_13987.sentPackets.get(0)).x());
        // Far from the barrier the sound is left to the game, which sends it to those in range.
        game.level.method_43128(null, 24, 64, 0, class_3417.field_14545, class_3419.field_15248, 1, 1);
        // At x 24 the inside player's count still stays at 1, and Alex's second packet carries x
        // 24.
        assertEquals(1, game.player.field_13987.sentPackets.size());
        assertEquals(24, ((class_2767) alex.field_13987.sentPackets.get(1)).x());
    }
}

/*
 * Checks how a barrier comes to be co-owned when one player offers it and another accepts, between
 * the game's own player Dev and a second player Ann added to the same server. run sends a command
 * as the given player and returns only that player's messages for it. The other player's last
 * message is read directly to see the notice that player was sent. The test moves from refusals,
 * through an offer and its acceptance, to the co-owner dispelling the barrier.
 */
package com.dravovik.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /barrier share and /barrier accept between two players on one server. */
class ShareCommandTest {
    @TempDir
    Path dir;

    private static List<String> run(class_3222 player, String line) {
        int from = player.messages.size();
        player.runCommand(line);
        return player.messages.subList(from, player.messages.size()).stream().map(Object::toString).toList();
    }

    @Test
    void ownerOffersAndTheOtherPlayerAcceptsCoOwnership() throws Exception {
        Path config = dir.resolve("config");
        Files.createDirectories(config.resolve("dravovik"));
        Files.writeString(config.resolve("dravovik/barriers.json"),
                "{\"types\": {\"dome\": {\"radius\": 8, \"maxIntegrity\": 100, \"maxPerPlayer\": 0, \"castCooldownSeconds\": 0}}}");
        Game game = Game.start("fabric", config);
        class_3222 dev = game.player;
        class_3222 ann = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Ann"));
        ann.permissionLevel = 2;
        // Adds Ann to the server's player list, where share Ann finds her by name.
        game.server.method_3760().placeNewPlayer(ann);

        assertEquals(List.of("No pending barrier share offer"), run(ann, "barrier accept"));
        // Dev stands in no barrier yet and gives no id.
        assertEquals(List.of("Stand inside a barrier you own (or give its id)"), run(dev, "barrier share Ann"));
        int id = dev.runCommand("barrier create dome");
        assertEquals(List.of("You already own it"), run(dev, "barrier share Dev"));
        // Ann does not own the barrier, so even naming its id she cannot offer it.
        assertEquals(List.of("Stand inside a barrier you own (or give its id)"), run(ann, "barrier share Dev " + id));

        // The offer lasts 60 seconds, and Ann receives a notice naming the offerer and the barrier
        // type.
        assertEquals(List.of("Offered to share barrier #" + id + " with Ann (60s)."), run(dev, "barrier share Ann"));
        assertEquals("Dev offers to share their dome barrier - you'd co-own it and split the upkeep. Run /barrier accept within 60s.",
                ann.messages.get(ann.messages.size() - 1).toString());
        assertEquals(List.of("You now co-own barrier #" + id + " - upkeep is split and your bonuses are shared"),
                run(ann, "barrier accept"));
        assertEquals("Ann now co-owns barrier #" + id, dev.messages.get(dev.messages.size() - 1).toString());
        Barrier dome = BarrierManager.byId(id);
        assertEquals(ann.method_5667(), dome.coOwner);
        assertEquals("Ann", dome.coOwnerName);

        // Accepting uses up the offer, so a second accept finds none.
        assertEquals(List.of("No pending barrier share offer"), run(ann, "barrier accept"), "an offer is used once");
        assertEquals(List.of("That barrier is already shared"), run(dev, "barrier share Ann " + id));
        // the co-owner may now dispel it
        ann.permissionLevel = 0;
        ann.method_7336(net.minecraft.class_1934.field_9220);
        // As co-owner, Ann can dispel at level 0 in the field_9220 game mode, just as an owner
        // can.
        assertEquals(List.of("Barrier #" + id + " dispelled"), run(ann, "barrier remove " + id));
        game.tick(40);
        assertNull(BarrierManager.byId(id));
    }
}

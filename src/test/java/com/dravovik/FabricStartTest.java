package com.dravovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricStartTest {
    @TempDir
    Path dir;

    @Test
    void startsFromMetadataJoinsAPlayerAndRunsACommand() throws Exception {
        Game game = Game.start("fabric", dir.resolve("config"));
        assertTrue(Files.exists(dir.resolve("config/dravovik/barriers.json")));
        int seen = game.player.messages.size();
        assertEquals(1, game.type("/barrier corner"));
        assertEquals("Corner 1/3 marked at 0/0/0.", game.messagesFrom(seen).get(0));
    }
}

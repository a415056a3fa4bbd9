/*
 * Smoke tests for the Fabric build. One boots a test game and checks that startup writes the
 * barrier config and that a chat command gets its reply. The other checks that the mixin configs
 * named in fabric.mod.json list exactly the compiled classes that carry @Mixin.
 */
package com.dravovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Game;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricStartTest {
    @TempDir
    Path dir;

    @Test
    void startsFromMetadataJoinsAPlayerAndRunsACommand() throws Exception {
        // The config directory sits under a fresh JUnit temp dir, so the barrier file can only
        // exist if startup created it.
        Game game = Game.start("fabric", dir.resolve("config"));
        assertTrue(Files.exists(dir.resolve("config/dravovik/barriers.json")));
        // The message count is taken first so that messagesFrom(seen) returns only the replies to
        // this command.
        int seen = game.player.messages.size();
        assertEquals(1, game.type("/barrier corner"));
        assertEquals("Corner 1/3 marked at 0/0/0.", game.messagesFrom(seen).get(0));
    }

    /** The loader applies what the configs named by fabric.mod.json list: every mixin of the mod, once. */
    @Test
    void mixinConfigsListEveryMixinOnce() throws Exception {
        List<String> listed = new ArrayList<>();
        for (var config : json("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject mixins = json(config.getAsString());
            for (var name : mixins.getAsJsonArray("mixins")) {
                listed.add(mixins.get("package").getAsString() + "." + name.getAsString());
            }
        }
        // @Mixin is kept in the class file only, as the loader reads it.
        Path classes = Path.of(DravoVik.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> present = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes.resolve("com/dravovik"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                // ISO-8859-1 maps each byte to exactly one char, so the annotation descriptor can
                // be found with a plain substring search and no decoding errors.
                if (new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    present.add(classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", ""));
                }
            }
        }
        // Both lists are sorted, so the order of entries in the configs does not matter; a
        // duplicate, missing or extra mixin still makes the lists unequal.
        assertEquals(present.stream().sorted().toList(), listed.stream().sorted().toList());
    }

    private static JsonObject json(String resource) {
        return JsonParser.parseReader(new InputStreamReader(
                FabricStartTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}

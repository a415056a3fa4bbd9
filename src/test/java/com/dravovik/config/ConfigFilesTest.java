/*
 * Checks how the mod brings older config files up to date when it starts. start writes old-format
 * barriers.json, custom_barriers.json and anchor_barriers.json, an old skills TOML, and a magic
 * TOML in the legacy spot under the working directory, then starts the game once for all tests.
 * The tests check versions, renamed keys, a one-time rescale and .bak copies of the old text, the
 * move and rescale of the magic TOML, and what /barrier reload does with missing, broken or
 * shape-less files. The legacy file lies outside the temporary folder, so removeLegacy deletes it,
 * and the config folder too if start created it.
 */
package com.dravovik.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import host.Game;
import io.github.manasmods.manascore.config.imp.network.ManasConfigNetwork;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON configs and the ManasCore TOMLs of an older install, as the mod finds them on start. */
class ConfigFilesTest {
    /** Where older versions kept the magic TOML: config/ under the game directory (the working directory). */
    static final Path LEGACY_MAGIC = Paths.get("config", "dravovik-magic.toml");
    static final String OLD_BARRIERS = """
            {"configVersion": "2.1.0", "noIntegrityDamageTypes": ["tensura:soul_consumed"],
             "types": {"squat": {"squashTall": true, "squashToScale": 0.5}}}""";
    static final String OLD_CUSTOM = """
            {"configVersion": "2.0.0", "baseline": {"oppressionChancePerLevel": 0.2},
             "shapes": {"sphere": {"baseHealth": 500, "magiculeCastCost": 15000}},
             "mastery": {"healthBonus": 0.75, "bonusPoints": 4}}""";

    @TempDir
    static Path dir;
    static Path mod;
    static Game game;
    static boolean madeLegacyDir;

    @BeforeAll
    static void start() throws Exception {
        Path config = dir.resolve("config");
        mod = config.resolve("dravovik");
        Files.createDirectories(mod.resolve("ability"));
        Files.writeString(mod.resolve("barriers.json"), OLD_BARRIERS);
        Files.writeString(mod.resolve("custom_barriers.json"), OLD_CUSTOM);
        Files.writeString(mod.resolve("anchor_barriers.json"), "{\"configVersion\": \"2.0.0\"}");
        Files.writeString(mod.resolve("ability/dravovik-skills.toml"), """
                [RhoAias]
                maxIntegrity = 1234.0
                [BarrierMaster]
                rhoAiasEnabled = true
                [BarrierMaster.BarrierFloat]
                cooldownSeconds = 99.0
                """);
        // Recorded before createDirectories, so removeLegacy deletes the folder only when this
        // class made it.
        madeLegacyDir = !Files.exists(LEGACY_MAGIC.getParent());
        Files.createDirectories(LEGACY_MAGIC.getParent());
        Files.writeString(LEGACY_MAGIC, "[SimpleBarrier]\nmaxIntegrity = 800.0\n");
        game = Game.start("fabric", config);
    }

    @AfterAll
    static void removeLegacy() throws Exception {
        Files.deleteIfExists(LEGACY_MAGIC);
        if (madeLegacyDir) Files.deleteIfExists(LEGACY_MAGIC.getParent());
    }

    @Test
    void olderJsonConfigsAreMigratedAndBackedUp() throws Exception {
        BarriersConfig barriers = BarriersConfig.get();
        assertEquals(ConfigVersioning.CURRENT, barriers.configVersion);
        assertTrue(barriers.types.get("squat").shrinkTall, "squashTall is read as shrinkTall");
        assertEquals(0.5, barriers.types.get("squat").shrinkToScale);
        // Migration adds tensura:fear after the entry already in the file.
        assertEquals(List.of("tensura:soul_consumed", "tensura:fear"), barriers.noIntegrityDamageTypes);
        // The backup is named after the old version and keeps the file exactly as written.
        assertEquals(OLD_BARRIERS, Files.readString(mod.resolve("barriers.json.2.1.0.bak")));

        CustomBarriersConfig custom = CustomBarriersConfig.get();
        assertEquals(0.2, custom.uniques.oppression.chancePerLevel, "legacy baseline keys move into uniques");
        assertEquals(625.0, custom.shapes.get("sphere").baseHealth, "one-time x1.25 rescale");
        assertEquals(1250.0, custom.shapes.get("hexagon").baseHealth, "shapes missing from the file come from the defaults");
        // The old mastery block moves into the barrier_arts skill bonus.
        CustomBarriersConfig.SkillBonus arts = custom.skillBonuses.get("dravovik:barrier_arts");
        assertEquals(0.75, arts.masteredHealthBonus);
        assertEquals(4, arts.masteredBonusPoints);
        String written = Files.readString(mod.resolve("custom_barriers.json"));
        assertFalse(written.contains("\"mastery\""));
        // healthRescaled true is written, so the x1.25 rescale is not applied a second time.
        assertTrue(written.contains("\"healthRescaled\": true"));
        assertEquals(OLD_CUSTOM, Files.readString(mod.resolve("custom_barriers.json.2.0.0.bak")));

        // Even a file holding only a version is rewritten at 3.0.0 and backed up.
        assertTrue(Files.readString(mod.resolve("anchor_barriers.json")).contains("\"configVersion\": \"3.0.0\""));
        assertEquals("{\"configVersion\": \"2.0.0\"}", Files.readString(mod.resolve("anchor_barriers.json.2.0.0.bak")));
    }

    @Test
    void abilityTomlsAreMovedRebalancedOnceMigratedAndSynced() throws Exception {
        Path magic = mod.resolve("ability/dravovik-magic.toml");
        assertFalse(Files.exists(LEGACY_MAGIC), "the legacy file is moved");
        // The marker written into the moved file records that the rescale has been done.
        assertTrue(Files.readString(magic).contains("rescaled = true"));
        assertEquals(1000.0, BarrierMagicConfig.get().SimpleBarrier.maxIntegrity, "800 x 1.25, once");

        BarrierSkillConfig.BarrierMaster master = BarrierSkillConfig.get().BarrierMaster;
        // Keys under [RhoAias] and [BarrierMaster.BarrierFloat] move into BarrierMaster under
        // prefixed names and keep their values.
        assertEquals(1234.0, master.rhoAiasMaxIntegrity);
        assertEquals(99.0, master.barrierFloatCooldownSeconds);
        String skills = Files.readString(mod.resolve("ability/dravovik-skills.toml"));
        assertFalse(skills.contains("[RhoAias]"));
        assertFalse(skills.contains("rhoAiasEnabled"));
        assertFalse(skills.contains("BarrierFloat]"));

        // The reload is typed by an op, so it returns 1.
        assertEquals(1, game.type("/barrier reload"));
        assertEquals(1000.0, BarrierMagicConfig.get().SimpleBarrier.maxIntegrity, "a reload does not rebalance again");
        // The copy synced to the client carries the migrated and rescaled values.
        assertTrue(ManasConfigNetwork.clientCopy(BarrierSkillConfig.class).contains("rhoAiasMaxIntegrity = 1234.0"));
        assertTrue(ManasConfigNetwork.clientCopy(BarrierMagicConfig.class).contains("maxIntegrity = 1000.0"));
    }

    @Test
    void reloadWritesMissingDefaultsAndKeepsABrokenFile() throws Exception {
        Path barriers = mod.resolve("barriers.json");
        String before = Files.readString(barriers);
        try {
            Files.delete(barriers);
            // With the file deleted, reload writes the defaults, which include admin_panel.
            game.type("/barrier reload");
            assertTrue(Files.readString(barriers).contains("\"admin_panel\""));
            Files.writeString(barriers, "{ broken");
            game.type("/barrier reload");
            // A broken file is left as it was, and the types fall back to the defaults, here only
            // admin_panel.
            assertEquals("{ broken", Files.readString(barriers));
            assertEquals(List.of("admin_panel"), List.copyOf(BarriersConfig.get().types.keySet()));
        } finally {
            // Restores the migrated file and reloads, so later tests see the same config.
            Files.writeString(barriers, before);
            game.type("/barrier reload");
        }
    }

    @Test
    void aCustomFileWithoutShapesGetsTheDefaultsUnscaled() throws Exception {
        Path custom = mod.resolve("custom_barriers.json");
        String before = Files.readString(custom);
        try {
            // The current version with formatVersion 2 skips migration; the missing shapes are
            // filled from defaults already at 625, not multiplied again.
            Files.writeString(custom, "{\"configVersion\": \"" + ConfigVersioning.CURRENT + "\", \"formatVersion\": 2}");
            game.type("/barrier reload");
            assertEquals(625.0, CustomBarriersConfig.get().shapes.get("sphere").baseHealth);
            assertTrue(Files.readString(custom).contains("\"baseHealth\": 625.0"));
        } finally {
            Files.writeString(custom, before);
            game.type("/barrier reload");
        }
    }
}

/*
 * Drives the /barrier and /barrierdesign commands end to end against one shared Game, started once
 * from a config folder whose barriers.json defines five barrier types. Each test types command
 * lines as the game's player and moves that player with moveTo. It then checks either the chat
 * lines that run collects or the Barrier objects that BarrierManager holds afterwards. The game,
 * the player and every barrier persist from one test to the next, so each test works at its own
 * coordinates and reads new barriers from the end of BarrierManager.all(). asOp restores level 4
 * and the starting game mode after every test, so a nonOpCreative change does not leak into the
 * next one.
 */
package com.dravovik.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.BarrierEvents;
import com.dravovik.client.PresetImportScreen;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.util.PresetCodec;
import dev.architectury.event.EventResult;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1934;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /barrier and /barrierdesign commands, typed by the player "Dev" (op 4, survival). */
class BarrierCommandTest {
    @TempDir
    static Path dir;
    static Path config;
    /**
     * One game serves every test, so barriers, corner marks and perf barriers made by one test are
     * still present in the next.
     */
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        config = dir.resolve("config");
        // The dravovik subfolder has to exist before barriers.json is written into it, and the
        // file is in place before Game.start reads the configs.
        Files.createDirectories(config.resolve("dravovik"));
        // A server admin adds barrier types to barriers.json.
        Files.writeString(config.resolve("dravovik/barriers.json"), """
                {"types": {
                  "dome": {"radius": 8, "maxIntegrity": 100, "incomingDamageFactor": 0.5, "castCooldownSeconds": 0,
                           "maxPerPlayer": 0, "magicCircle": true, "magicCircleCastSeconds": 1,
                           "magicCircleStrengthMultiplier": 1},
                  "tri": {"shape": "triangle", "triangleHeight": 10, "maxIntegrity": 50},
                  "wall": {"shape": "panel", "maxIntegrity": 50, "maxPerPlayer": 0},
                  "royal": {"opOnly": true},
                  "costly": {"magiculeCastCost": 1000}
                }}""");
        game = Game.start("fabric", config);
    }

    @AfterEach
    void asOp() {
        // Runs after every test, including one that failed midway, so a test that left the player
        // at level 0 does not make the next test's op commands return 0.
        game.player.permissionLevel = 4;
        game.player.method_7336(class_1934.field_9215);
    }

    private static void moveTo(double x, double y, double z) {
        // Only x, y and z vary; the last two arguments stay 0 in every call.
        game.player.method_5808(x, y, z, 0, 0);
    }

    /** The messages the player was shown for one typed line. */
    private static List<String> run(String line) throws Exception {
        // Remembers how many messages already exist, so that only the replies to this line are
        // returned and not those of earlier commands.
        int from = game.player.messages.size();
        game.type(line);
        return game.messagesFrom(from);
    }

    private static void nonOpCreative() {
        // Level 0 with the field_9220 game mode; the tests use it to show which subcommands a
        // non-op is refused and which they may still run, such as info and removing their own
        // barrier.
        game.player.permissionLevel = 0;
        game.player.method_7336(class_1934.field_9220);
    }

    @Test
    void cornersFormTrianglesAndPanels() throws Exception {
        moveTo(0, 64, 0);
        // Without marked corners a shaped type does not cast, and the reply says how many corners
        // it needs.
        assertEquals(List.of("'tri' is a triangle barrier - mark 3 corners with /barrier corner first"),
                run("/barrier create tri"));
        run("/barrier corner");
        // Clearing drops the first mark, so the three marks that follow count again from corner 1.
        assertEquals(List.of("Corners cleared"), run("/barrier corner clear"));
        run("/barrier corner");
        moveTo(12, 64, 0);
        run("/barrier corner");
        moveTo(0, 64, 12);
        // Marks at (0,64,0), (12,64,0) and (0,64,12); the reply gives the count and the last
        // position.
        assertEquals(List.of("Corner 3/3 marked at 0/64/12. Ready - /barrier create <type>"), run("/barrier corner"));
        // A fourth mark is refused rather than pushing the oldest one out.
        assertEquals(List.of("You already marked 3 corners - /barrier create <type> or /barrier corner clear"),
                run("/barrier corner"));
        // Here the command's result is used as the new barrier's id and looked up in
        // BarrierManager.
        int id = game.type("/barrier create tri");
        Barrier tri = BarrierManager.byId(id);
        // A triangle type with triangleHeight 10 is reported under the shape name pyramid.
        assertEquals("pyramid", tri.shapeName());
        assertEquals(3, tri.points.size());
        // tri sets no maxPerPlayer and the reply shows a limit of 1; dome and wall set it to 0 and
        // are created repeatedly in these tests without this refusal.
        assertEquals(List.of("You already sustain 1 tri barrier (max 1) - dispel one first"), run("/barrier create tri"));

        moveTo(100, 64, 0);
        run("/barrier corner");
        // A panel needs 2 corners, so the single mark at (100,64,0) is not enough.
        assertTrue(run("/barrier create wall").get(0).startsWith("'wall' is a panel barrier - mark 2 corners"));
        moveTo(110, 68, 0);
        run("/barrier corner");
        List<String> made = run("/barrier create wall");
        assertTrue(made.get(0).startsWith("Created wall barrier #"), made.toString());
        // The new panel is taken as the last entry of all(), which relies on all() listing
        // barriers in creation order.
        Barrier wall = BarrierManager.all().get(BarrierManager.all().size() - 1);
        assertEquals("panel", wall.shapeName());
        // The centre x is the midpoint of the two corners: (100 + 110) / 2 = 105.
        assertEquals(105.0, wall.x, 1e-9);
    }

    @Test
    void createCastsThroughTheMagicCircleAndHonoursItsGates() throws Exception {
        moveTo(300, 64, 0);
        // dome has magicCircle set, so for a caster in the starting game mode the command succeeds
        // but no barrier exists yet at x 300.
        assertEquals(1, game.type("/barrier create dome"));
        assertTrue(BarrierManager.all().stream().noneMatch(b -> b.x == 300.0), "a survival caster channels first");
        // magicCircleCastSeconds is 1, which is 20 ticks at the usual 20 ticks per second; 25
        // ticks leave a margin for the cast to finish.
        game.tick(25);
        Barrier dome = BarrierManager.all().get(BarrierManager.all().size() - 1);
        assertEquals("dome", dome.type);
        assertEquals(300.0, dome.x, 1e-9);
        assertEquals(game.player.method_5667(), dome.owner);

        // An unknown type lists every configured name in the order of the file.
        assertEquals(List.of("Unknown barrier type 'nope' Types: dome, tri, wall, royal, costly"), run("/barrier create nope"));
        // costly needs 1000 magicules, and the reply shows the player cannot pay them.
        assertEquals(List.of("Not enough magicules"), run("/barrier create costly"));
        nonOpCreative();
        // royal has opOnly set, so a level-0 player is refused even in the nonOpCreative game
        // mode.
        assertEquals(List.of("Creating a royal barrier requires one of: "), run("/barrier create royal"));
        game.player.method_7336(class_1934.field_9215);
        // The result is 0 when the command is denied for lack of permission, and no barrier is
        // made.
        assertEquals(0, game.type("/barrier create dome"), "a non-op survival player may not use /barrier");
    }

    @Test
    void panelIsPlacedBetweenExactCornersByOps() throws Exception {
        // whole-number x/z name block centres: 400.5 and 410.5
        int id = game.type("/barrier panel wall 400 64 0 410 70 0");
        Barrier panel = BarrierManager.byId(id);
        assertEquals("panel", panel.shapeName());
        // 405.5 is the midpoint of the block centres 400.5 and 410.5.
        assertEquals(405.5, panel.x, 1e-9);
        // dome has no panel shape, so /barrier panel rejects it by type before placing anything.
        assertEquals(List.of("'dome' is not a panel barrier type"), run("/barrier panel dome 400 64 0 410 70 0"));
        nonOpCreative();
        int count = BarrierManager.all().size();
        // A non-op cannot place an exact panel; the count check confirms that no barrier was
        // added.
        assertEquals(0, game.type("/barrier panel wall 400 64 5 410 70 5"));
        assertEquals(count, BarrierManager.all().size());
    }

    @Test
    void removeDispelsOwnBarriersOnly() throws Exception {
        // An id that never existed is reported in chat rather than failing.
        assertEquals(List.of("No barrier with id 999"), run("/barrier remove 999"));
        moveTo(500, 64, 0);
        // perf spawn 1 makes a barrier the level-0 player below may not dispel, because only an
        // owner or an op can.
        game.type("/barrier perf spawn 1");
        Barrier ownerless = BarrierManager.all().get(BarrierManager.all().size() - 1);
        // Placed while the player is an op, but owned by that player, so it stays removable after
        // the drop to level 0.
        int mine = game.type("/barrier panel wall 500 64 40 510 70 40");
        nonOpCreative();
        assertEquals(List.of("Only the barrier's owner (or an op) can dispel it"), run("/barrier remove " + ownerless.id));
        assertEquals(List.of("Barrier #" + mine + " dispelled"), run("/barrier remove " + mine));
        // remove does not delete at once; the barrier starts to fade and is still found by byId.
        assertTrue(BarrierManager.isFading(BarrierManager.byId(mine)));
        assertFalse(BarrierManager.isFading(ownerless));
        asOp();
        // Counts only barriers that are not fading, because remove all reports how many it newly
        // dispels.
        long live = BarrierManager.all().stream().filter(b -> !BarrierManager.isFading(b)).count();
        assertEquals(List.of("Dispelled " + live + " barriers (all dimensions)."), run("/barrier remove all"));
        assertTrue(BarrierManager.isFading(ownerless));
        // A second remove all finds nothing to dispel, since every barrier is already fading.
        assertEquals(List.of("No barriers to remove."), run("/barrier remove all"));
        // 40 ticks are enough for the dissolve to end, after which byId returns null.
        game.tick(40);
        assertNull(BarrierManager.byId(mine), "a dispelled barrier is gone once its dissolve ends");
    }

    @Test
    void damageWearsIntegrityThroughTheDamageEvent() throws Exception {
        int id = game.type("/barrier panel wall 600 64 0 610 70 0");
        Barrier panel = BarrierManager.byId(id);
        double max = panel.maxIntegrity;
        // Halves every damage amount and passes, so the normal damage handling still runs
        // afterwards.
        BarrierEvents.Damage halve = (barrier, ctx) -> {
            ctx.setAmount(ctx.amount() / 2);
            return EventResult.pass();
        };
        BarrierEvents.DAMAGE.register(halve);
        // The handler is unregistered in finally, so a failing assertion cannot leave it halving
        // damage in later tests.
        try {
            // 40 damage halved to 20: a wall with maxIntegrity 50 goes to 30/50.
            assertEquals(List.of(String.format("Barrier #%d integrity: %,.0f/%,.0f", id, max - 20, max)),
                    run("/barrier damage " + id + " 40"));
        } finally {
            BarrierEvents.DAMAGE.unregister(halve);
        }
        assertEquals(max - 20, panel.integrity, 1e-9);

        moveTo(600, 64, 100);
        game.type("/barrier create dome");
        game.tick(25);
        Barrier dome = BarrierManager.all().get(BarrierManager.all().size() - 1);
        game.type("/barrier damage " + dome.id + " 40");
        // With the handler gone, the dome's own factor 0.5 turns 40 into 20.
        assertEquals(dome.maxIntegrity - 20, dome.integrity, 1e-9, "dome's incomingDamageFactor is 0.5");

        game.type("/barrier perf spawn 1");
        Barrier perf = BarrierManager.all().get(BarrierManager.all().size() - 1);
        // A perf barrier takes no damage, and the command says so instead of changing its
        // integrity.
        assertEquals(List.of("Barrier #" + perf.id + " is indestructible."), run("/barrier damage " + perf.id + " 5"));
        nonOpCreative();
        double left = panel.integrity;
        // Level 0 may not use /barrier damage, and the panel's integrity stays as it was.
        assertEquals(0, game.type("/barrier damage " + id + " 5"));
        assertEquals(left, panel.integrity, 1e-9);
    }

    @Test
    void listShowsEveryBarrierAndInfoTheOnesAround() throws Exception {
        moveTo(700, 64, 0);
        // At (700,64,0), before the panel exists, info finds no barrier around the player.
        assertEquals(List.of("You are not inside any barrier"), run("/barrier info"));
        // Corners run from x 695 to 705 and y 60 to 70 at z 0; the info line shows the centre as
        // 700/65/0.
        int id = game.type("/barrier panel wall 695.0 60 0.0 705.0 70 0.0");
        List<String> info = run("/barrier info");
        assertEquals(1, info.size());
        assertTrue(info.get(0).startsWith("#" + id + " wall (panel)  [minecraft:overworld] size=7 @ 700/65/0"), info.get(0));
        assertTrue(info.get(0).endsWith("owner Dev"), info.get(0));
        // list uses the same line format as info and prints one line for each barrier.
        assertTrue(run("/barrier list").contains(info.get(0)));
        assertEquals(BarrierManager.all().size(), run("/barrier list").size());
        nonOpCreative();
        // list needs op, while info stays allowed at level 0.
        assertEquals(0, game.type("/barrier list"));
        assertEquals(1, game.type("/barrier info"));
    }

    @Test
    void reloadReadsNewTypesFromDisk() throws Exception {
        Path file = config.resolve("dravovik/barriers.json");
        String before = Files.readString(file);
        try {
            // Inserts a new type moat just before royal, so the reloaded list shows moat fourth.
            Files.writeString(file, before.replace("\"royal\"", "\"moat\": {\"radius\": 6}, \"royal\""));
            nonOpCreative();
            // Reload is op-only, so a level-0 player does not pick up the change.
            assertEquals(0, game.type("/barrier reload"));
            asOp();
            assertEquals(List.of("Reloaded dravovik configs (6 barrier types: dome, tri, wall, moat, royal, costly"
                    + " + custom_barriers.json + anchor_barriers.json + the skill and magic TOMLs)"), run("/barrier reload"));
            moveTo(800, 64, 0);
            int id = game.type("/barrier create moat");
            // The moat barrier takes radius 6 from the reloaded file.
            assertEquals(6.0, BarrierManager.byId(id).radius, 1e-9);
        } finally {
            // Restores the original file and reloads, so later tests see the five original types.
            Files.writeString(file, before);
            game.type("/barrier reload");
        }
    }

    @Test
    void perfSpawnsClearsAndMeasures() throws Exception {
        moveTo(2000, 64, 2000);
        // Removes perf barriers left by earlier tests, so exactly 4 are counted below.
        game.type("/barrier perf clear");
        // 4 barriers with 2 layers each make 8 shells.
        assertEquals(List.of("Spawned 4/4 hexagon perf barriers (radius 8, 2 layers): 8 shells total",
                        "Measure: /barrierperf 10 (client fps) + /barrier perf measure 10 (server). Clean up: /barrier perf clear"),
                run("/barrier perf spawn 4 8 2 hexagon"));
        List<Barrier> perf = BarrierManager.all().stream().filter(b -> b.type.equals("perf_test")).toList();
        assertEquals(4, perf.size());
        // a 2x2 grid, 22 blocks apart, centred on the caster
        assertEquals(1989.0, perf.get(0).x, 1e-9);
        assertEquals(2011.0, perf.get(3).z, 1e-9);
        assertEquals(List.of("Removed 4 perf barriers"), run("/barrier perf clear"));

        assertEquals(List.of("Measuring server barrier cost for 2s - report follows in chat"), run("/barrier perf measure 2"));
        // Only one measurement may run at a time.
        assertEquals(List.of("A performance measurement is already running"), run("/barrier perf measure 2"));
        int from = game.player.messages.size();
        // The report arrives after the 2 s window, so ticks run with short sleeps for up to 5 s of
        // real time until a new message appears.
        long end = System.currentTimeMillis() + 5000;
        while (game.player.messages.size() == from && System.currentTimeMillis() < end) {
            game.tick(1);
            Thread.sleep(20);
        }
        assertTrue(game.messagesFrom(from).get(0).startsWith("Barrier perf: "), game.messagesFrom(from).toString());
        nonOpCreative();
        assertEquals(0, game.type("/barrier perf spawn 1"));
    }

    @Test
    void designImportOpensThePreview() throws Exception {
        CustomPreset preset = new CustomPreset();
        preset.radius = 10;
        preset.designed = true;
        // Encodes a small designed preset into a share code, which import takes ahead of the
        // preset's name.
        String code = PresetCodec.encode(preset);
        assertEquals(1, game.type("/barrierdesign import " + code + " My Fort"));
        // The preview screen opens one tick after the command.
        game.tick(1);
        assertTrue(game.client.field_1755 instanceof PresetImportScreen, String.valueOf(game.client.field_1755));
        // Closes the screen, so the final assertNull shows that the failed imports opened nothing.
        game.client.method_1507(null);

        assertEquals(List.of("[action bar] That is not a valid barrier ID"), run("/barrierdesign import TB1-nonsense"));
        // A code of 4097 characters is refused for its length alone.
        assertEquals(List.of("That share code is far too long."), run("/barrierdesign import " + "A".repeat(4097)));
        assertNull(game.client.field_1755);
    }
}

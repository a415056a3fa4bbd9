/*
 * Exercises the barrier anchor's server-side rules in a simulated game: which activation attempts
 * are refused and in what order, how a requested modifier map is trimmed for each anchor tier, how
 * tiers cap radius, shape and core slots, and who may press configuration buttons. All tests share
 * one Game, started once with a custom_barriers.json already in its config directory, and a second
 * joined player, Alex. Each test works thousands of blocks from the others, so a live field left
 * by one test, such as the admin anchor activated at the origin, is never met by another's
 * anchors. Anchors are driven as a player would: placed from the creative tab, opened, then sent
 * design payloads and button presses.
 */
package com.dravovik.anchor;

import static com.dravovik.anchor.AnchorWorld.barrierOf;
import static com.dravovik.anchor.AnchorWorld.place;
import static com.dravovik.anchor.AnchorWorld.press;
import static com.dravovik.anchor.AnchorWorld.tensura;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.network.AnchorDesignPayload;
import com.dravovik.platform.Net;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the anchor jobs rest on: activation refusals, modifier resolution, tier limits, access. */
class AnchorRulesTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test; anchors and barriers created by one test stay in the level for the
     * next.
     */
    static Game game;
    /**
     * A second player for the access checks; tests that change his permission level set it back
     * afterwards.
     */
    static class_3222 alex;

    /**
     * The config file must be written before Game.start, which is handed this directory when the
     * game is created.
     */
    @BeforeAll
    static void start() throws Exception {
        // The server enables reflect_projectiles for custom barriers; anchors keep it disallowed.
        Path config = dir.resolve("config/dravovik/custom_barriers.json");
        // A fresh temp directory has no config/dravovik folder, and writeString does not create
        // missing parents.
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"formatVersion\":2,\"modifiers\":{\"reflect_projectiles\":{\"enabled\":true,\"maxLevel\":1}}}");
        // The same config directory the file was just written under.
        game = Game.start("fabric", dir.resolve("config"));
        // nameUUIDFromBytes gives a name-based UUID, so Alex has the same id on every run.
        alex = new class_3222(game.server, game.level, new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        // Joins Alex to the running server so he can open menus and be checked for access like the
        // main player.
        game.server.method_3760().placeNewPlayer(alex);
    }

    /**
     * Sends the design as the anchor screen would, with six extents of 8, one colour, both flags
     * true, 0F and an empty second map; only radius, shape and modifiers vary. The payload carries
     * no anchor position, and every caller opens the target anchor's menu first.
     */
    private static void design(int radius, String shape, Map<String, Integer> modifiers) {
        Net.toServer(new AnchorDesignPayload(radius, new int[]{8, 8, 8, 8, 8, 8}, shape, new int[]{0x68E0FF}, true, true,
                0F, modifiers, Map.of()));
    }

    /** Activate pressed on the anchor at pos: the action-bar messages it gave. */
    private static List<String> activate(class_2338 pos) {
        // The message count is taken after opening, so only what the button press itself produced
        // is returned; an empty list means a silent refusal.
        AnchorWorld.open(game, pos);
        int seen = game.player.messages.size();
        press(game, BarrierAnchorMenu.BUTTON_ACTIVATE);
        return game.messagesFrom(seen);
    }

    @Test
    void adminAnchorActivatesHoldingModifiersSurvivalAnchorsMayNotTake() {
        // The admin anchor has no fuel, yet it activates below.
        class_2338 pos = new class_2338(0, 64, 0);
        BarrierAnchorBlockEntity admin = place(game, pos, "admin_barrier_anchor");
        AnchorWorld.open(game, pos);
        // Not allowed for anchors, and level 5 above the anchor cap of 3: both the admin's to take.
        design(10, "sphere", Map.of("reflect_projectiles", 1, "magicule_regen_down", 5));
        // Both entries are stored exactly as requested: neither is dropped as disallowed nor
        // clamped to a cap.
        assertEquals(Map.of("reflect_projectiles", 1, "magicule_regen_down", 5), admin.selectedModifiers());
        press(game, BarrierAnchorMenu.BUTTON_ACTIVATE);
        Barrier barrier = barrierOf(admin);
        assertTrue(barrier.customType.reflectProjectiles);
        assertEquals(0.25, barrier.customType.magiculeRegenReduction, 1e-9); // 5 levels x 0.05
        // Twenty ticks, about one second, show that the barrier keeps running after activation
        // rather than being stopped.
        game.tick(20);
        assertTrue(admin.isRunning());
    }

    @Test
    void activationRefusalsComeInGateOrder() {
        // An admin anchor's live field (radius 10) for the survival anchors to meet.
        class_2338 admin = new class_2338(0, 64, 5000);
        // This admin field is centred at x 0 with radius 10; each survival anchor below is placed
        // relative to it.
        place(game, admin, "admin_barrier_anchor");
        AnchorWorld.open(game, admin);
        design(10, "sphere", Map.of());
        press(game, BarrierAnchorMenu.BUTTON_ACTIVATE);

        // Downtime is checked before the field: a locked-out anchor inside the field reports its downtime.
        class_1799 locked = AnchorWorld.fromTab("barrier_anchor");
        // A lockout value 600 ticks ahead of the level's time; at 20 ticks a second that is the
        // 0:30 the message reports.
        class_2487 lockout = new class_2487();
        lockout.method_10544(BarrierAnchorBlock.LOCKOUT_KEY, game.level.method_8510() + 600);
        // The lockout travels as data on the item stack, so the anchor placed from it starts
        // locked.
        locked.method_57379(class_9334.field_49628, class_9279.method_57456(lockout));
        // Three blocks from the admin centre, well inside its radius of 10, so both the downtime
        // and the field check would fail; only the downtime message appears.
        place(game, new class_2338(3, 64, 5000), locked);
        assertEquals(List.of("[action bar] This anchor is still rebuilding (0:30)."), activate(new class_2338(3, 64, 5000)));
        // The field is checked before the fuel.
        place(game, new class_2338(-3, 64, 5000), "barrier_anchor");
        // Also three blocks inside the field but with no lockout, so the field check is the first
        // that fails.
        assertEquals(List.of("[action bar] This anchor is inside another barrier's field."), activate(new class_2338(-3, 64, 5000)));
        // A non-anchor barrier over the area.
        DravoVikAPI.createBarrier(game.level, new class_243(1000.5, 64.5, 5000.5), 6, "admin_panel", null);
        place(game, new class_2338(1003, 64, 5000), "barrier_anchor");
        // Three blocks from that barrier's centre, inside its radius 6; the message differs from
        // the anchor-field one above.
        assertEquals(List.of("[action bar] A barrier already covers this area"), activate(new class_2338(1003, 64, 5000)));
        // No fuel: refused without a word.
        BarrierAnchorBlockEntity empty = place(game, new class_2338(2000, 64, 5000), "barrier_anchor");
        assertEquals(List.of(), activate(new class_2338(2000, 64, 5000)));
        assertFalse(empty.isRunning());
        // Fuelled but its field would crowd the admin anchor's.
        BarrierAnchorBlockEntity near = place(game, new class_2338(12, 64, 5000), "barrier_anchor");
        AnchorWorld.open(game, new class_2338(12, 64, 5000));
        // The crystal shift-clicked into the anchor's slots is the fuel that gets this anchor past
        // the fuel check.
        AnchorWorld.shiftClick(game, tensura("low_quality_magic_crystal", 1));
        List<String> crowded = activate(new class_2338(12, 64, 5000));
        // Only the start is compared; the message reports the 12-block distance and continues with
        // text this test leaves unchecked.
        assertTrue(crowded.get(0).startsWith("[action bar] Too close to an active barrier anchor (12 blocks away,"), crowded.toString());
        assertFalse(near.isRunning());
    }

    @Test
    void modifierSelectionsFollowTierAllowedFlagAndLevelCaps() {
        class_2338 stonePos = new class_2338(0, 64, 10000);
        BarrierAnchorBlockEntity stone = place(game, stonePos, "barrier_anchor");
        AnchorWorld.open(game, stonePos);
        int seen = game.player.messages.size();
        // On the basic anchor thorns is rejected as unknown, though the top tier accepts it below.
        design(8, "sphere", Map.of("thorns", 1));
        assertEquals(List.of("[action bar] Unknown barrier modifier 'thorns'."), game.messagesFrom(seen));
        assertEquals(Map.of(), stone.selectedModifiers());

        class_2338 topPos = new class_2338(1000, 64, 10000);
        BarrierAnchorBlockEntity top = place(game, topPos, "hihiirokane_barrier_anchor");
        AnchorWorld.open(game, topPos);
        // Even the top survival tier drops reflect_projectiles, which the config enables but
        // anchors keep disallowed; only the admin anchor in the first test keeps it.
        design(8, "sphere", Map.of("reflect_projectiles", 1));
        assertEquals(Map.of(), top.selectedModifiers());
        design(8, "sphere", Map.of("thorns", 99, "multilayer", 5, "containment", 0));
        // Levels are clamped to each modifier's cap (thorns 99 to 10, multilayer 5 to 2), and a
        // level of 0 leaves the modifier out.
        assertEquals(Map.of("thorns", 10, "multilayer", 2), top.selectedModifiers());
    }

    @Test
    void tiersLimitRadiusShapeAndCoreSlots() {
        class_2338 stonePos = new class_2338(0, 64, 15000);
        BarrierAnchorBlockEntity stone = place(game, stonePos, "barrier_anchor");
        AnchorWorld.open(game, stonePos);
        design(100, "cube", Map.of());
        // A requested radius of 100 is clamped to the basic tier's 32.
        assertEquals(32, stone.radius());
        // Cube is refused on this tier, and the shape stays sphere.
        assertEquals("sphere", stone.designShape());
        AnchorWorld.shiftClick(game, tensura("magic_stone", 1));
        // The basic anchor's core slot does not take the magic stone.
        assertTrue(stone.method_5438(BarrierAnchorBlockEntity.SLOT_CORE).method_7960());

        class_2338 topPos = new class_2338(1000, 64, 15000);
        BarrierAnchorBlockEntity top = place(game, topPos, "hihiirokane_barrier_anchor");
        AnchorWorld.open(game, topPos);
        design(100, "cube", Map.of());
        assertEquals("cube", top.designShape());
        // Two stones are offered, but the core slot is expected to hold just one, and the daemon
        // core then goes to the second core slot.
        AnchorWorld.shiftClick(game, tensura("magic_stone", 2));
        AnchorWorld.shiftClick(game, tensura("daemon_core", 1));
        assertEquals("tensura:magic_stone", AnchorWorld.id(top.method_5438(BarrierAnchorBlockEntity.SLOT_CORE)));
        assertEquals("tensura:daemon_core", AnchorWorld.id(top.method_5438(BarrierAnchorBlockEntity.SLOT_CORE_2)));
        assertEquals(1, top.method_5438(BarrierAnchorBlockEntity.SLOT_CORE).method_7947());
    }

    @Test
    void onlyTheOwnerAlliesInAlliesModeAnyoneInPublicModeAndOnlyOpsOnAnAdminAnchorMayConfigure() {
        class_2338 pos = new class_2338(0, 64, 20000);
        BarrierAnchorBlockEntity anchor = place(game, pos, "barrier_anchor");
        // Alex opens the menu of an anchor the main player placed, so he is not its owner.
        BarrierAnchorMenu alexMenu = openAs(alex, pos);
        // Pressing a button returns false when the presser may not configure; the redstone button
        // is used as the probe throughout.
        assertFalse(alexMenu.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        AnchorWorld.open(game, pos);
        // The first access press switches to allies mode; Alex, not yet an ally, is still refused.
        press(game, BarrierAnchorMenu.BUTTON_ACCESS);
        assertFalse(alexMenu.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        // Adding Alex as the owner's ally lets him configure through the menu he already has open,
        // and removing him takes that away at once.
        BarrierManager.addAlly(game.player.method_5667(), alex.method_5667(), "Alex");
        assertTrue(alexMenu.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        BarrierManager.removeAlly(game.player.method_5667(), alex.method_5667());
        assertFalse(alexMenu.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        // The second access press switches to public mode, where Alex's press succeeds and takes
        // effect on the anchor.
        press(game, BarrierAnchorMenu.BUTTON_ACCESS);
        assertTrue(alexMenu.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        assertTrue(anchor.redstoneControlEnabled());

        class_2338 adminPos = new class_2338(1000, 64, 20000);
        place(game, adminPos, "admin_barrier_anchor");
        AnchorWorld.open(game, adminPos);
        press(game, BarrierAnchorMenu.BUTTON_ACCESS);
        // Two presses, as on the survival anchor above, yet on an admin anchor Alex stays refused
        // until his permission level is raised.
        press(game, BarrierAnchorMenu.BUTTON_ACCESS);
        assertFalse(openAs(alex, adminPos).method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        alex.permissionLevel = 2;
        assertTrue(alex.field_7512.method_7604(alex, BarrierAnchorMenu.BUTTON_REDSTONE));
        // Reset because Alex is shared with the other tests.
        alex.permissionLevel = 0;
    }

    /** Another player walks up and right-clicks the anchor: the server menu it opened for them. */
    private static BarrierAnchorMenu openAs(class_3222 player, class_2338 pos) {
        // Stands 1.5 blocks west of the block with z at its centre, placing him within reach of
        // the block.
        player.method_5814(pos.method_10263() - 1.5, pos.method_10264(), pos.method_10260() + 0.5);
        // Uses the block's state with a hit on the block's centre and up face, as a right-click
        // would; the cast below fails if no anchor menu opened.
        game.level.method_8320(pos).method_55780(game.level, player,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        return (BarrierAnchorMenu) player.field_7512;
    }
}

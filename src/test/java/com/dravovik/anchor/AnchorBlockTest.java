/*
 * Tests the anchor block as a player meets it, through a Fabric test game and its client. The
 * tests cover the creative tab order, placing an item that carries a lockout, opening the menu and
 * reading its rendered text, and the fuel and core slots, including hopper insertion. They also
 * cover how the design payload is filtered, the menu's toggle buttons and the ally whitelist on a
 * live barrier. A second player joins once so the ally list and the whitelist have someone to
 * show. All tests share the game and use positions 1000 blocks apart.
 */
package com.dravovik.anchor;

import static com.dravovik.anchor.AnchorWorld.click;
import static com.dravovik.anchor.AnchorWorld.labels;
import static com.dravovik.anchor.AnchorWorld.place;
import static com.dravovik.anchor.AnchorWorld.render;
import static com.dravovik.anchor.AnchorWorld.tensura;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.client.ClientAllyList;
import com.dravovik.client.anchor.BarrierAnchorScreen;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.network.AllyListPayload;
import com.dravovik.network.AnchorDesignPayload;
import com.dravovik.platform.Net;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The anchor block as a player meets it: tab, placing, the menu, its slots, the design and the buttons. */
class AnchorBlockTest {
    @TempDir
    static Path dir;
    static Game game;
    static class_3222 alex;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        // nameUUIDFromBytes is deterministic, so the second player has the same UUID on every run.
        alex = new class_3222(game.server, game.level, new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        // Putting the player on the server's player list is what makes them show up in the
        // client's ally list later.
        game.server.method_3760().placeNewPlayer(alex);
    }

    @Test
    void creativeTabListsTheFiveTierAnchorsThenTheAdminAnchor() {
        // The expected list is in tier order with the admin anchor last, and any reordering fails
        // the equality.
        assertEquals(List.of("dravovik:barrier_anchor", "dravovik:high_magisteel_barrier_anchor",
                "dravovik:pure_magisteel_barrier_anchor", "dravovik:adamantite_barrier_anchor",
                "dravovik:hihiirokane_barrier_anchor", "dravovik:admin_barrier_anchor"),
                AnchorWorld.tab().stream().map(AnchorWorld::id).toList());
    }

    @Test
    void placingBindsThePlacerAndRestoresTheLockoutThenUseOpensTheMenuWithItsDesignAndAllies() {
        class_2338 pos = new class_2338(0, 64, 0);
        class_1799 stack = AnchorWorld.fromTab("high_magisteel_barrier_anchor");
        class_2487 lockout = new class_2487();
        // The lockout is an absolute game tick set 1200 ticks ahead, so it is still pending when
        // the anchor reads it.
        lockout.method_10544(BarrierAnchorBlock.LOCKOUT_KEY, game.level.method_8510() + 1200);
        // The tag is stored under the same key a broken anchor writes, so placing this stack
        // behaves like placing a dropped anchor.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(lockout));
        BarrierAnchorBlockEntity anchor = place(game, pos, stack);
        // The placer is the test game's default player, Dev, and it is recorded in the saved data
        // as OwnerName.
        assertEquals("Dev", anchor.method_38244(null).method_10558("OwnerName"));
        assertEquals(game.level.method_8510() + 1200, anchor.downtimeUntilTick());

        BarrierAnchorMenu menu = AnchorWorld.open(game, pos);
        // This is an identity check: the menu must hold the very block entity that was placed.
        assertTrue(menu.anchor() == anchor);
        BarrierAnchorScreen screen = assertInstanceOf(BarrierAnchorScreen.class, game.client.field_1755);
        // The snapshot the client built its menu from: tier 1 lists tier 0 and 1 modifiers, not tier 3's.
        assertTrue(render(game).contains("Colors (up to 3)"));
        click(game, "Modifiers");
        List<String> modifiers = render(game);
        assertTrue(modifiers.contains("Thorns") && modifiers.contains("Containment"), modifiers.toString());
        assertFalse(modifiers.contains("Distortion Field"), modifiers.toString());
        click(game, "Setup");
        game.tick(2);
        // 1200 ticks is 60 s, and a few ticks have passed since placement, so the countdown reads
        // 0:5x.
        assertTrue(render(game).stream().anyMatch(t -> t.startsWith("REBUILDING 0:5")), render(game).toString());
        // The client's ally list holds only the other online player, not the player viewing the
        // menu.
        assertEquals(List.of(new AllyListPayload.Entry(alex.method_5667(), "Alex")), ClientAllyList.online());
        // The screen is the same instance after the tab switches, so clicking the tabs changed the
        // view without reopening the menu.
        assertEquals(screen, game.client.field_1755);
    }

    @Test
    void fuelAndCoreGoThroughTheMenuSlotsAndAHopperOnlyFeedsFuel() {
        class_2338 pos = new class_2338(1000, 64, 0);
        BarrierAnchorBlockEntity anchor = place(game, pos, "pure_magisteel_barrier_anchor");
        AnchorWorld.open(game, pos);
        // Shift-click routes the magic stone to the core slot and the crystals to the fuel slot.
        AnchorWorld.shiftClick(game, tensura("magic_stone", 1));
        AnchorWorld.shiftClick(game, tensura("low_quality_magic_crystal", 2));
        assertEquals("tensura:magic_stone", AnchorWorld.id(anchor.method_5438(BarrierAnchorBlockEntity.SLOT_CORE)));
        game.tick(3);
        // Three ticks later the fuel slot is empty and the two crystals show as 4,800 stored, so
        // each crystal is worth 2,400.
        assertTrue(anchor.method_5438(BarrierAnchorBlockEntity.SLOT_FUEL).method_7960());
        assertTrue(render(game).stream().anyMatch(t -> t.contains("4,800")), render(game).toString());

        // A hopper above: it offers each item to the faces' slots the container allows.
        assertFalse(hopperInserts(anchor, tensura("daemon_core", 1)));
        assertTrue(hopperInserts(anchor, tensura("low_quality_magic_crystal", 1)));
        game.tick(2);
        assertTrue(anchor.method_5438(BarrierAnchorBlockEntity.SLOT_FUEL).method_7960());
        assertTrue(render(game).stream().anyMatch(t -> t.contains("7,200")), render(game).toString());
    }

    private static boolean hopperInserts(BarrierAnchorBlockEntity anchor, class_1799 stack) {
        // Mimics a hopper above the anchor: it walks the slots exposed to the up face and inserts
        // into the first slot that is both empty and accepts the stack from that face. It returns
        // false when no slot qualifies.
        for (int slot : anchor.method_5494(class_2350.field_11036)) {
            if (anchor.method_5438(slot).method_7960() && anchor.method_5492(slot, stack, class_2350.field_11036)) {
                anchor.method_5447(slot, stack);
                return true;
            }
        }
        return false;
    }

    @Test
    void designPayloadStoresTheClampedDesignAndResolvedModifiers() {
        class_2338 pos = new class_2338(2000, 64, 0);
        BarrierAnchorBlockEntity anchor = place(game, pos, "high_magisteel_barrier_anchor");
        AnchorWorld.open(game, pos);
        // The payload asks for radius 20, a hexagon, one colour, two modifiers and two containment
        // targets, and the assertions below show what the server keeps.
        Net.toServer(new AnchorDesignPayload(20, new int[]{8, 8, 8, 8, 8, 8}, "hexagon", new int[]{0xFFFF0000}, false, true,
                0.5F, Map.of("thorns", 4, "containment", 1), Map.of("containment", List.of("players", "dragons"))));
        assertEquals(20, anchor.radius());
        assertEquals("hexagon", anchor.designShape());
        // The colour's top byte is dropped: 0xFFFF0000 is stored as 0xFF0000.
        assertEquals(0xFF0000, anchor.designColors()[0]);
        assertEquals(Map.of("containment", 1, "thorns", 4), anchor.selectedModifiers());
        // Of the two containment targets only players is kept; dragons is dropped.
        assertEquals(Map.of("containment", List.of("players")), anchor.modifierTargets());
    }

    @Test
    void menuButtonsCycleAccessToggleRedstoneAndInfiniteHealthAndTheAllyPanelWhitelistsIntoTheLiveBarrier() throws Exception {
        class_2338 pos = new class_2338(3000, 64, 0);
        BarrierAnchorBlockEntity anchor = place(game, pos, "barrier_anchor");
        AnchorWorld.open(game, pos);
        // The access button moves from Owner only to Allies, and the redstone button turns control
        // off; after two ticks the labels show the new states.
        click(game, "Owner only");
        click(game, "Redstone: On");
        game.tick(2);
        assertEquals(BarrierAnchorBlockEntity.ACCESS_ALLIES, anchor.accessMode());
        assertFalse(anchor.redstoneControlEnabled());
        assertTrue(labels(game).containsAll(List.of("Allies", "Redstone: Off")), labels(game).toString());

        class_2338 adminPos = new class_2338(3000, 64, 1000);
        BarrierAnchorBlockEntity admin = place(game, adminPos, "admin_barrier_anchor");
        AnchorWorld.open(game, adminPos);
        click(game, "Whitelist");
        // Typing the second player's name into the admin anchor's whitelist panel adds them, and
        // the live barrier's allowed list checked below holds exactly that UUID.
        screenType(game, "Alex");
        click(game, "Setup");
        click(game, "Inf HP: Off");
        game.tick(2);
        assertTrue(admin.infiniteHealth());
        click(game, "Activate");
        game.tick(2);
        Barrier live = BarrierManager.all().stream().filter(admin::ownsBarrier).findFirst().orElseThrow();
        // With infinite health switched on before activation, the live barrier reports a
        // maxIntegrity of 0.0.
        assertEquals(0.0, live.maxIntegrity);
        assertEquals(List.of(alex.method_5667()), live.allowed);
        // While active, infinite health cannot change; the whitelist still reaches the live barrier.
        AnchorWorld.press(game, BarrierAnchorMenu.BUTTON_INFINITE_HEALTH);
        assertTrue(admin.infiniteHealth());
        click(game, "Whitelist");
        game.clickAt(clickXOfFirstAlly(game), clickYOfFirstAlly(game));
        // Clicking the first ally row's remove mark empties the allowed list of the already-built
        // barrier.
        assertEquals(List.of(), live.allowed);
    }

    /** The player types a name into the ally panel's box and presses Enter. */
    private static void screenType(Game game, String name) throws Exception {
        // Takes the first visible edit box and clicks one pixel inside it to focus it before
        // typing.
        var box = AnchorWorld.screen(game).method_25396().stream()
                .filter(w -> w instanceof net.minecraft.class_342 && w.field_22764).findFirst().orElseThrow();
        game.clickAt(box.method_46426() + 1, box.method_46427() + 1);
        game.type(name);
        game.press(257);
    }

    // The first ally row's [x] sits 47 px under the panel's box row, which is 10 px under the panel top.
    private static double clickXOfFirstAlly(Game game) {
        var box = AnchorWorld.screen(game).method_25396().stream()
                .filter(w -> w instanceof net.minecraft.class_342).findFirst().orElseThrow();
        // Aims two pixels in from the box's left edge.
        return box.method_46426() + 2;
    }

    private static double clickYOfFirstAlly(Game game) {
        var box = AnchorWorld.screen(game).method_25396().stream()
                .filter(w -> w instanceof net.minecraft.class_342).findFirst().orElseThrow();
        return box.method_46427() - 10 + 47 + 2;
    }
}

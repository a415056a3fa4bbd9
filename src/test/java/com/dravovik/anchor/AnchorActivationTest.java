/*
 * Drives a barrier anchor through its life on one Fabric test game that all the tests share. Fuel
 * and a design go in through the menu and a network payload. Activation holds a chunk ticket and
 * builds the barrier after a delay, and upkeep then drains stored fuel each second. Deactivation,
 * removal, collapse, breaking and a server restart each change the anchor's running state, its
 * ticket and its downtime. Because the game persists between tests, each test uses its own
 * position, 1000 blocks apart.
 */
package com.dravovik.anchor;

import static com.dravovik.anchor.AnchorWorld.barrierOf;
import static com.dravovik.anchor.AnchorWorld.click;
import static com.dravovik.anchor.AnchorWorld.place;
import static com.dravovik.anchor.AnchorWorld.tensura;
import static com.dravovik.anchor.AnchorWorld.ticketHeld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.network.AnchorDesignPayload;
import com.dravovik.platform.Net;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Activation, upkeep, stopping, tickets, collapse downtime, the dropped lockout and a restart. */
class AnchorActivationTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // The server's anchor config: self-repair starts as soon as the barrier is hurt.
        Path config = dir.resolve("config/dravovik/anchor_barriers.json");
        Files.createDirectories(config.getParent());
        // The file must be written before Game.start, which reads the config on boot; the zero
        // delay is what lets the repair check finish within a single 20-tick second.
        Files.writeString(config, "{\"configVersion\":\"3.0.0\",\"rebalanced\":true,\"rescaled\":true,\"repairAfterUndamagedSeconds\":0}");
        game = Game.start("fabric", dir.resolve("config"));
    }

    /** Place a stone anchor, give it fuel and a radius-4 sphere design, and leave its menu open. */
    private static BarrierAnchorBlockEntity fuelledAnchor(class_2338 pos) {
        BarrierAnchorBlockEntity anchor = place(game, pos, "barrier_anchor");
        AnchorWorld.open(game, pos);
        // One crystal is shift-clicked into the fuel slot; the later fuel(anchor) readings drop
        // from this stock.
        AnchorWorld.shiftClick(game, tensura("low_quality_magic_crystal", 1));
        // The test relies on the radius-4 sphere in this payload when it checks barrier.radius;
        // the two ticks that follow let the server apply the design.
        Net.toServer(new AnchorDesignPayload(4, new int[]{8, 8, 8, 8, 8, 8}, "sphere", new int[]{0x68E0FF}, true, true,
                0F, Map.of(), Map.of()));
        game.tick(2);
        return anchor;
    }

    @Test
    void activateBuildsTheBarrierThenUpkeepAndRepairDrainFuelAndDeactivateDispels() {
        class_2338 pos = new class_2338(0, 64, 0);
        BarrierAnchorBlockEntity anchor = fuelledAnchor(pos);
        click(game, "Activate");
        assertTrue(anchor.isRunning());
        assertTrue(ticketHeld(game, pos));
        // Nothing exists at 140 ticks but a barrier exists by 151, so the build delay ends between
        // those two points.
        game.tick(140);
        assertNull(barrierOf(anchor));
        game.tick(11);
        Barrier barrier = barrierOf(anchor);
        assertNotNull(barrier);
        assertEquals(4.0, barrier.radius);
        // The barrier is centred on the middle of the anchor block, so its x is the block x plus
        // 0.5.
        assertEquals(pos.method_10263() + 0.5, barrier.x);

        // Upkeep for radius 4 at the stone tier: (15000 + 1125 * 4) * 1.75 = 34125 milli-units a second.
        long before = fuel(anchor);
        game.tick(20);
        // The drain is measured over exactly 20 ticks, so it equals one second of upkeep.
        assertEquals(34_125L, before - fuel(anchor));
        // Hurt, it repairs itself at the repair rate (x1.15) until whole again.
        BarrierManager.damage(barrier, 100.0);
        double hurt = barrier.integrity;
        before = fuel(anchor);
        game.tick(20);
        // One second is enough to bring integrity back to full after a 100-point hit.
        assertEquals(barrier.maxIntegrity, barrier.integrity);
        assertTrue(hurt < barrier.maxIntegrity);
        assertTrue(before - fuel(anchor) > 34_125L);

        click(game, "Deactivate");
        assertFalse(anchor.isRunning());
        assertFalse(ticketHeld(game, pos));
        game.tick(100);
        // The barrier is looked up by id after 100 ticks to confirm that the dispel finished and
        // the manager no longer holds it.
        assertNull(BarrierManager.byId(barrier.id));
    }

    @Test
    void redstonePowerStartsTheBuildAndLosingItCancels() {
        class_2338 pos = new class_2338(1000, 64, 0);
        BarrierAnchorBlockEntity anchor = fuelledAnchor(pos);
        // Powering one neighbour starts the anchor without any menu click, and it takes the chunk
        // ticket at once; dropping the signal stops it and releases the ticket.
        game.level.setSignal(pos.method_10093(class_2350.field_11039), true);
        assertTrue(anchor.isRunning());
        assertTrue(ticketHeld(game, pos));
        game.level.setSignal(pos.method_10093(class_2350.field_11039), false);
        assertFalse(anchor.isRunning());
        assertFalse(ticketHeld(game, pos));
    }

    @Test
    void ticketsRemovalCollapseDowntimeDropLockoutAndRestart() {
        class_2338 pos = new class_2338(2000, 64, 0);
        BarrierAnchorBlockEntity anchor = fuelledAnchor(pos);
        click(game, "Activate");
        // 160 ticks is past the build delay seen in the first test, so a barrier exists here.
        game.tick(160);
        Barrier first = barrierOf(anchor);
        long fuel = fuel(anchor);

        // A restart keeps the field, the anchor's state and its chunk ticket.
        game = game.restart();
        // restart() returns a new Game, so the anchor has to be fetched again from the new level.
        anchor = (BarrierAnchorBlockEntity) game.level.method_8321(pos);
        assertTrue(ticketHeld(game, pos));
        game.tick(1);
        assertTrue(anchor.ownsBarrier(BarrierManager.byId(first.id)));
        // Only one tick has run since the restart, so less than one second of upkeep (34125) can
        // have gone; the stored fuel survived the save.
        assertTrue(fuel - fuel(anchor) < 34_125L);
        assertEquals(4, anchor.radius());

        // Removed from outside: the anchor stands down at once, without downtime.
        DravoVikAPI.removeNow(first.id);
        assertFalse(anchor.isRunning());
        assertFalse(ticketHeld(game, pos));
        assertEquals(0L, anchor.downtimeRemaining());

        // Collapsed: downtime (300 s) blocks a new start.
        AnchorWorld.open(game, pos);
        click(game, "Activate");
        game.tick(160);
        // A damage far above any integrity collapses the barrier, and 40 ticks later the anchor
        // has stopped.
        BarrierManager.damage(barrierOf(anchor), 1.0e9);
        game.tick(40);
        assertFalse(anchor.isRunning());
        // 300 s is 6000 ticks, and some of it has already elapsed, so the remaining downtime lies
        // above 5900 and at most 6000.
        assertTrue(anchor.downtimeRemaining() > 5900L && anchor.downtimeRemaining() <= 6000L);
        int seen = game.player.messages.size();
        AnchorWorld.press(game, BarrierAnchorMenu.BUTTON_ACTIVATE);
        // The remaining time is shown as minutes:seconds, so just under 300 s reads as 4:5x.
        assertTrue(game.messagesFrom(seen).get(0).startsWith("[action bar] This anchor is still rebuilding (4:5"));

        // Broken, it drops itself carrying the lockout, which a new placement takes back.
        List<class_1799> drops = game.breakBlock(pos);
        assertEquals(1, drops.size());
        // The dropped item carries the deadline in its custom data under LOCKOUT_KEY, as the same
        // tick value that downtimeUntilTick returns.
        long until = drops.get(0).method_57824(class_9334.field_49628).method_57461().method_10537(BarrierAnchorBlock.LOCKOUT_KEY);
        assertEquals(anchor.downtimeUntilTick(), until);
        assertFalse(ticketHeld(game, pos));
        // Placing the dropped item somewhere else restores the same deadline, so breaking and
        // re-placing the anchor does not clear its downtime.
        BarrierAnchorBlockEntity again = place(game, new class_2338(2000, 64, 1000), drops.get(0));
        assertEquals(until, again.downtimeUntilTick());
    }

    private static long fuel(BarrierAnchorBlockEntity anchor) {
        // Reads the fuel from the anchor's saved tag in milli-units, the unit of the 34125 figures
        // above.
        return anchor.method_38244(null).method_10537("FuelStoredMilli");
    }
}

/*
 * Drives the client barrier preview through a started game. The editor's Preview button and an
 * anchor's Preview size button each put an entry into ClientBarrierPreview and ClientBarrierCache,
 * and the tests check that entry's shape code, radius and centre, and that a frame draws vertices.
 * Both tests share one static Game started once in @BeforeAll, so preview state left by one test
 * is visible to the other. Expiry is tested by writing the private static shownAt field through
 * reflection rather than by waiting.
 */
package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.events.CustomBarrierService;
import com.dravovik.network.BarrierSyncPayload;
import host.Game;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarrierPreviewTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test in the class, so the preview, the cache and the open screen carry over
     * between tests.
     */
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    @Test
    void editorAndAnchorPreviewsShowTheDesignUntilTheAnchorIsGone() {
        CustomBarrierService.openEditor(game.player);
        class_437 editor = Ui.screen(game);
        game.click("Preview");
        // Previewing closes the editor, so the client shows no screen while the design is drawn in
        // the world.
        assertNull(game.client.field_1755);
        // The preview is also the first cache entry: shape 0 with radius 8, centred on the
        // player's position.
        BarrierSyncPayload.Entry preview = ClientBarrierCache.barriers().get(0);
        assertEquals(0, preview.shape());
        assertEquals(8.0, preview.radius());
        assertEquals(game.player.method_19538(), new class_243(preview.x(), preview.y(), preview.z()));
        // A frame must draw something for the preview; game.frame() is positive only when vertices
        // were rendered.
        assertTrue(game.frame() > 0);

        // The editor comes back as it was left; a cube previews its box around the player's block.
        CustomBarrierService.openEditor(game.player);
        // Reopening hands back the very same screen object, not a new editor.
        assertSame(editor, Ui.screen(game));
        game.click("Cube");
        game.click("Preview");
        preview = ClientBarrierPreview.current();
        assertEquals(20, preview.shape());
        // For a cube, points() is read as a box: indexes 0 and 3 bound x, and 2 and 5 bound z, and
        // the player's x and z must fall between them.
        double[] box = preview.points();
        class_243 at = game.player.method_19538();
        assertTrue(box[0] <= at.field_1352 && at.field_1352 <= box[3] && box[2] <= at.field_1350 && at.field_1350 <= box[5]);

        // An anchor's "Preview size" ties the preview to the anchor: breaking it ends the preview.
        class_2338 pos = new class_2338(40, 64, 0);
        class_1799 anchor = new class_1799(class_7923.field_41178.method_10223(
                class_2960.method_60655("dravovik", "barrier_anchor")), 1);
        // The player now stands 2 blocks east of pos, so the centre checked below (40.5, 64.5,
        // 0.5, the anchor block's centre) differs from the player's position and shows that the
        // preview follows the anchor.
        game.player.method_5814(42.5, 64, 0.5);
        game.place(pos, anchor);
        game.use(pos);
        game.click("Preview size");
        preview = ClientBarrierPreview.current();
        assertEquals(new class_243(40.5, 64.5, 0.5), new class_243(preview.x(), preview.y(), preview.z()));
        // Breaking the anchor ends the preview and empties the cache, which held only that
        // preview.
        game.breakBlock(pos);
        assertFalse(ClientBarrierPreview.active());
        assertTrue(ClientBarrierCache.barriers().isEmpty());
    }

    @Test
    void previewExpiresAfterItsLifetimeOrWithoutALevelAndClears() throws Exception {
        show();
        assertTrue(ClientBarrierPreview.active());
        // 90 s without a refresh (the clock is the wall clock; the show time is moved back instead).
        Field shownAt = ClientBarrierPreview.class.getDeclaredField("shownAt");
        shownAt.setAccessible(true);
        // 90_001 ms ago is just past the 90 s lifetime, so active() reports false.
        shownAt.setLong(null, System.currentTimeMillis() - 90_001L);
        assertFalse(ClientBarrierPreview.active());
        // Moving shownAt back inside the 90 s window does not revive the preview, so active() must
        // have dropped it rather than only compared times.
        shownAt.setLong(null, System.currentTimeMillis() - 89_000L);
        assertFalse(ClientBarrierPreview.active(), "an expired preview stays cleared");

        show();
        class_638 level = game.client.field_1687;
        // With no level, active() is false, and putting the level back afterwards does not bring
        // the preview back.
        game.client.field_1687 = null;
        assertFalse(ClientBarrierPreview.active());
        game.client.field_1687 = level;
        assertFalse(ClientBarrierPreview.active());

        show();
        ClientBarrierPreview.clear();
        assertNull(ClientBarrierPreview.current());
    }

    /**
     * shapeCode turns the name "hexagon" into the numeric code that show takes; the preview goes
     * in the overworld at the player's position.
     */
    private static void show() {
        ClientBarrierPreview.show("minecraft:overworld", ClientBarrierPreview.shapeCode("hexagon"),
                game.player.method_19538(), 5, new int[]{0xFF0000}, 2);
    }
}

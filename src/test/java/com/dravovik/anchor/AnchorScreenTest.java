/*
 * Checks the client side of the anchor through one shared Game: the screen's pages by the strings
 * a rendered frame draws, and the GeckoLib renderers by the animation and texture they choose.
 * Page checks go through AnchorWorld: click presses the first shown, enabled widget whose label
 * starts with the given text, and render returns the drawn text of one frame. The renderer test
 * reads the name of the animation the "state" controller is set to play after one rendered frame,
 * stepping the anchor from empty through charged to active. The two tests use anchors 1000 blocks
 * apart.
 */
package com.dravovik.anchor;

import static com.dravovik.anchor.AnchorWorld.click;
import static com.dravovik.anchor.AnchorWorld.place;
import static com.dravovik.anchor.AnchorWorld.render;
import static com.dravovik.anchor.AnchorWorld.tensura;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;
import host.Game;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2338;
import net.minecraft.class_4587;
import net.minecraft.class_5614;
import net.minecraft.class_756;
import net.minecraft.class_827;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** The anchor screen's four pages and the GeckoLib renderers of the block and the item. */
class AnchorScreenTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // Each test class starts its own game in its own temp config directory.
        game = Game.start("fabric", dir.resolve("config"));
    }

    @Test
    void screenShowsSetupModifiersAndWhitelistPagesAndInfoOnlyWhileActive() {
        class_2338 pos = new class_2338(0, 64, 0);
        place(game, pos, "admin_barrier_anchor");
        AnchorWorld.open(game, pos);
        game.tick(2);
        List<String> setup = render(game);
        // The Setup page shows first when the menu opens.
        assertTrue(setup.containsAll(List.of("Colors (up to 3)", "CHARGED")), setup.toString());
        assertFalse(AnchorWorld.labels(game).isEmpty());
        click(game, "Modifiers");
        // render runs twice per assertion: once for the check and once to build the failure
        // message.
        assertTrue(render(game).containsAll(List.of("Modifiers", "Thorns", "Magicule Regen Down")), render(game).toString());
        click(game, "Whitelist");
        assertTrue(render(game).containsAll(List.of("Allies", "Your allies", "(none)")), render(game).toString());
        // Info is present but disabled while the anchor has no live barrier.
        assertTrue(isDisabled("Info"));

        click(game, "Setup");
        // The admin anchor is activated without fuel, as in the rules tests.
        click(game, "Activate");
        game.tick(2);
        // click only takes enabled widgets and throws otherwise, so reaching this line shows Info
        // became enabled after activation.
        click(game, "Info");
        List<String> info = render(game);
        assertTrue(info.containsAll(List.of("BARRIER ONLINE", "Integrity", "Barrier ID")), info.toString());
        // The barrier ID is drawn as text starting with '#'.
        assertTrue(info.stream().anyMatch(t -> t.startsWith("#")), info.toString());
    }

    /**
     * Unlike click, matches the whole label exactly and is true only for a widget that is present
     * but not enabled.
     */
    private static boolean isDisabled(String label) {
        return AnchorWorld.screen(game).method_25396().stream()
                .anyMatch(w -> w.method_25369().getString().equals(label) && !w.field_22763);
    }

    @Test
    void blockRendererPlaysEmptyChargedActiveAndItemRendererPicksTheTierTexture() {
        class_2338 pos = new class_2338(1000, 64, 0);
        BarrierAnchorBlockEntity anchor = place(game, pos, "barrier_anchor");
        // Gets the renderer factory Architectury holds for the anchor's block entity type and
        // builds one renderer with a fresh context; the cast is unchecked because the registry
        // hands back a general provider.
        @SuppressWarnings("unchecked")
        class_827<BarrierAnchorBlockEntity> renderer = ((class_5614<BarrierAnchorBlockEntity>) BlockEntityRendererRegistry
                .get(AnchorRegistry.BARRIER_ANCHOR_BLOCK_ENTITY.get())).create(new class_5614.class_5615());
        // A freshly placed anchor with nothing in its slots plays "empty".
        assertEquals("empty", frame(renderer, anchor));
        AnchorWorld.open(game, pos);
        AnchorWorld.shiftClick(game, tensura("low_quality_magic_crystal", 1));
        game.tick(1);
        // One tick after a fuel crystal goes in, the next frame plays "charged".
        assertEquals("charged", frame(renderer, anchor));
        AnchorWorld.press(game, BarrierAnchorMenu.BUTTON_ACTIVATE);
        // After activation, 310 ticks pass before the animation reads "active".
        game.tick(310);
        assertEquals("active", frame(renderer, anchor));
        assertTrue(renderer.method_3563(anchor));

        // Each tier's item takes the texture named for its own registry path.
        assertEquals("dravovik:textures/block/admin_barrier_anchor.png", itemTexture("admin_barrier_anchor"));
        assertEquals("dravovik:textures/block/adamantite_barrier_anchor.png", itemTexture("adamantite_barrier_anchor"));
    }

    /** One rendered frame of the anchor: the animation its "state" controller then plays. */
    private static String frame(class_827<BarrierAnchorBlockEntity> renderer, BarrierAnchorBlockEntity anchor) {
        // Rendering one frame with partial tick 0 advances the animation controller; the name is
        // then read from the first stage of the animation it is set to play.
        renderer.method_3569(anchor, 0F, new class_4587(), null, 0xF000F0, 0);
        return anchor.getAnimatableInstanceCache().getManagerForId(0).getAnimationControllers().get("state")
                .getCurrentRawAnimation().getAnimationStages().get(0).animationName();
    }

    @SuppressWarnings("unchecked")
    private static String itemTexture(String path) {
        BarrierAnchorItem item = (BarrierAnchorItem) AnchorWorld.fromTab(path).method_7909();
        List<class_756> renderers = new ArrayList<>();
        // createGeoRenderer hands a provider to the consumer; only its item renderer is kept.
        item.createGeoRenderer(provider -> renderers.add(((GeoRenderProvider) provider).getGeoItemRenderer()));
        // The first collected renderer is used; its model is asked for the texture of this item.
        GeoItemRenderer<BarrierAnchorItem> renderer = (GeoItemRenderer<BarrierAnchorItem>) renderers.get(0);
        return renderer.getGeoModel().getTextureResource(item).toString();
    }
}

package com.dravovik.anchor;

import com.dravovik.client.anchor.BarrierAnchorScreen;
import host.Game;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** What the anchor tests do as a player: take anchors from the creative tab, place, open, fill slots, press buttons. */
final class AnchorWorld {
    private AnchorWorld() {
    }

    /** The stacks the mod's creative tab shows, in order. */
    static List<class_1799> tab() {
        return List.copyOf(class_7923.field_44687.method_10223(class_2960.method_60655("dravovik", "general")).method_47313());
    }

    static String id(class_1799 stack) {
        return String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
    }

    static class_1799 fromTab(String path) {
        return tab().stream().filter(s -> id(s).equals("dravovik:" + path)).findFirst().orElseThrow();
    }

    /** The player walks up to pos and places the anchor taken from the creative tab there. */
    static BarrierAnchorBlockEntity place(Game game, class_2338 pos, String path) {
        return place(game, pos, fromTab(path));
    }

    static BarrierAnchorBlockEntity place(Game game, class_2338 pos, class_1799 stack) {
        walkTo(game, pos);
        game.place(pos, stack);
        return (BarrierAnchorBlockEntity) game.level.method_8321(pos);
    }

    static void walkTo(Game game, class_2338 pos) {
        game.player.method_5814(pos.method_10263() + 2.5, pos.method_10264(), pos.method_10260() + 0.5);
    }

    /** Right-click on the anchor: the server menu it opened. */
    static BarrierAnchorMenu open(Game game, class_2338 pos) {
        walkTo(game, pos);
        game.use(pos);
        return (BarrierAnchorMenu) game.player.field_7512;
    }

    /** A menu button as the client's game mode sends it. */
    static void press(Game game, int button) {
        game.client.field_1761.method_2900(game.player.field_7512.field_7763, button);
    }

    /** A Tensura item (fuel crystal, core). */
    static class_1799 tensura(String path, int count) {
        return new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("tensura", path)), count);
    }

    /** Shift-click of a stack put in the first hotbar slot (menu slot 30) into the anchor's slots. */
    static void shiftClick(Game game, class_1799 stack) {
        game.player.method_31548().method_5447(0, stack);
        game.player.field_7512.method_7601(game.player, 30);
    }

    static BarrierAnchorScreen screen(Game game) {
        return (BarrierAnchorScreen) game.client.field_1755;
    }

    /** A left click on the shown, enabled widget whose label starts with the text. */
    static void click(Game game, String label) {
        class_339 widget = screen(game).method_25396().stream()
                .filter(w -> w.field_22764 && w.field_22763 && w.method_25369().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        game.clickAt(widget.method_46426() + 1, widget.method_46427() + 1);
    }

    /** The labels of the shown widgets. */
    static List<String> labels(Game game) {
        return screen(game).method_25396().stream().filter(w -> w.field_22764)
                .map(w -> w.method_25369().getString()).toList();
    }

    /** One frame of the open screen: the text it draws. */
    static List<String> render(Game game) {
        class_332 graphics = new class_332();
        screen(game).method_25394(graphics, 0, 0, 0F);
        return graphics.drawnText();
    }

    /** Whether the level holds a chunk ticket keyed by this anchor position. */
    static boolean ticketHeld(Game game, class_2338 pos) {
        return game.level.method_14178().tickets().stream().anyMatch(t -> pos.equals(t.key()));
    }

    /** The live barrier this anchor owns, or null. */
    static com.dravovik.data.Barrier barrierOf(BarrierAnchorBlockEntity anchor) {
        return com.dravovik.data.BarrierManager.all().stream().filter(anchor::ownsBarrier).findFirst().orElse(null);
    }
}

/*
 * Checks the barrier guide screen: opening it by command, turning pages with buttons, arrow keys
 * and side bookmarks, opening it from a Shift-click on a modifier in the editor, and opening it at
 * a named modifier through BarrierGuideScreen.openAt. The tests share one static Game, and each
 * closes the screen it opened, so the next test starts with none. Page position is read back from
 * the drawn text by counter(), and page titles by titleOf(), which reads a fixed index of the
 * drawn strings.
 */
package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.events.CustomBarrierService;
import host.Game;
import java.nio.file.Path;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuideScreenTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    /** The "k/N" page counter the guide draws. */
    private static String counter() {
        // Draws a frame and takes the first drawn string made only of digits, a slash and digits;
        // orElseThrow fails the test when no counter is drawn.
        return game.draw().drawnText().stream().filter(s -> s.matches("\\d+/\\d+")).findFirst().orElseThrow();
    }

    @Test
    void guideCommandOpensTheBookAndTurnsItsPages() throws Exception {
        assertEquals(1, game.type("/barrierguide"));
        assertInstanceOf(BarrierGuideScreen.class, Ui.screen(game));
        String text = game.screenText();
        assertTrue(text.contains("Barrier Guide\n1/"), text);
        assertTrue(text.contains("Barrier Arts is learned by mastering"), text);
        for (String tab : new String[]{"Basics", "Points", "Design", "Modifiers", "Uniques", "Casting", "Anchors"}) {
            // Each tab name must stand on a line of its own, either inside the text or as its last
            // line, so a name inside a longer line does not count.
            assertTrue(text.contains("\n" + tab + "\n") || text.endsWith("\n" + tab), tab);
        }
        // The total is kept as text so that later counters can be compared as whole strings.
        String pages = counter().split("/")[1];
        // On page 1 the Prev button's flag reads false.
        assertFalse(game.widget("< Prev").field_22763);

        game.click("Next >");
        assertEquals("2/" + pages, counter());
        game.press(262);      // right arrow
        assertEquals("3/" + pages, counter());
        game.press(263);      // left arrow
        assertEquals("2/" + pages, counter());

        // The Uniques bookmark (sixth tab, right of the 380x232 panel centred on 640x360).
        game.clickAt(515, 64 + 12 + 5 * 19 + 4);
        assertTrue(game.screenText().contains("Modifiers - Unique"), game.screenText());

        game.click("Close");
        assertNull(game.client.field_1755);
    }

    @Test
    void shiftClickOnAModifierOpensTheGuideAtItsEntryWithItsSkill() {
        CustomBarrierService.openEditor(game.player);
        class_437 editor = Ui.screen(game);
        game.click("Modifiers");
        // Pages the modifier list with > until a widget labelled Oppression is shown; if none ever
        // shows, the loop does not end.
        while (Ui.screen(game).method_25396().stream().noneMatch(w -> w.method_25369().getString().equals("Oppression"))) {
            game.click(">");
        }
        // Shift is set on the screen class and reset in finally, so a failed click cannot leave it
        // held for later tests.
        class_437.setShiftDown(true);
        try {
            game.click("Oppression");
        } finally {
            class_437.setShiftDown(false);
        }
        assertInstanceOf(BarrierGuideScreen.class, Ui.screen(game));
        String text = game.screenText().replace("\n", " ");
        assertTrue(text.contains("Modifiers - Unique"), text);
        // The skill the guide config names for oppression (tensura:oppressor) tags its entry.
        assertTrue(text.contains("Oppression (Oppressor): There is a"), text);

        game.click("Close");
        // Closing a guide opened from the editor returns to that same editor instance.
        assertSame(editor, Ui.screen(game));
        game.client.method_1507(null);
    }

    @Test
    void pagesFitThePanelAndOpenAtMatchesWholeNamesOnly() {
        // The guide is built directly with a null argument and put on screen.
        game.client.method_1507(new BarrierGuideScreen(null));
        String[] count = counter().split("/");
        int pages = Integer.parseInt(count[1]);
        for (int page = 1; page <= pages; page++) {
            assertEquals(page + "/" + pages, counter());
            // Body lines are drawn 10 px apart from y + 38; the page must end above the button row (h - 64).
            long body = game.draw().drawnText().size() - 3 - 3 - 8;
            assertTrue(body * 10 <= 232 - 64, "page " + page + " has " + body + " lines");
            // The right arrow advances one page; the last pass presses it once more on the last
            // page.
            game.press(262);
        }
        assertEquals(pages + "/" + pages, counter());     // the last page stays
        assertFalse(game.widget("Next >").field_22763);

        // A whole modifier name opens the guide at the page of that modifier's section.
        assertEquals("Modifiers - Unique", titleOf(BarrierGuideScreen.openAt(null, "oppression")));
        assertEquals("Modifiers - Defense", titleOf(BarrierGuideScreen.openAt(null, "integrity")));
        // A name that only begins another modifier's name (Structural Integrity) or none at all: first page.
        assertEquals("Barrier Arts", titleOf(BarrierGuideScreen.openAt(null, "structural")));
        assertEquals("Barrier Arts", titleOf(BarrierGuideScreen.openAt(null, "no_such_modifier")));
        game.client.method_1507(null);
    }

    private static String titleOf(BarrierGuideScreen screen) {
        game.client.method_1507(screen);
        // Index 5 of the drawn text is taken as the page title, and each § sign together with the
        // character after it (a formatting code) is stripped.
        return game.draw().drawnText().get(5).replaceAll("\u00a7.", "");
    }
}

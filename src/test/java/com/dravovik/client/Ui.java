package com.dravovik.client;

import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import net.minecraft.class_1309;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/** What the player does on the client: read the open screen, click its widgets, type, draw a frame. */
final class Ui {
    private Ui() {
    }

    static class_437 screen(Game game) {
        return game.client.field_1755;
    }

    /** The open screen drawn once (what it drew, with colours). */
    static class_332 draw(Game game) {
        class_332 g = new class_332();
        screen(game).method_25394(g, 0, 0, 0f);
        return g;
    }

    /** The open screen's text, one drawn string a line, colour codes stripped. */
    static String text(Game game) {
        return String.join("\n", draw(game).drawnText()).replaceAll("\u00a7.", "");
    }

    static class_339 widget(Game game, String label) {
        for (class_339 w : screen(game).method_25396()) {
            if (w.method_25369().getString().equals(label)) return w;
        }
        throw new AssertionError("no widget '" + label + "' on " + screen(game));
    }

    /** A left click on the widget's face, as the mouse does it. */
    static void click(Game game, String label) {
        class_339 w = widget(game, label);
        clickAt(game, w.method_46426() + 1, w.method_46427() + 1);
    }

    static void clickAt(Game game, double x, double y) {
        class_437 s = screen(game);
        s.method_25402(x, y, 0);
        s.method_25406(x, y, 0);
    }

    static void type(Game game, String text) {
        for (char c : text.toCharArray()) screen(game).method_25400(c, 0);
    }

    static void key(Game game, int key) {
        screen(game).method_25404(key, 0, 0);
    }

    static void learn(class_1309 entity, String id) {
        SkillHelper.learnSkill(entity, SkillAPI.getSkillRegistry().get(class_2960.method_60654(id)));
    }

    /** A skill another mod registers (e.g. Tensura's), so the server counts it as available. */
    @SuppressWarnings("unchecked")
    static void registerSkill(String id) {
        class_2378<ManasSkill> skills = (class_2378<ManasSkill>) class_7923.field_41167
                .method_10223(SkillAPI.getSkillRegistryKey().method_29177());
        class_2378.method_10230(skills, class_2960.method_60654(id), new ManasSkill());
    }
}

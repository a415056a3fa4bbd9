package com.dravovik.client;

import host.Game;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** The open screen as the client shows it (the gestures on it are Game's). */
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
}

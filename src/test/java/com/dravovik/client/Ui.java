package com.dravovik.client;

import host.Game;
import net.minecraft.class_437;

/** The open screen as the client shows it (the gestures on it are Game's). */
final class Ui {
    private Ui() {
    }

    static class_437 screen(Game game) {
        return game.client.field_1755;
    }
}

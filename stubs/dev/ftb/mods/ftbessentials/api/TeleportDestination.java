// Stand-in for FTB Essentials' TeleportDestination: where a teleport goes, and the outcome a listener can give.
package dev.ftb.mods.ftbessentials.api;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_5321;

public record TeleportDestination(class_5321<class_1937> dimension, class_2338 pos) {
    public Outcome failed(class_2561 reason) {
        return new Outcome(false, reason);
    }

    public record Outcome(boolean succeeded, class_2561 message) {
    }
}

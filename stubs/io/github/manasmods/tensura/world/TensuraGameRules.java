// Stand-in for Tensura's game rules: whether plunder takes the skill away, per server.
package io.github.manasmods.tensura.world;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1937;
import net.minecraft.server.MinecraftServer;

public final class TensuraGameRules {
    private static final Map<MinecraftServer, Boolean> STEAL_SKILL = Collections.synchronizedMap(new WeakHashMap<>());

    private TensuraGameRules() {
    }

    public static boolean canStealSkill(class_1937 level) {
        MinecraftServer server = level.method_8503();
        return server != null && STEAL_SKILL.getOrDefault(server, false);
    }

    /** The /gamerule tensura:skillSteal setting. */
    public static void setStealSkill(MinecraftServer server, boolean steal) {
        STEAL_SKILL.put(server, steal);
    }
}

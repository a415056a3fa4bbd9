// Stand-in for Minecraft's BlockBehaviour (class_4970): the per-block hooks the game calls, plain by default.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_2251 properties;

    protected class_4970(class_2251 properties) {
        this.properties = properties;
    }

    // Right-click with an empty hand (or an item that did not act).
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
                                      class_3965 hit) {
        return class_1269.field_5811;
    }

    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 neighborBlock,
                               class_2338 neighborPos, boolean movedByPiston) {
    }

    protected void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState,
                               boolean movedByPiston) {
    }

    // The game drops the block entity when the block at pos changes to another block.
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState,
                               boolean movedByPiston) {
        if (!state.method_27852(newState.method_26204()) && state.method_26204() instanceof class_2237) {
            level.method_8544(pos);
        }
    }

    // Stand-in loot: a block drops one of its own item.
    public List<class_1799> method_9560(class_2680 state, class_8567.class_8568 params) {
        // The params are never read; Minecraft's BlockBehaviour builds drops from the block's loot
        // table with them, so tool, enchantment and explosion conditions have no effect here.
        List<class_1799> drops = new ArrayList<>();
        class_1792 item = state.method_26204().method_8389();
        if (item != class_1792.AIR) drops.add(new class_1799(item));
        return drops;
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    public static class class_2251 {
        float destroyTime;
        float explosionResistance;
        boolean requiresTool;
        boolean canOcclude = true;
        boolean air;
        class_3620 mapColor;
        class_2498 soundType;
        ToIntFunction<class_2680> lightEmission = state -> 0;
        class_3619 pushReaction = class_3619.field_15974;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_31710(class_3620 color) {
            mapColor = color;
            return this;
        }

        public class_2251 method_9629(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public class_2251 method_29292() {
            requiresTool = true;
            return this;
        }

        public class_2251 method_9626(class_2498 sound) {
            soundType = sound;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> light) {
            lightEmission = light;
            return this;
        }

        public class_2251 method_22488() {
            canOcclude = false;
            return this;
        }

        public class_2251 method_50012(class_3619 reaction) {
            pushReaction = reaction;
            return this;
        }
    }
}

// Stand-in for NeoForge's level render event: posted once per render stage of a frame; draws nothing itself.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_9779;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final class_4587 poseStack;
    private final class_4184 camera;
    private final class_9779 partialTick;
    private final class_4604 frustum;

    public RenderLevelStageEvent(Stage stage, class_4587 poseStack, class_4184 camera, class_9779 partialTick,
                                 class_4604 frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
        this.partialTick = partialTick;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public class_4587 getPoseStack() {
        return poseStack;
    }

    public class_4184 getCamera() {
        return camera;
    }

    public class_9779 getPartialTick() {
        return partialTick;
    }

    public class_4604 getFrustum() {
        return frustum;
    }

    /**
     * Only two stages, while NeoForge's Stage has more, such as AFTER_SKY and AFTER_PARTICLES.
     */
    public enum Stage {
        AFTER_TRANSLUCENT_BLOCKS,
        AFTER_LEVEL
    }
}

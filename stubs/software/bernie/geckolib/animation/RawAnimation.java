// Stand-in for GeckoLib's RawAnimation: an ordered list of named animation stages.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    /**
     * GeckoLib has more loop types than these two, including play-once.
     */
    public enum LoopType { HOLD_ON_LAST_FRAME, LOOP }

    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlayAndHold(String name) {
        stages.add(new Stage(name, LoopType.HOLD_ON_LAST_FRAME));
        return this;
    }

    public RawAnimation thenLoop(String name) {
        stages.add(new Stage(name, LoopType.LOOP));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}

// Stand-in for GeckoLib's AnimationController: asks its handler each frame and keeps the animation it was set to.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private PlayState lastState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    public void setAnimation(RawAnimation animation) {
        current = animation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return current;
    }

    public PlayState getLastPlayState() {
        return lastState;
    }

    /** One animation frame: the handler picks what plays. */
    public PlayState process() {
        lastState = handler.handle(new AnimationState<>(animatable, this));
        return lastState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}

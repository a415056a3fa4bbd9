// Stand-in for Fuji's PlayerTeleportPreEvent: a player teleport about to happen; cancelling its callback vetoes it.
package mod.fuji.core.event.message.player;

import java.util.Set;
import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class PlayerTeleportPreEvent {
    private final CallbackInfo callbackInfo = new CallbackInfo("teleportTo", true);
    private final class_3222 player;
    private final class_3218 destinationDimension;
    private final double x;
    private final double y;
    private final double z;
    private final RelativeFlags relativeFlags;

    public PlayerTeleportPreEvent(class_3222 player, class_3218 destinationDimension, double x, double y, double z,
                                  Set<class_2709> relative) {
        this.player = player;
        this.destinationDimension = destinationDimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relativeFlags = relative == null ? null : new RelativeFlags(relative);
    }

    public CallbackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public class_3222 getPlayer() {
        return player;
    }

    public class_3218 getDestinationDimension() {
        return destinationDimension;
    }

    public double getDestinationX() {
        return x;
    }

    public double getDestinationY() {
        return y;
    }

    public double getDestinationZ() {
        return z;
    }

    public RelativeFlags getRelativeFlagsIR() {
        return relativeFlags;
    }

    /** The axes given relative to the player's position. */
    public record RelativeFlags(Set<class_2709> flags) {
        public Set<class_2709> getFlags() {
            return flags;
        }
    }
}

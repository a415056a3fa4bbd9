// Stand-in for Minecraft's Projectile (class_1676): an entity with an owner.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public abstract class class_1676 extends class_1297 implements class_8046 {
    @Nullable
    private UUID ownerId;
    @Nullable
    private class_1297 owner;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 level) {
        super(type, level);
    }

    /** setOwner */
    public void method_7432(@Nullable class_1297 owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.method_5667();
    }

    /** getOwner: the cached owner, else looked up by UUID in this level. */
    @Override
    @Nullable
    public class_1297 method_24921() {
        if (owner != null && !owner.method_31481()) {
            return owner;
        }
        if (ownerId != null && level instanceof class_3218 server) {
            owner = server.method_14190(ownerId);
        }
        return owner;
    }
}

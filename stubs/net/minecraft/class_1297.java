// Stand-in for Minecraft's Entity (class_1297): id, UUID, level, position, motion, box, tags, removal.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_1297 {
    /** Runs at the head of every entity tick: where the Fabric tick mixin would inject. */
    public static final List<Consumer<class_1297>> TICK_HOOKS = new ArrayList<>();
    /** Raw teleport (teleportTo(x, y, z)) listeners; true leaves the entity where it was. */
    public static final List<BiPredicate<class_1297, class_243>> TELEPORT_HOOKS = new ArrayList<>();

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected class_1937 level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private double yOld;
    /** Last tick's x and z (xOld / zOld), for render interpolation. */
    public double field_6038;
    public double field_5989;
    private class_243 deltaMovement = class_243.field_1353;
    private class_238 bb;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;
    private boolean noGravity;
    /**
     * Never set in this stub, so method_24828 always returns false; the game updates it from
     * collisions.
     */
    private boolean onGround;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    @Nullable
    private class_1297 vehicle;
    /** tickCount */
    public int field_6012;
    /** hurtMarked: motion changed by the server, to be sent to the client. */
    public boolean field_6037;
    /** hasImpulse */
    public boolean field_6007;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
        this.bb = makeBox();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return level;
    }

    @Nullable
    public MinecraftServer method_5682() {
        return level == null ? null : level.method_8503();
    }

    // ---- position and motion ----

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    /** setPos */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBox();
    }

    /** setPos(Vec3) */
    public void method_33574(class_243 pos) {
        method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** moveTo: position and rotation, and the old position too (no interpolation). */
    public void method_5808(double x, double y, double z, float yRot, float xRot) {
        method_5814(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        this.field_6038 = x;
        this.yOld = y;
        this.field_5989 = z;
    }

    /** getYRot */
    public float method_36454() {
        return yRot;
    }

    /** getXRot */
    public float method_36455() {
        return xRot;
    }

    /** teleportTo in the same level. */
    public void method_5859(double x, double y, double z) {
        for (BiPredicate<class_1297, class_243> hook : List.copyOf(TELEPORT_HOOKS)) {
            if (hook.test(this, new class_243(x, y, z))) return;
        }
        method_5808(x, y, z, yRot, xRot);
    }

    /** getPosition(partialTick): between last tick and now. */
    public class_243 method_30950(float partial) {
        return new class_243(field_6038 + (x - field_6038) * partial, yOld + (y - yOld) * partial,
                field_5989 + (z - field_5989) * partial);
    }

    public class_243 method_18798() {
        return deltaMovement;
    }

    public void method_18799(class_243 motion) {
        this.deltaMovement = motion;
    }

    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5740() {
        return noGravity;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // ---- size, eyes, view ----

    public float method_17681() {
        return type.width();
    }

    public float method_17682() {
        return type.height();
    }

    protected float eyeHeight() {
        return method_17682() * 0.85F;
    }

    public class_238 method_5829() {
        return bb;
    }

    protected final void refreshBox() {
        this.bb = makeBox();
    }

    private class_238 makeBox() {
        double half = method_17681() / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + method_17682(), z + half);
    }

    public class_243 method_33571() {
        return new class_243(x, y + eyeHeight(), z);
    }

    /** getEyePosition(partialTick) */
    public class_243 method_5836(float partial) {
        return method_30950(partial).method_1031(0, eyeHeight(), 0);
    }

    /** getViewVector(partialTick): the unit look direction from the rotations. */
    public class_243 method_5828(float partial) {
        // Ignores partial and uses the current rotations; the game blends from last tick's
        // rotations when partial is not 1.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new class_243(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public class_243 method_5720() {
        return method_5828(1.0F);
    }

    public double method_5858(class_1297 other) {
        return method_19538().method_1025(other.method_19538());
    }

    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    // ---- state ----

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_31481() {
        return removed;
    }

    /** discard: removed from its level at once. */
    public void method_31472() {
        if (removed) {
            return;
        }
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_5715() {
        return shiftKeyDown;
    }

    public void method_5660(boolean down) {
        this.shiftKeyDown = down;
    }

    /**
     * True for any entity not removed, whereas the game's Entity.isPickable returns false.
     */
    public boolean method_5863() {
        return !removed;
    }

    /**
     * Always false here; the game reads fire immunity from the entity type.
     */
    public boolean method_5753() {
        return false;
    }

    /** igniteForSeconds */
    public void method_5639(float seconds) {
        if (!method_5753()) {
            remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
        }
    }

    /** clearFire */
    public void method_5646() {
        remainingFireTicks = 0;
    }

    @Nullable
    public class_1297 method_5854() {
        return vehicle;
    }

    public class_2561 method_5477() {
        // A literal of the type name; the game gives a custom name if set, else the type's
        // translated description.
        return class_2561.method_43470(type.toString());
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    /** Entities that are not players drop system messages. */
    public void method_43496(class_2561 message) {
    }

    /** hurt: plain entities take no damage. */
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public class_5819 method_59922() {
        // The level's random source; the game gives each entity its own.
        return level.method_8409();
    }

    // ---- tags ----

    public Set<String> method_5752() {
        return tags;
    }

    public boolean method_5780(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean method_5738(String tag) {
        return tags.remove(tag);
    }

    // ---- saving ----

    /** saveWithoutId: UUID, position, motion and tags, then the subclass's data. */
    public class_2487 method_5647(class_2487 tag) {
        // Not the game's layout: position and motion go as six separate doubles, not Pos and
        // Motion lists, and tags as one newline-joined string, not a list.
        tag.method_25927("UUID", uuid);
        tag.method_10549("X", x);
        tag.method_10549("Y", y);
        tag.method_10549("Z", z);
        tag.method_10549("MotionX", deltaMovement.field_1352);
        tag.method_10549("MotionY", deltaMovement.field_1351);
        tag.method_10549("MotionZ", deltaMovement.field_1350);
        tag.method_10582("Tags", String.join("\n", tags));
        method_5652(tag);
        return tag;
    }

    /** load: the reverse of saveWithoutId. */
    public void method_5651(class_2487 tag) {
        if (tag.method_10545("UUID")) {
            uuid = tag.method_25926("UUID");
        }
        method_5814(tag.method_10574("X"), tag.method_10574("Y"), tag.method_10574("Z"));
        deltaMovement = new class_243(tag.method_10574("MotionX"), tag.method_10574("MotionY"), tag.method_10574("MotionZ"));
        tags.clear();
        for (String t : tag.method_10558("Tags").split("\n")) {
            if (!t.isEmpty()) {
                tags.add(t);
            }
        }
        method_5749(tag);
    }

    protected void method_5652(class_2487 tag) {
    }

    protected void method_5749(class_2487 tag) {
    }

    // ---- ticking ----

    /** tick: the hooks first (as the tick mixin does), then motion. */
    public void method_5773() {
        for (Consumer<class_1297> hook : List.copyOf(TICK_HOOKS)) {
            hook.accept(this);
        }
        field_6038 = x;
        yOld = y;
        field_5989 = z;
        // Fire only counts down here; the game also hurts entities that are not fire immune while
        // it lasts.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        // Motion is added to the position with no collision; the game's plain Entity tick does not
        // move the entity.
        if (deltaMovement.method_1027() > 1.0E-12) {
            method_5814(x + deltaMovement.field_1352, y + deltaMovement.field_1351, z + deltaMovement.field_1350);
        }
    }

    /** Called by the level once per tick for each entity it holds. */
    void levelTick() {
        field_6012++;
        method_5773();
    }

    /** Moves the entity into another level (used by teleports across dimensions). */
    void setLevel(class_1937 level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + uuid + " @ " + x + ", " + y + ", " + z + "]";
    }
}

// Stand-in for Tensura's MagicCircle entity: a spell circle with a look, size and charge that lives a number of ticks.
package io.github.manasmods.tensura.entity.magic;

import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class MagicCircle extends class_1297 {
    public static final class_1299<MagicCircle> TYPE = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("tensura", "magic_circle"), new class_1299<>("magic_circle", null, 1.0F, 0.1F));

    private final class_1309 owner;
    private MagicCircleVariant variant = MagicCircleVariant.BARRIER;
    private boolean spinning;
    private float size = 1.0F;
    private float visualSize = 1.0F;
    private float chargedEnergy;
    private int life = -1;
    private boolean followPosition = true;
    private float followViewDistance = -1.0F;
    private String controller;
    private String animation;

    public MagicCircle(class_1937 level, class_1309 owner) {
        super(TYPE, level);
        this.owner = owner;
        if (owner != null) moveTo(owner.method_19538());
    }

    public class_1309 getOwner() {
        return owner;
    }

    public MagicCircleVariant getVariant() { return variant; }
    public void setVariant(MagicCircleVariant variant) { this.variant = variant; }
    public boolean isSpinning() { return spinning; }
    public void setSpinning(boolean spinning) { this.spinning = spinning; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public float getVisualSize() { return visualSize; }
    public void setVisualSize(float visualSize) { this.visualSize = visualSize; }
    public float getChargedEnergy() { return chargedEnergy; }
    public void setChargedEnergy(float chargedEnergy) { this.chargedEnergy = chargedEnergy; }
    public int getLife() { return life; }
    /** Ticks left; below 0 lives until discarded. */
    public void setLife(int life) { this.life = life; }
    public boolean isFollowPosition() { return followPosition; }
    public void setFollowPosition(boolean followPosition) { this.followPosition = followPosition; }
    public float getFollowViewDistance() { return followViewDistance; }
    public void setFollowViewDistance(float distance) { this.followViewDistance = distance; }

    /** GeckoLib animation trigger: remembered (the stand-in draws nothing). */
    public void triggerAnim(String controller, String animation) {
        this.controller = controller;
        this.animation = animation;
    }

    public String getTriggeredAnim() {
        return controller == null ? null : controller + "/" + animation;
    }

    private void moveTo(class_243 at) {
        method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (owner != null && followPosition) {
            if (!owner.method_5805()) {
                method_31472();
                return;
            }
            moveTo(followViewDistance >= 0.0F
                    ? owner.method_33571().method_1019(owner.method_5828(1.0F).method_1021(followViewDistance))
                    : owner.method_19538());
        }
        if (life >= 0 && --life < 0) method_31472();
    }
}

// Stand-in for Tensura's magic landmine: set off, it hurts living things within its radius with magic.
package io.github.manasmods.tensura.entity.magic.misc;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class MagicLandmineEntity extends class_1297 {
    public static final class_1299<MagicLandmineEntity> TYPE = class_2378.method_10230(class_7923.field_41177,
            class_2960.method_60655("tensura", "magic_landmine"), new class_1299<>("magic_landmine", null, 0.5F, 0.1F));

    private final class_1309 owner;
    private ExplosionType explosionType = ExplosionType.MAGIC;
    private int radius = 3;
    private float damage = 10.0F;
    private boolean limitedGriefing = true;
    private boolean triggered;

    public MagicLandmineEntity(class_1937 level, double x, double y, double z, class_1309 owner) {
        super(TYPE, level);
        this.owner = owner;
        method_5814(x, y, z);
    }

    public void setExplosionType(ExplosionType type) { this.explosionType = type; }
    public ExplosionType getExplosionType() { return explosionType; }
    public void setRadius(int radius) { this.radius = radius; }
    public int getRadius() { return radius; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getDamage() { return damage; }
    public void setLimitedGriefing(boolean limited) { this.limitedGriefing = limited; }
    public boolean isLimitedGriefing() { return limitedGriefing; }
    public boolean isTriggered() { return triggered; }

    /**
     * Explodes at the point: every living entity within the radius takes the damage (falling off with distance
     * unless MAGIC_FULL). The stand-in breaks no blocks. The mine is then gone.
     */
    public void trigger(double x, double y, double z) {
        if (triggered) return;
        triggered = true;
        class_243 center = new class_243(x, y, z);
        class_238 box = new class_238(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (class_1297 entity : method_37908().method_8333(this, box, e -> e instanceof class_1309 && e.method_5805())) {
            double distance = Math.sqrt(entity.method_19538().method_1025(center));
            if (distance > radius) continue;
            float dealt = explosionType == ExplosionType.MAGIC_FULL ? damage
                    : (float) (damage * (1.0 - distance / Math.max(1, radius)));
            if (dealt <= 0.0F) continue;
            entity.method_5643(TensuraDamageTypes.getIndirectEntityDamageSource(method_37908(),
                    TensuraDamageTypes.MAGIC_EXPLOSION, this, owner), dealt);
        }
        method_31472();
    }

    public enum ExplosionType {
        MAGIC, MAGIC_FULL
    }
}

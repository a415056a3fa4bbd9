// Stand-in for Tensura's flying (magic) projectiles: the damage they carry.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.class_1299;
import net.minecraft.class_1676;
import net.minecraft.class_1937;

public abstract class TensuraFlyingProjectile extends class_1676 {
    private float damage;

    protected TensuraFlyingProjectile(class_1299<? extends TensuraFlyingProjectile> type, class_1937 level) {
        super(type, level);
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }
}

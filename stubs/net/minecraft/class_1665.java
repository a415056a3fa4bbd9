// Stand-in for Minecraft's AbstractArrow (class_1665): a projectile with a base damage.
package net.minecraft;

public abstract class class_1665 extends class_1676 {
    private double baseDamage = 2.0;

    protected class_1665(class_1299<? extends class_1665> type, class_1937 level) {
        super(type, level);
    }

    public double method_7448() {
        return baseDamage;
    }

    public void method_7438(double damage) {
        this.baseDamage = damage;
    }
}

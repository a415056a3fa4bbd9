// Stand-in for Minecraft's Abilities (class_1656): a player's flight and creative flags.
package net.minecraft;

public class class_1656 {
    /** invulnerable */
    public boolean field_7480;
    /** flying */
    public boolean field_7479;
    /** mayfly */
    public boolean field_7478;
    /** instabuild */
    public boolean field_7477;
    private float flyingSpeed = 0.05F;

    public void method_7248(float speed) {
        this.flyingSpeed = speed;
    }
}

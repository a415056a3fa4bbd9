// Stand-in for Minecraft's MenuType (class_3917): identifies a kind of menu; Architectury's extended types subclass it.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {
    }
}

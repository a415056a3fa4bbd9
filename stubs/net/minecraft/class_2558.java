// Stand-in for Minecraft's ClickEvent (class_2558) and its Action (class_2559).
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        field_11750,
        field_21462
    }
}

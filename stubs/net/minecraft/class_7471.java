// Stand-in for Minecraft's PlayerChatMessage (class_7471): what a player said in chat.
package net.minecraft;

public class class_7471 {
    private final String text;

    public class_7471(String text) {
        this.text = text;
    }

    /** decoratedContent */
    public class_2561 method_46291() {
        return class_2561.method_43470(text);
    }
}

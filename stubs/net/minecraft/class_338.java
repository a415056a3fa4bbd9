// Stand-in for Minecraft's ChatComponent (class_338): keeps the lines added to the client's chat.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();
    // The host launcher prints each added line.
    public Consumer<class_2561> listener = message -> { };

    public void method_1812(class_2561 message) {
        messages.add(message);
        listener.accept(message);
    }

    public List<class_2561> messages() {
        return messages;
    }
}

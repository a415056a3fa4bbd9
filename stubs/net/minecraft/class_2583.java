// Stand-in for Minecraft's Style (class_2583): colour, bold, click and hover kept as data.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    private final class_124 color;
    private final Boolean bold;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, Boolean bold, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withColor. */
    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** withBold. */
    public class_2583 method_30938(Boolean bold) {
        return new class_2583(color, bold, clickEvent, hoverEvent);
    }

    /** withClickEvent. */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, bold, event, hoverEvent);
    }

    /** withHoverEvent. */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, bold, clickEvent, event);
    }

    /** applyFormat: a colour replaces the colour, a format sets its flag. */
    public class_2583 applyFormat(class_124 format) {
        return format == class_124.field_1067 ? method_30938(true) : format.isColor() ? method_10977(format) : this;
    }

    /** applyTo: this style's set parts over a base style. */
    public class_2583 applyTo(class_2583 base) {
        return new class_2583(color != null ? color : base.color, bold != null ? bold : base.bold,
                clickEvent != null ? clickEvent : base.clickEvent, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }

    public class_124 getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public class_2558 getClickEvent() {
        return clickEvent;
    }

    public class_2568 getHoverEvent() {
        return hoverEvent;
    }
}

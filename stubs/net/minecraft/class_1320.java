// Stand-in for Minecraft's Attribute (class_1320) and its Sentiment (class_9764).
package net.minecraft;

/**
 * Holds an attribute's id, default, sync flag and sentiment; sanitizeValue passes values through
 * unchanged, as the game's base attribute does.
 */
public class class_1320 {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;
    private class_9764 sentiment = class_9764.field_51885;

    protected class_1320(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue. */
    public double method_6169() {
        return defaultValue;
    }

    /** Clamps a computed value into the attribute's range. */
    public double sanitizeValue(double value) {
        return value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public class_1320 setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public class_1320 setSentiment(class_9764 sentiment) {
        this.sentiment = sentiment;
        return this;
    }

    public class_9764 getSentiment() {
        return sentiment;
    }

    public enum class_9764 {
        field_51885,
        field_51886,
        field_51887
    }
}

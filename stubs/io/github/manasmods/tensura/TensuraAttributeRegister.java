// Stand-in for Tensura's attribute registration: ranged attributes registered by id (living entities carry them all).
package io.github.manasmods.tensura;

import net.minecraft.class_1320;
import net.minecraft.class_1329;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Builds a ranged attribute, sets sync and sentiment, and registers it by id.
 */
public final class TensuraAttributeRegister {
    private TensuraAttributeRegister() {
    }

    public static class_6880<class_1320> registerPlayerAttribute(String namespace, String path, String descriptionId,
            double defaultValue, double min, double max, boolean syncable, class_1320.class_9764 sentiment) {
        class_1320 attribute = new class_1329(descriptionId, defaultValue, min, max)
                .setSyncable(syncable).setSentiment(sentiment);
        return class_7923.field_41190.register(class_2960.method_60655(namespace, path), attribute);
    }
}

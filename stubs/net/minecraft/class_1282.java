// Stand-in for Minecraft's DamageSource (class_1282): a damage type with the entities and place it came from.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1282 {
    private final class_6880<class_8110> type;
    @Nullable
    private final class_1297 directEntity;
    @Nullable
    private final class_1297 causingEntity;
    @Nullable
    private final class_243 position;

    public class_1282(class_6880<class_8110> type, @Nullable class_1297 directEntity, @Nullable class_1297 causingEntity,
            @Nullable class_243 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    public class_1282(class_6880<class_8110> type, @Nullable class_1297 directEntity, @Nullable class_1297 causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public class_1282(class_6880<class_8110> type) {
        this(type, null, null, null);
    }

    /** typeHolder */
    public class_6880<class_8110> method_48793() {
        return type;
    }

    /** is(key) */
    public boolean method_49708(class_5321<class_8110> key) {
        return type.method_40230().map(key::equals).orElse(false);
    }

    /** is(tag) */
    public boolean method_48789(class_6862<class_8110> tag) {
        // Checks the key through class_8103 instead of the tags bound to the holder, which
        // Minecraft's Holder.is(tag) reads.
        return type.method_40230().map(k -> class_8103.contains(tag, k)).orElse(false);
    }

    @Nullable
    public class_1297 method_5526() {
        return directEntity;
    }

    @Nullable
    public class_1297 method_5529() {
        return causingEntity;
    }

    /** getSourcePosition: the given place, else where the direct entity is. */
    @Nullable
    public class_243 method_5510() {
        if (position != null) {
            return position;
        }
        return directEntity != null ? directEntity.method_19538() : null;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.comp_349().msgId() + ")";
    }
}

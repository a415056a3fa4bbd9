// Stand-in for Tensura's SubordinateHelper: a subordinate's owner and dropping a mob's target.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

public final class SubordinateHelper {
    private SubordinateHelper() {
    }

    /** The loaded owner (permanent, else temporary) of a subordinate; null when none. */
    public static class_1309 getSubordinateOwner(class_1309 entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || !(entity.method_37908() instanceof class_3218 level)) return null;
        UUID owner = existence.getPermanentOwner() != null ? existence.getPermanentOwner() : existence.getTemporaryOwner();
        if (owner == null) return null;
        class_1297 found = level.method_14190(owner);
        return found instanceof class_1309 living ? living : null;
    }

    public static void removeTarget(class_1308 mob) {
        mob.method_5980(null);
    }
}

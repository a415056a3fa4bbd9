// Stand-in for Tensura's subordinates: taming makes the player their permanent owner.
package io.github.manasmods.tensura.entity.template.subclass;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

public interface ISubordinate {
    default void tame(class_1657 owner) {
        IExistence existence = TensuraStorages.getExistenceFrom((class_1297) this);
        if (existence == null) return;
        existence.setPermanentOwner(owner.method_5667());
        existence.markDirty();
    }
}

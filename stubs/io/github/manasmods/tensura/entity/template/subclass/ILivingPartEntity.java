// Stand-in for Tensura's multipart bodies: a part knows its head entity.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.class_1309;

public interface ILivingPartEntity {
    class_1309 getHead();
}

// Stand-in for Tensura's barrier entities (the jails a dispel can break).
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;

public class BarrierEntity extends class_1297 {
    public BarrierEntity(class_1299<? extends BarrierEntity> type, class_1937 level) {
        super(type, level);
    }
}

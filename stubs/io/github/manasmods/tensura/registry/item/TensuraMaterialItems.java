// Stand-in for Tensura's material items: the magic crystals, ores and cores the mod's anchors take as fuel and cores, as plain items.
package io.github.manasmods.tensura.registry.item;

import dev.architectury.registry.registries.DeferredRegister;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_7924;

public final class TensuraMaterialItems {
    private static final DeferredRegister<class_1792> ITEMS = DeferredRegister.create("tensura", class_7924.field_41197);

    static {
        for (String id : List.of("low_quality_magic_crystal", "medium_quality_magic_crystal", "high_quality_magic_crystal",
                "low_quality_magic_crystal_block", "medium_quality_magic_crystal_block", "high_quality_magic_crystal_block",
                "magic_ore_shard", "magic_ore_block", "magic_stone", "daemon_core", "charybdis_core", "slime_core",
                "element_core_earth", "element_core_fire", "element_core_space", "element_core_wind")) {
            ITEMS.register(id, () -> new class_1792(new class_1792.class_1793()));
        }
        ITEMS.register();
    }

    private TensuraMaterialItems() {
    }
}

// Stand-in for Tensura's aspectual magic registry: the spells the mod refers to, registered into the skill registry.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import java.util.List;

public final class AspectualMagics {
    private static final DeferredRegister<ManasSkill> MAGICS = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());

    public static final RegistrySupplier<AspectualMagic> MAGIC_WALL =
            MAGICS.register("magic_wall", () -> new AspectualMagic(AspectualMagic.AspectualType.BARRIER));

    static {
        // The other barrier spells the mod names by id (its acquisition magics).
        for (String id : List.of("barrier", "magic_barrier", "reinforced_barrier", "anti_magic_area", "anti_shock_area")) {
            MAGICS.register(id, () -> new AspectualMagic(AspectualMagic.AspectualType.BARRIER));
        }
        MAGICS.register();
    }

    private AspectualMagics() {
    }
}

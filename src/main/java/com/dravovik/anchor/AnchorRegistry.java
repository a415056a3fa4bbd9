/*
 * Registers the anchor blocks and items for every tier, plus an admin anchor, one block entity
 * type shared by all of them, the anchor menu and a creative tab, all under the dravovik
 * namespace. The static block creates lazy suppliers and fills the per-tier maps; register() must
 * then be called to submit the deferred registers and add the items to the tab. Other anchor code
 * reaches the registered blocks through blockOf and the tier maps.
 */
package com.dravovik.anchor;

import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.menu.MenuRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_3917;
import net.minecraft.class_4970;
import net.minecraft.class_7924;

/** Registrations for the Barrier Anchor tiers, their block entity, menu, and creative tab. */
public final class AnchorRegistry {

    private AnchorRegistry() {
    }

    public static final DeferredRegister<class_2248> BLOCKS = DeferredRegister.create("dravovik", class_7924.field_41254);
    public static final DeferredRegister<class_1792> ITEMS = DeferredRegister.create("dravovik", class_7924.field_41197);
    public static final DeferredRegister<class_2591<?>> BLOCK_ENTITIES =
            DeferredRegister.create("dravovik", class_7924.field_41255);
    public static final DeferredRegister<class_3917<?>> MENUS = DeferredRegister.create("dravovik", class_7924.field_41207);
    public static final DeferredRegister<class_1761> CREATIVE_TABS =
            DeferredRegister.create("dravovik", class_7924.field_44688);

    /**
     * Filled once in the static block with one entry per AnchorTier; blockOf and the creative-tab
     * loop read from these maps.
     */
    private static final Map<AnchorTier, RegistrySupplier<BarrierAnchorBlock>> TIER_BLOCKS =
            new EnumMap<>(AnchorTier.class);
    private static final Map<AnchorTier, RegistrySupplier<BarrierAnchorItem>> TIER_ITEMS =
            new EnumMap<>(AnchorTier.class);

    /**
     * Not final: it is set to the STONE tier's supplier in the static block, as is
     * BARRIER_ANCHOR_ITEM.
     */
    public static RegistrySupplier<BarrierAnchorBlock> BARRIER_ANCHOR;

    public static final RegistrySupplier<BarrierAnchorBlock> ADMIN_BARRIER_ANCHOR;

    public static RegistrySupplier<BarrierAnchorItem> BARRIER_ANCHOR_ITEM;

    public static final RegistrySupplier<BarrierAnchorItem> ADMIN_BARRIER_ANCHOR_ITEM;

    public static final RegistrySupplier<class_2591<BarrierAnchorBlockEntity>> BARRIER_ANCHOR_BLOCK_ENTITY;

    public static final RegistrySupplier<class_3917<BarrierAnchorMenu>> BARRIER_ANCHOR_MENU;

    public static final RegistrySupplier<class_1761> CREATIVE_TAB;

    static {
        for (AnchorTier tier : AnchorTier.values()) {
            // Both values grow with the tier level. Example: STONE gives 100 and 2400, and
            // HIHIIROKANE (level 4) gives 200 and 4800.
            float hardness = 100.0F + tier.level() * 25.0F;
            float resistance = 2_400.0F + tier.level() * 600.0F;
            // The block is built only when its supplier runs. The per-state lambda returns 3 for
            // the EMPTY visual state and 11 for any other state.
            RegistrySupplier<BarrierAnchorBlock> block = BLOCKS.register(tier.path(), () ->
                    new BarrierAnchorBlock(class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16026)
                            .method_9629(hardness, resistance)
                            .method_29292()
                            .method_9626(class_2498.field_27197)
                            .method_9631(state -> state.method_11654(BarrierAnchorBlock.VISUAL_STATE) == AnchorVisualState.EMPTY
                                    ? 3 : 11)
                            .method_22488()
                            .method_50012(class_3619.field_15972)));
            TIER_BLOCKS.put(tier, block);
            // Tiers of level 3 and above (ADAMANTITE, HIHIIROKANE) get the same item setting as
            // the admin anchor; lower tiers get the other value.
            TIER_ITEMS.put(tier, ITEMS.register(tier.path(), () ->
                    new BarrierAnchorItem(block.get(), new class_1792.class_1793()
                            .method_7894(tier.level() >= 3 ? class_1814.field_8904 : class_1814.field_8903))));
        }
        BARRIER_ANCHOR = TIER_BLOCKS.get(AnchorTier.STONE);
        // Fixed values that do not depend on a tier; its per-state lambda returns 15 for every
        // state.
        ADMIN_BARRIER_ANCHOR = BLOCKS.register("admin_barrier_anchor", () ->
                new BarrierAnchorBlock(class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16014)
                        .method_9629(-1.0F, 3_600_000.0F)
                        .method_9626(class_2498.field_27197)
                        .method_9631(state -> 15)
                        .method_22488()
                        .method_50012(class_3619.field_15972)));
        BARRIER_ANCHOR_ITEM = TIER_ITEMS.get(AnchorTier.STONE);
        ADMIN_BARRIER_ANCHOR_ITEM = ITEMS.register("admin_barrier_anchor", () ->
                new BarrierAnchorItem(ADMIN_BARRIER_ANCHOR.get(), new class_1792.class_1793().method_7894(class_1814.field_8904)));

        // One type covers all six anchor blocks. anchorBlocks() runs inside the supplier, so the
        // block suppliers' get() is not reached while this class is being initialized.
        BARRIER_ANCHOR_BLOCK_ENTITY = BLOCK_ENTITIES.register("barrier_anchor", () ->
                class_2591.class_2592.method_20528(BarrierAnchorBlockEntity::new, anchorBlocks()).method_11034(null));

        BARRIER_ANCHOR_MENU = MENUS.register("barrier_anchor", () -> MenuRegistry.ofExtended(BarrierAnchorMenu::new));

        // The tab's icon is the STONE tier item.
        CREATIVE_TAB = CREATIVE_TABS.register("general", () -> CreativeTabRegistry.create(
                class_2561.method_43471("itemGroup.dravovik"),
                () -> new class_1799(BARRIER_ANCHOR_ITEM.get())));
    }

    /**
     * Returns null for a tier with no entry; otherwise resolves the supplier, so it must not be
     * called before the blocks are registered.
     */
    public static class_2248 blockOf(AnchorTier tier) {
        var supplier = TIER_BLOCKS.get(tier);
        return supplier == null ? null : supplier.get();
    }

    /**
     * The five tier blocks in enum order, followed by the admin block.
     */
    private static class_2248[] anchorBlocks() {
        List<class_2248> blocks = new ArrayList<>();
        for (AnchorTier tier : AnchorTier.values()) blocks.add(blockOf(tier));
        blocks.add(ADMIN_BARRIER_ANCHOR.get());
        return blocks.toArray(new class_2248[0]);
    }

    /**
     * Submits every deferred register, then adds the tier items to the creative tab in tier order,
     * with the admin item last.
     */
    public static void register() {
        BLOCKS.register();
        ITEMS.register();
        BLOCK_ENTITIES.register();
        MENUS.register();
        CREATIVE_TABS.register();

        for (AnchorTier tier : AnchorTier.values()) {
            CreativeTabRegistry.append(CREATIVE_TAB, TIER_ITEMS.get(tier));
        }
        CreativeTabRegistry.append(CREATIVE_TAB, ADMIN_BARRIER_ANCHOR_ITEM);
    }
}

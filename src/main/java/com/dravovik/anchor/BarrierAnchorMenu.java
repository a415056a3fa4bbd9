/*
 * Container menu for a barrier anchor. It places two core slots and one fuel slot next to the
 * player inventory, reads the anchor's live state from 27 synced integer data values, and passes
 * button clicks and design edits to the block entity. One constructor takes a machine inventory
 * and builds the snapshot from it when that inventory is the block entity. The other decodes the
 * snapshot from a packet buffer and has no block entity, so edits are refused there. The snapshot
 * is fixed once the menu is built and holds config limits, the fuel, core and modifier catalogs,
 * and the current design; slot rules and previews read it. Permission bits and progress counters
 * come from the data values instead, so they change while the menu is open.
 */
package com.dravovik.anchor;

import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.CustomBarriersConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3913;
import net.minecraft.class_3914;
import net.minecraft.class_3919;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class BarrierAnchorMenu extends class_1703 {
    /**
     * Button ids handled by method_7604; each maps to one block-entity action, and any other id is
     * rejected.
     */
    public static final int BUTTON_ACTIVATE = 0;
    public static final int BUTTON_STOP = 1;
    public static final int BUTTON_ACCESS = 2;
    public static final int BUTTON_INFINITE_HEALTH = 3;
    public static final int BUTTON_REDSTONE = 4;

    /**
     * Menu slot indices: 0 to 2 are machine slots (0 and 2 cores, 1 fuel), 3 to 29 the main player
     * inventory and 30 to 38 the hotbar. The END constants are exclusive bounds for the quick-move
     * ranges.
     */
    private static final int MACHINE_SLOTS = 3;
    private static final int PLAYER_SLOT_START = MACHINE_SLOTS;
    private static final int PLAYER_INVENTORY_END = PLAYER_SLOT_START + 27;
    private static final int HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int PLAYER_SLOT_END = HOTBAR_START + 9;

    /**
     * Inventory the three machine slots point at; on the buffer-built menu it is a blank
     * three-slot container.
     */
    private final class_1263 machine;
    /**
     * Synced integer values read by the accessors below, as plain numbers, bit flags or 16-bit
     * halves.
     */
    private final class_3913 data;
    /**
     * Level and position context for the reach check; it is the empty context when there is no
     * anchor or the anchor has no level, and then the reach check returns its default of true.
     */
    private final class_3914 access;
    /**
     * Set only when the machine inventory is itself a BarrierAnchorBlockEntity.
     */
    private final BarrierAnchorBlockEntity anchor;
    /**
     * Captured once when the menu is built and never reassigned, unlike the data values, which
     * keep syncing.
     */
    private final AnchorDesignSnapshot snapshot;
    /**
     * Null on the buffer-built menu, so callers must check it before use.
     */
    @Nullable
    public BarrierAnchorBlockEntity anchor() {
        return this.anchor;
    }

    /**
     * Decodes the snapshot from the buffer, then pairs it with a blank three-slot inventory and a
     * 27-value data array that syncing fills in.
     */
    public BarrierAnchorMenu(int containerId, class_1661 inventory, class_2540 buffer) {
        this(containerId, inventory, new class_1277(MACHINE_SLOTS), new class_3919(27), null, AnchorDesignSnapshot.read(buffer));
    }

    /**
     * The anchor and a fresh snapshot are derived only when the inventory is the block entity.
     * Otherwise the empty snapshot has no fuels, cores or core slots, so the machine slots accept
     * nothing.
     */
    public BarrierAnchorMenu(int containerId, class_1661 inventory, class_1263 machine, class_3913 data) {
        this(containerId, inventory, machine, data, machine instanceof BarrierAnchorBlockEntity be ? be : null,
                machine instanceof BarrierAnchorBlockEntity be ? AnchorDesignSnapshot.of(be) : AnchorDesignSnapshot.empty());
    }

    private BarrierAnchorMenu(int containerId, class_1661 inventory, class_1263 machine, class_3913 data, @Nullable BarrierAnchorBlockEntity anchor, AnchorDesignSnapshot snapshot) {
        super(AnchorRegistry.BARRIER_ANCHOR_MENU.get(), containerId);
        // Size checks come first, so an inventory or data array that is too small fails at
        // construction.
        method_17359(machine, MACHINE_SLOTS);
        method_17361(data, 27);
        // These fields must be set before the slots are added, because coreSlotX and fuelSlotX
        // read machine and snapshot.
        this.machine = machine;
        this.data = data;
        this.anchor = anchor;
        this.snapshot = snapshot;
        this.access = anchor != null && anchor.method_10997() != null
                ? class_3914.method_17392(anchor.method_10997(), anchor.method_11016()) : class_3914.field_17304;

        // Adding order fixes menu indices 0, 1 and 2 to container slots 0, 1 and 2. With two
        // unlocked cores the x positions are 14, 40 and 66, so fuel sits between the cores.
        this.method_7621(new CoreSlot(machine, 0, coreSlotX(0), SLOT_ROW_Y));
        this.method_7621(new FuelSlot(machine, 1, fuelSlotX(), SLOT_ROW_Y));
        this.method_7621(new CoreSlot(machine, 2, coreSlotX(1), SLOT_ROW_Y));

        // Container indices 9 to 35 become menu slots 3 to 29, at x = 95 + 18 per column and rows
        // starting at y = 200.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.method_7621(new class_1735(inventory, column + row * 9 + 9, 95 + column * 18, 200 + row * 18));
            }
        }
        // Container indices 0 to 8 become menu slots 30 to 38 on row y = 258.
        for (int column = 0; column < 9; column++) {
            this.method_7621(new class_1735(inventory, column, 95 + column * 18, 258));
        }
        this.method_17360(data);
    }

    /**
     * Stays open only while the block at the anchor position is still a BarrierAnchorBlock and the
     * player can reach that position with 4.0 extra range.
     */
    @Override
    public boolean method_7597(class_1657 player) {
        return this.access.method_17396((level, pos) -> level.method_8320(pos).method_26204() instanceof BarrierAnchorBlock
                && player.method_56093(pos, 4.0), true);
    }

    /**
     * Needs a real anchor and a passing reach check; after that, the block entity's own result
     * decides whether the click counts.
     */
    @Override
    public boolean method_7604(class_1657 player, int id) {
        if (this.anchor == null || !this.method_7597(player)) return false;
        return switch (id) {
            case BUTTON_ACTIVATE -> this.anchor.beginActivation(player);
            case BUTTON_STOP -> this.anchor.stop(player);
            case BUTTON_ACCESS -> this.anchor.cycleAccessMode(player);
            case BUTTON_INFINITE_HEALTH -> this.anchor.toggleInfiniteHealth(player);
            case BUTTON_REDSTONE -> this.anchor.toggleRedstoneControl(player);
            default -> false;
        };
    }

    /**
     * Opacity is written first and separately, so it sticks even when anchor.applyDesign returns
     * false.
     */
    public boolean applyDesign(class_1657 player, int targetRadius, int[] extents, String shape, int[] colors, boolean particles, boolean gridLines, float opacity, Map<String, Integer> modifiers, Map<String, List<String>> targets) {
        if (this.anchor == null || !this.method_7597(player)) return false;
        this.anchor.setOpacity(player, opacity);
        return this.anchor.applyDesign(player, targetRadius, extents, shape, colors, particles, gridLines, modifiers, targets);
    }

    /**
     * Shift-click transfer. Machine slots empty into the player range, filling from its end. A
     * player item goes to fuel, then to a core slot, else between main inventory and hotbar.
     * Returns a copy of the stack as it was before the move, or an empty stack when nothing moved.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // An out-of-range index or an empty slot moves nothing.
        if (index < 0 || index >= this.field_7761.size()) return class_1799.field_8037;
        class_1735 slot = this.field_7761.get(index);
        if (!slot.method_7681()) return class_1799.field_8037;
        class_1799 stack = slot.method_7677();
        // method_7616 shrinks stack in place, so this copy keeps the starting count for the
        // comparison below.
        class_1799 original = stack.method_7972();
        if (index < MACHINE_SLOTS) {
            // Core and fuel slots refuse removal without edit or control rights respectively.
            if (!slot.method_7674(player)) return class_1799.field_8037;
            if (!this.method_7616(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) return class_1799.field_8037;
        } else if (this.canControl() && this.snapshot.isFuel(stack)) {
            if (!this.method_7616(stack, 1, 2, false)) return class_1799.field_8037;
        } else if (this.canEdit() && this.snapshot.isCore(stack) && this.snapshot.coreSlots() > 0) {
            boolean moved = this.method_7616(stack, 0, 1, false);
            if (!moved && this.snapshot.coreSlots() > 1) moved = this.method_7616(stack, 2, 3, false);
            if (!moved) return class_1799.field_8037;
        } else if (index < HOTBAR_START) {
            if (!this.method_7616(stack, HOTBAR_START, PLAYER_SLOT_END, false)) return class_1799.field_8037;
        } else if (index < PLAYER_SLOT_END) {
            if (!this.method_7616(stack, PLAYER_SLOT_START, HOTBAR_START, false)) return class_1799.field_8037;
        } else return class_1799.field_8037;

        // A drained source slot is cleared; a partly moved one is marked changed.
        if (stack.method_7960()) slot.method_53512(class_1799.field_8037); else slot.method_7668();
        // An unchanged count means nothing was transferred.
        if (stack.method_7947() == original.method_7947()) return class_1799.field_8037;
        // Take callbacks run only after a real transfer.
        slot.method_7667(player, stack);
        return original;
    }

    /**
     * Machine slots share one row at y = 42, starting at x = 14 and spaced 26 apart; hidden slots
     * are pushed to x = -4000.
     */
    public static final int SLOT_ROW_Y = 42;
    private static final int SLOT_PITCH = 26;
    private static final int SLOT_ROW_X = 14;
    private static final int SLOT_HIDDEN = -4000;

    /**
     * Core 0 sits at x = 14 and core 1 at 14 + 2·26 = 66, leaving x = 40 for fuel. A core slot
     * past the unlocked count is hidden unless it still holds an item, so a leftover core can be
     * taken out. The position is read only when the slot is built.
     */
    public int coreSlotX(int coreSlot) {
        if (coreSlot >= this.snapshot.coreSlots()
                && this.machine.method_5438(BarrierAnchorBlockEntity.CORE_SLOTS[coreSlot]).method_7960()) {
            return SLOT_HIDDEN;
        }
        return SLOT_ROW_X + (coreSlot == 0 ? 0 : SLOT_PITCH * 2);
    }

    /**
     * Fuel moves into the first position (x = 14) when no core slots are unlocked and slot 0 is
     * empty; otherwise it sits at x = 40.
     */
    public int fuelSlotX() {
        if (this.snapshot.coreSlots() <= 0 && this.machine.method_5438(0).method_7960()) return SLOT_ROW_X;
        return SLOT_ROW_X + SLOT_PITCH;
    }

    /**
     * Single-item core slot. index is 0 for container slot 0 and 1 for any other slot, and it is
     * compared with snapshot.coreSlots() to tell whether the slot is unlocked.
     */
    private final class CoreSlot extends class_1735 {
        private final int index;

        CoreSlot(class_1263 container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.index = slot == 0 ? 0 : 1;
        }

        /**
         * Shown while slots are active and the slot is either unlocked or still holding an item.
         */
        @Override
        public boolean method_7682() {
            return BarrierAnchorMenu.this.slotsActive && (this.index < BarrierAnchorMenu.this.snapshot.coreSlots()
                    || !this.method_7677().method_7960());
        }

        /**
         * Needs edit rights, an unlocked slot and an item listed in the snapshot's cores. The
         * other core slot must not hold the same item, so the two cores always differ: item A in
         * slot 0 blocks item A in slot 2.
         */
        @Override
        public boolean method_7680(class_1799 stack) {
            if (!BarrierAnchorMenu.this.canEdit() || this.index >= BarrierAnchorMenu.this.snapshot.coreSlots()
                    || !BarrierAnchorMenu.this.snapshot.isCore(stack)) return false;
            class_1799 other = BarrierAnchorMenu.this.machine.method_5438(this.index == 0 ? 2 : 0);
            return other.method_7960() || !other.method_31574(stack.method_7909());
        }

        /**
         * Taking a core out also needs edit rights, so cores stay put while the anchor is building
         * or active.
         */
        @Override
        public boolean method_7674(class_1657 player) {
            return BarrierAnchorMenu.this.canEdit();
        }

        /**
         * Both limits are 1, so each core slot holds one item whatever the stack.
         */
        @Override
        public int method_7675() {
            return 1;
        }

        @Override
        public int method_7676(class_1799 stack) {
            return 1;
        }
    }

    /**
     * Accepts any item in the snapshot's fuel map while the viewer has control. Unlike core slots
     * it stays usable while building or active, and it keeps the default stack limit.
     */
    private final class FuelSlot extends class_1735 {
        FuelSlot(class_1263 container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean method_7682() {
            return BarrierAnchorMenu.this.slotsActive;
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return BarrierAnchorMenu.this.canControl() && BarrierAnchorMenu.this.snapshot.isFuel(stack);
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return BarrierAnchorMenu.this.canControl();
        }
    }

    /**
     * One visibility switch for both slot kinds; true by default and changed only through
     * setSlotsActive.
     */
    private boolean slotsActive = true;

    public void setSlotsActive(boolean active) {
        this.slotsActive = active;
    }

    /**
     * Always reads container slot 0, whereas coreStack(int) picks through the block entity's slot
     * constants.
     */
    public class_1799 coreStack() { return this.machine.method_5438(0); }
    public int coreSlots() { return this.snapshot.coreSlots(); }
    public int tierLevel() { return this.snapshot.tierLevel(); }
    public class_1799 fuelStack() { return this.machine.method_5438(BarrierAnchorBlockEntity.SLOT_FUEL); }
    /**
     * Any index of 0 or less maps to the first core slot, and anything else to the second.
     */
    public class_1799 coreStack(int i) {
        return this.machine.method_5438(i <= 0 ? BarrierAnchorBlockEntity.SLOT_CORE : BarrierAnchorBlockEntity.SLOT_CORE_2);
    }
    /**
     * State, access mode, radius, status and layer counts are single data values; the rest read
     * 16-bit pairs through combined.
     */
    public int anchorState() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_STATE); }
    public boolean isBuilding() { return this.anchorState() == BarrierAnchorBlockEntity.STATE_BUILDING; }
    public boolean isActive() { return this.anchorState() == BarrierAnchorBlockEntity.STATE_ACTIVE; }
    /**
     * DATA_FLAGS bits: 1 control, 2 admin anchor, 4 owner, 8 infinite health, 16 redstone control.
     */
    public boolean canControl() { return (this.data.method_17390(BarrierAnchorBlockEntity.DATA_FLAGS) & 1) != 0; }
    public boolean isAdminAnchor() { return (this.data.method_17390(BarrierAnchorBlockEntity.DATA_FLAGS) & 2) != 0; }
    public boolean isOwner() { return (this.data.method_17390(BarrierAnchorBlockEntity.DATA_FLAGS) & 4) != 0; }
    public int accessMode() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_ACCESS); }
    public boolean infiniteHealth() { return (this.data.method_17390(BarrierAnchorBlockEntity.DATA_FLAGS) & 8) != 0; }
    public boolean redstoneControl() { return (this.data.method_17390(BarrierAnchorBlockEntity.DATA_FLAGS) & 16) != 0; }
    /**
     * Editing needs control and an anchor that is neither building nor active; core slot rules and
     * quick-move depend on this.
     */
    public boolean canEdit() { return this.canControl() && !this.isBuilding() && !this.isActive(); }
    public int fuelStored() { return this.combined(BarrierAnchorBlockEntity.DATA_FUEL_LO); }
    public int fuelCapacity() { return this.combined(BarrierAnchorBlockEntity.DATA_CAPACITY_LO); }
    public int buildRemaining() { return this.combined(BarrierAnchorBlockEntity.DATA_BUILD_REMAINING_LO); }
    public int buildTotal() { return this.combined(BarrierAnchorBlockEntity.DATA_BUILD_TOTAL_LO); }
    public int coveredBlocks() { return this.combined(BarrierAnchorBlockEntity.DATA_COVERAGE_LO); }
    public int fuelRateMilliPerSecond() { return this.combined(BarrierAnchorBlockEntity.DATA_FUEL_RATE_LO); }
    public int healthMilli() { return this.combined(BarrierAnchorBlockEntity.DATA_HEALTH_LO); }
    public int maxHealthMilli() { return this.combined(BarrierAnchorBlockEntity.DATA_MAX_HEALTH_LO); }
    public int layersRemaining() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_LAYERS_REMAINING); }
    public int layersTotal() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_LAYERS_TOTAL); }
    public int barrierId() { return this.combined(BarrierAnchorBlockEntity.DATA_BARRIER_ID_LO); }
    public int radius() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_RADIUS); }
    public int statusCode() { return this.data.method_17390(BarrierAnchorBlockEntity.DATA_STATUS); }
    public int downtimeTicks() { return this.combined(BarrierAnchorBlockEntity.DATA_DOWNTIME_LO); }

    // Rebuilds a 32-bit value from two consecutive 16-bit data slots (low half first).
    private int combined(int lowIndex) {
        // Example: a low half of 0x1234 and a high half of 0x0002 give 0x21234 = 135732. The masks
        // stop a negative half from filling the upper bits.
        return (this.data.method_17390(lowIndex) & 0xFFFF) | ((this.data.method_17390(lowIndex + 1) & 0xFFFF) << 16);
    }

    public AnchorDesignSnapshot snapshot() { return this.snapshot; }

    /**
     * Data passed from block entity to screen: config limits, the fuel, core and modifier
     * catalogs, and the anchor's current design. Its arrays and maps are whatever objects were
     * passed in.
     */
    public record AnchorDesignSnapshot(int minRadius, int maxRadius, long baseFuelRate,
                                       long fuelPerRadius, double baseIntegrity, double referenceRadius, double integritySizeExponent, int layers,
                                       Map<String, ModifierOption> options, Map<String, Long> fuels,
                                       Map<String, CoreOption> cores, int tierLevel, int coreSlots, List<String> shapes, List<String> lockedShapes, int radius, int[] extents,
                                       String shape, int[] colors, boolean particles, boolean gridLines, float opacity, float minOpacity, float maxOpacity,
                                       Map<String, Integer> selected, Map<String, List<String>> selectedTargets, long anchorPos) {
        /**
         * Level cap and fuel cost per level for one modifier, as used by fuelRateFor.
         */
        public record ModifierOption(int maxLevel, long fuelPerLevel) {}

        /**
         * Effects of one allowed core item, shown in tooltips and sent field by field by write.
         */
        public record CoreOption(double integrityMultiplier, boolean freeSpiritForm, double fuelMultiplier,
                                 double magiculeRegenMultiplier, boolean preventFlight, boolean grantFlight,
                                 boolean preventWarp, boolean shrinkTall, boolean flameField) {
            /**
             * A config fuel multiplier of zero or less is replaced by 1.0; the other fields copy
             * across unchanged.
             */
            public static CoreOption of(AnchorBarriersConfig.Core core) {
                return new CoreOption(core.integrityMultiplier, core.freeSpiritForm,
                        core.fuelMultiplier > 0 ? core.fuelMultiplier : 1.0, core.magiculeRegenMultiplier,
                        core.preventFlight, core.grantFlight, core.preventWarp, core.shrinkTall, core.flameField);
            }

            /**
             * Builds short phrases and skips neutral values. Example: integrity 1.25 gives "+25%
             * HP", fuel 0.8 gives "-20% fuel", regen 2.0 gives "2x magicule regen" and 1.5 gives
             * "1.5x magicule regen". Regen of 1.0 or less is left out.
             */
            public List<String> effects() {
                List<String> out = new ArrayList<>();
                if (this.integrityMultiplier != 1.0) {
                    out.add(String.format(Locale.ROOT, "%+.0f%% HP", (this.integrityMultiplier - 1.0) * 100.0));
                }
                if (this.fuelMultiplier != 1.0 && this.fuelMultiplier > 0.0) {
                    out.add(String.format(Locale.ROOT, "%+.0f%% fuel", (this.fuelMultiplier - 1.0) * 100.0));
                }
                if (this.magiculeRegenMultiplier > 1.0) {
                    out.add(String.format(Locale.ROOT,
                            this.magiculeRegenMultiplier == Math.floor(this.magiculeRegenMultiplier) ? "%.0fx magicule regen" : "%.1fx magicule regen",
                            this.magiculeRegenMultiplier));
                }
                if (this.freeSpiritForm) out.add("free spirit form");
                if (this.grantFlight) out.add("grants flight");
                if (this.preventFlight) out.add("prevents flight");
                if (this.preventWarp) out.add("prevents warping");
                if (this.shrinkTall) out.add("shrinks tall players");
                if (this.flameField) out.add("burns intruders");
                return out;
            }

            /**
             * Joins the phrases with commas and upper-cases the first character. "grants flight"
             * becomes "Grants flight", while a leading sign, as in "+25% HP", stays as it is. The
             * result is empty when there are no effects.
             */
            public String describe() {
                String joined = String.join(", ", this.effects());
                return joined.isEmpty() ? joined : Character.toUpperCase(joined.charAt(0)) + joined.substring(1);
            }

            /**
             * An id with the element-core prefix is named from its suffix, so suffix "water" gives
             * "Water Core". Other ids use the registered item's display name, falling back to the
             * raw id when it does not parse or is not registered. A bare prefix takes the lookup
             * path.
             */
            public static String displayName(String itemId) {
                String prefix = "tensura:element_core_";
                if (itemId.startsWith(prefix) && itemId.length() > prefix.length()) {
                    String element = itemId.substring(prefix.length());
                    return Character.toUpperCase(element.charAt(0)) + element.substring(1) + " Core";
                }
                class_2960 id = class_2960.method_12829(itemId);
                if (id == null) return itemId;
                Optional<class_1792> item = class_7923.field_41178.method_17966(id);
                return item.map(found -> new class_1799(found).method_7964().getString()).orElse(itemId);
            }
        }

        /**
         * Defaults for a menu without an anchor: no fuels, cores, modifiers or core slots, and
         * sphere as the only shape.
         */
        public static AnchorDesignSnapshot empty() {
            return new AnchorDesignSnapshot(4, 32, 0, 0, 50_000.0D, 8.0D, 0.35D, 3, Map.of(), Map.of(), Map.of(), 0, 0, List.of("sphere"), List.of(), 8, new int[]{8, 8, 8, 8, 8, 8}, "sphere", new int[]{0x68E0FF}, true, true, 0.00F, 0.15F, 0.85F, Map.of(), Map.of(), 0L);
        }

        /**
         * Sphere preview with no structural modifier.
         */
        public double previewIntegrity(int forRadius, double coreIntegrityMultiplier) {
            return previewIntegrity(forRadius, coreIntegrityMultiplier, false, 0, 0.0D);
        }

        /**
         * Health is base · (reference / size)^exponent · core multiplier, with both radii floored
         * at 2. Example: base 50000, reference 8, exponent 0.35 and sphere radius 16 give 50000 ·
         * 0.5^0.35 ≈ 39230. A zero or negative base returns 0, and a negative core multiplier
         * counts as 0.
         */
        public double previewIntegrity(int forRadius, double coreIntegrityMultiplier, boolean cube, int structuralLevel, double structuralPct) {
            if (this.baseIntegrity <= 0.0D) return 0.0D;
            // For a cube, use the radius of the sphere with the same volume (cbrt(6 / pi) * half-width).
            double balance = cube ? Math.cbrt(1.909859317102744) * forRadius : forRadius;
            // Structural level times percent shrinks the exponent: level 2 at 25% halves it to
            // 0.175. The clamp to 0–1 keeps the exponent from changing sign.
            double exponent = this.integritySizeExponent * (1.0D - Math.max(0.0D, Math.min(1.0D, structuralLevel * structuralPct / 100.0D)));
            double factor = Math.pow(Math.max(2.0D, this.referenceRadius) / Math.max(2.0D, balance), exponent);
            return this.baseIntegrity * factor * Math.max(0.0D, coreIntegrityMultiplier);
        }

        /**
         * Modifiers come from the resolver's selectable list for this tier and admin flag; ids
         * missing from config are skipped, and admin anchors cost zero fuel per level. Only
         * allowed, non-null cores are listed. Base and per-radius fuel are scaled by the tier
         * upkeep factor and rounded. Shapes are filtered by tier, locked shapes are left empty,
         * the radius is clamped, and the selection maps are copied.
         */
        public static AnchorDesignSnapshot of(BarrierAnchorBlockEntity anchor) {
            AnchorBarriersConfig config = AnchorBarriersConfig.get();
            Map<String, ModifierOption> options = new LinkedHashMap<>();
            boolean admin = anchor.isAdminAnchor();
            int tierLevel = anchor.tier().level();
            for (String id : AnchorModifierResolver.selectableIds(admin, tierLevel)) {
                AnchorBarriersConfig.Modifier def = config.modifiers.get(id);
                if (def == null) continue;
                options.put(id, new ModifierOption(AnchorModifierResolver.levelCap(id, admin), admin ? 0L : config.effectiveModifierFuel(def)));
            }
            Map<String, CoreOption> cores = new LinkedHashMap<>();
            for (Map.Entry<String, AnchorBarriersConfig.Core> entry : config.cores.entrySet()) {
                AnchorBarriersConfig.Core core = entry.getValue();
                if (core == null || !core.allowed) continue;
                cores.put(entry.getKey(), CoreOption.of(core));
            }
            return new AnchorDesignSnapshot((int) Math.round(config.minRadius), anchor.maxRadius(config),
                    Math.round(config.effectiveBaseFuel() * config.tierUpkeepMultiplier(anchor.tier().level())),
                    Math.round(config.effectiveFuelPerRadius() * config.tierUpkeepMultiplier(anchor.tier().level())),
                    config.integrityAtSmallRadius * config.tierHealthMultiplier(anchor.tier().level()), config.integritySmallRadius, config.integrityExponent(), config.layers,
                    options, new LinkedHashMap<>(config.fuels), cores, anchor.tier().level(), anchor.coreSlots(),
                    config.shapes.stream().filter(s -> config.shapeAllowed(anchor.tier().level(), s)).toList(), List.of(), (int) Math.round(anchor.clampRadius(config, anchor.radius())),
                    anchor.designExtents(), config.clampShape(anchor.designShape(), anchor.tier().level()),
                    anchor.designColors(), anchor.designParticles(), anchor.designGridLines(), anchor.designOpacity(),
                    CustomBarriersConfig.get().baseline.minGlassAlpha, CustomBarriersConfig.get().baseline.maxGlassAlpha,
                    new LinkedHashMap<>(anchor.selectedModifiers()), new LinkedHashMap<>(anchor.modifierTargets()),
                    anchor.method_11016().method_10063());
        }

        /**
         * Field order must match read exactly, since the buffer carries no names. Each collection
         * is preceded by its count. read expects exactly six extents and keeps at most three
         * colors. Negative extents are sent as 0.
         */
        public static void write(class_2540 buffer, AnchorDesignSnapshot snapshot) {
            buffer.method_10804(snapshot.minRadius);
            buffer.method_10804(snapshot.maxRadius);
            buffer.method_10791(snapshot.baseFuelRate);
            buffer.method_10791(snapshot.fuelPerRadius);
            buffer.method_52940(snapshot.baseIntegrity);
            buffer.method_52940(snapshot.referenceRadius);
            buffer.method_52940(snapshot.integritySizeExponent);
            buffer.method_10804(snapshot.layers);
            buffer.method_10804(snapshot.options.size());
            for (Map.Entry<String, ModifierOption> entry : snapshot.options.entrySet()) {
                buffer.method_10814(entry.getKey());
                buffer.method_10804(entry.getValue().maxLevel());
                buffer.method_10791(entry.getValue().fuelPerLevel());
            }
            buffer.method_10804(snapshot.fuels.size());
            for (Map.Entry<String, Long> entry : snapshot.fuels.entrySet()) {
                buffer.method_10814(entry.getKey());
                buffer.method_10791(entry.getValue());
            }
            buffer.method_10804(snapshot.cores.size());
            for (Map.Entry<String, CoreOption> entry : snapshot.cores.entrySet()) {
                buffer.method_10814(entry.getKey());
                buffer.method_52940(entry.getValue().integrityMultiplier());
                buffer.method_52964(entry.getValue().freeSpiritForm());
                buffer.method_52940(entry.getValue().fuelMultiplier());
                buffer.method_52940(entry.getValue().magiculeRegenMultiplier());
                buffer.method_52964(entry.getValue().preventFlight());
                buffer.method_52964(entry.getValue().grantFlight());
                buffer.method_52964(entry.getValue().preventWarp());
                buffer.method_52964(entry.getValue().shrinkTall());
                buffer.method_52964(entry.getValue().flameField());
            }
            buffer.method_10804(snapshot.shapes.size());
            for (String shape : snapshot.shapes) buffer.method_10814(shape);
            buffer.method_10804(snapshot.lockedShapes.size());
            for (String shape : snapshot.lockedShapes) buffer.method_10814(shape);
            buffer.method_10804(snapshot.tierLevel);
            buffer.method_10804(snapshot.coreSlots);
            buffer.method_10804(snapshot.radius);
            for (int extent : snapshot.extents) buffer.method_10804(Math.max(0, extent));
            buffer.method_10814(snapshot.shape);
            buffer.method_10804(snapshot.colors.length);
            for (int color : snapshot.colors) buffer.method_53002(color);
            buffer.method_52964(snapshot.particles);
            buffer.method_52964(snapshot.gridLines);
            buffer.method_52941(snapshot.opacity);
            buffer.method_52941(snapshot.minOpacity);
            buffer.method_52941(snapshot.maxOpacity);
            buffer.method_10804(snapshot.selected.size());
            for (Map.Entry<String, Integer> entry : snapshot.selected.entrySet()) {
                buffer.method_10814(entry.getKey());
                buffer.method_10804(entry.getValue());
            }
            buffer.method_10804(snapshot.selectedTargets.size());
            for (Map.Entry<String, List<String>> entry : snapshot.selectedTargets.entrySet()) {
                buffer.method_10814(entry.getKey());
                buffer.method_10804(entry.getValue().size());
                // Target categories are limited to 32 characters, the same limit read uses.
                for (String category : entry.getValue()) buffer.method_10788(category, 32);
            }
            buffer.method_52974(snapshot.anchorPos);
        }

        /**
         * Reads in write's order. Counts are capped at 128 for modifiers, fuels, cores and
         * selections, at 32 for shapes and target groups, at 16 for categories per group and at 3
         * for colors, and string lengths are limited. An empty shape list becomes ["sphere"], and
         * no colors become the same single color as empty().
         */
        public static AnchorDesignSnapshot read(class_2540 buffer) {
            int minRadius = buffer.method_10816();
            int maxRadius = buffer.method_10816();
            long baseFuelRate = buffer.method_10792();
            long fuelPerRadius = buffer.method_10792();
            double baseIntegrity = buffer.readDouble();
            double referenceRadius = buffer.readDouble();
            double integritySizeExponent = buffer.readDouble();
            int layers = buffer.method_10816();
            Map<String, ModifierOption> options = new LinkedHashMap<>();
            int optionCount = Math.min(128, buffer.method_10816());
            for (int i = 0; i < optionCount; i++) options.put(buffer.method_19772(), new ModifierOption(buffer.method_10816(), buffer.method_10792()));
            Map<String, Long> fuels = new LinkedHashMap<>();
            int fuelCount = Math.min(128, buffer.method_10816());
            for (int i = 0; i < fuelCount; i++) fuels.put(buffer.method_19772(), buffer.method_10792());
            Map<String, CoreOption> cores = new LinkedHashMap<>();
            int coreCount = Math.min(128, buffer.method_10816());
            for (int i = 0; i < coreCount; i++) cores.put(buffer.method_19772(), new CoreOption(buffer.readDouble(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()));
            List<String> shapes = new ArrayList<>();
            int shapeCount = Math.min(32, buffer.method_10816());
            for (int i = 0; i < shapeCount; i++) shapes.add(buffer.method_10800(64));
            if (shapes.isEmpty()) shapes.add("sphere");
            List<String> lockedShapes = new ArrayList<>();
            int lockedCount = Math.min(32, buffer.method_10816());
            for (int i = 0; i < lockedCount; i++) lockedShapes.add(buffer.method_10800(64));
            int tierLevel = buffer.method_10816();
            int coreSlots = buffer.method_10816();
            int radius = buffer.method_10816();
            int[] extents = new int[6];
            for (int i = 0; i < extents.length; i++) extents[i] = buffer.method_10816();
            String shape = buffer.method_10800(64);
            int[] colors = new int[Math.min(3, buffer.method_10816())];
            for (int i = 0; i < colors.length; i++) colors[i] = buffer.readInt();
            boolean particles = buffer.readBoolean();
            boolean gridLines = buffer.readBoolean();
            float opacity = buffer.readFloat();
            float minOpacity = buffer.readFloat();
            float maxOpacity = buffer.readFloat();
            Map<String, Integer> selected = new LinkedHashMap<>();
            int selectedCount = Math.min(128, buffer.method_10816());
            for (int i = 0; i < selectedCount; i++) selected.put(buffer.method_19772(), buffer.method_10816());
            Map<String, List<String>> selectedTargets = new LinkedHashMap<>();
            int targetGroups = Math.min(32, buffer.method_10816());
            for (int i = 0; i < targetGroups; i++) {
                String id = buffer.method_10800(64);
                int count = Math.min(16, buffer.method_10816());
                List<String> categories = new ArrayList<>(count);
                for (int c = 0; c < count; c++) categories.add(buffer.method_10800(32));
                selectedTargets.put(id, categories);
            }
            long anchorPos = buffer.readLong();
            return new AnchorDesignSnapshot(minRadius, maxRadius, baseFuelRate, fuelPerRadius, baseIntegrity,
                    referenceRadius, integritySizeExponent, layers, options, fuels, cores, tierLevel,
                    coreSlots, shapes, lockedShapes, radius, extents, shape, colors.length == 0 ? new int[]{0x68E0FF} : colors, particles, gridLines, opacity,
                    minOpacity, maxOpacity, selected, selectedTargets, anchorPos);
        }

        /**
         * Both tests match by the item's registry id string, and an empty stack never matches.
         */
        public boolean isFuel(class_1799 stack) { return !stack.method_7960() && this.fuels.containsKey(itemId(stack)); }
        public boolean isCore(class_1799 stack) { return !stack.method_7960() && this.cores.containsKey(itemId(stack)); }
        private static String itemId(class_1799 stack) {
            class_2960 key = class_7923.field_41178.method_10221(stack.method_7909());
            return key == null ? "" : key.toString();
        }

        /**
         * The rate is base + perRadius · radius + the sum of fuelPerLevel · level. Levels are
         * clamped to each option's maximum, unknown ids and null levels are skipped, negatives
         * count as 0, and the total is scaled by the core multiplier and rounded. Example: base
         * 10, 2 per radius and radius 8 give 26; a modifier at level 3 with maximum 2 and 5 per
         * level adds 10, making 36; a multiplier of 1.5 gives 54.
         */
        public long fuelRateFor(int radius, Map<String, Integer> design, double coreMultiplier) {
            long rate = Math.max(0, this.baseFuelRate) + Math.max(0, this.fuelPerRadius) * Math.max(0, radius);
            for (Map.Entry<String, Integer> entry : design.entrySet()) {
                ModifierOption option = this.options.get(entry.getKey());
                if (option == null || entry.getValue() == null) continue;
                int level = Math.max(0, Math.min(option.maxLevel(), entry.getValue()));
                rate += Math.max(0, option.fuelPerLevel()) * level;
            }
            return Math.round(rate * Math.max(0.0D, coreMultiplier));
        }
    }
}

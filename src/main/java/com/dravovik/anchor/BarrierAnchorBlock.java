/*
 * Makes the anchor block: each placed block gets a BarrierAnchorBlockEntity that ticks only on the
 * server, and player use, placement, neighbor updates, block addition and removal are each
 * forwarded to that entity. On use, the server opens the entity's menu and then sends the player
 * an ally list snapshot. Downtime moves between world and item through LOCKOUT_KEY. Drops built
 * while downtime remains store the end tick in their custom data, and placing such an item hands
 * it back to restoreDowntime. Replacing the block with a different block calls onAnchorBroken on
 * the entity.
 */
package com.dravovik.anchor;

import com.mojang.serialization.MapCodec;
import com.dravovik.network.AllyListPayload;
import com.dravovik.platform.Net;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.List;

import net.minecraft.class_1264;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_8567;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * The barrier anchor block. Using it opens the anchor's barrier menu; a broken
 * anchor carries its remaining downtime in the dropped item.
 */
public final class BarrierAnchorBlock extends class_2237 {
    /**
     * Codec built from the properties constructor; method_53969 returns it so the block type can
     * be serialized.
     */
    public static final MapCodec<BarrierAnchorBlock> CODEC = method_54094(BarrierAnchorBlock::new);
    /** Visual state shown by the block model. */
    public static final class_2754<AnchorVisualState> VISUAL_STATE =
            class_2754.method_11850("state", AnchorVisualState.class);
    /** A base slab with a raised column on top. */
    private static final class_265 SHAPE = class_259.method_1084(
            class_2248.method_9541(0, 0, 0, 16, 14, 16),
            class_2248.method_9541(3, 14, 3, 13, 28, 13));
    /** Downtime end tick persisted into a broken anchor's item. */
    public static final String LOCKOUT_KEY = "BarrierAnchorLockout";

    public BarrierAnchorBlock(class_4970.class_2251 properties) {
        super(properties);
        // The default state starts with VISUAL_STATE at EMPTY.
        method_9590(field_10647.method_11664().method_11657(VISUAL_STATE, AnchorVisualState.EMPTY));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new BarrierAnchorBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state,
                                                                        class_2591<T> type) {
        // The client gets no ticker, so serverTick runs only in server levels; the helper returns
        // a ticker only when the given type is the registered anchor entity type.
        if (level.field_9236) return null;
        return method_31618(type, AnchorRegistry.BARRIER_ANCHOR_BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, anchor) -> BarrierAnchorBlockEntity.serverTick(tickLevel, pos, tickState, anchor));
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_3965 hit) {
        // The client reports success without acting; the server does the work and returns the
        // consume result.
        if (level.field_9236) return class_1269.field_5812;
        // If the player or the entity is not of the expected type, nothing opens, but the use
        // still counts as handled.
        if (player instanceof class_3222 serverPlayer
                && level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor) {
            MenuRegistry.openExtendedMenu(serverPlayer, anchor);
            // Sent right after the menu opens, with a snapshot built for this player.
            Net.toPlayer(serverPlayer, AllyListPayload.snapshot(serverPlayer));
        }
        return class_1269.field_21466;
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                            @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        if (!level.field_9236 && level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor) {
            // placer may be null; setOwner receives it as is.
            anchor.setOwner(placer);
            // A plain item reads 0 here and leaves the new anchor's downtime untouched.
            long lockout = lockoutOf(stack);
            if (lockout > 0) anchor.restoreDowntime(lockout);
        }
    }

    /**
     * Reads the lockout tick from the stack's custom data; no data, or data without the key, gives
     * 0.
     */
    private static long lockoutOf(class_1799 stack) {
        class_9279 data = stack.method_57824(class_9334.field_49628);
        return data == null ? 0L : data.method_57461().method_10537(LOCKOUT_KEY);
    }

    @Override
    public List<class_1799> method_9560(class_2680 state, class_8567.class_8568 params) {
        // Only drops that match this block's item get the tag; other drops from the loot table
        // pass through unchanged.
        List<class_1799> drops = super.method_9560(state, params);
        if (params.method_51876(class_181.field_1228)
                instanceof BarrierAnchorBlockEntity anchor) {
            long lockout = anchor.downtimeUntilTick();
            // A lockout is written only when an end tick is set and downtimeRemaining also reports
            // time left.
            if (lockout > 0 && anchor.downtimeRemaining() > 0) {
                for (class_1799 drop : drops) {
                    if (drop.method_31574(method_8389())) {
                        // Each matching drop gets a fresh compound holding only the lockout tick,
                        // which replaces any custom data it had.
                        class_2487 tag = new class_2487();
                        tag.method_10544(LOCKOUT_KEY, lockout); // downtime state survives pickup
                        drop.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
                    }
                }
            }
        }
        return drops;
    }

    @Override
    protected void method_9612(class_2680 state, class_1937 level, class_2338 pos, class_2248 neighborBlock,
                               class_2338 neighborPos, boolean movedByPiston) {
        super.method_9612(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Redstone changes reach the entity only in a server level.
        if (level instanceof class_3218 serverLevel
                && level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor) {
            anchor.onRedstoneChanged(serverLevel);
        }
    }

    @Override
    protected void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState,
                               boolean movedByPiston) {
        // Also runs when the block is first added, so the anchor sees the signal present at
        // placement without waiting for a neighbor to change.
        super.method_9615(state, level, pos, oldState, movedByPiston);
        if (level instanceof class_3218 serverLevel
                && level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor) {
            anchor.onRedstoneChanged(serverLevel);
        }
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState,
                               boolean movedByPiston) {
        // any removal of the block kills the anchor
        if (!state.method_27852(newState.method_26204())) {
            if (!level.field_9236 && level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor) {
                // Only the server's entity is told that the anchor broke; the client skips it.
                anchor.onAnchorBroken();
            }
            // Runs before the superclass call, while the entity can still be found at pos.
            class_1264.method_54291(state, newState, level, pos);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        // Selects model rendering, so the block model is drawn.
        return class_2464.field_11456;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
                                    class_3726 context) {
        // The same shape is returned for every state and context.
        return SHAPE;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // VISUAL_STATE must be registered here before the constructor can set its default.
        builder.method_11667(VISUAL_STATE);
    }
}

package com.dravovik.anchor;

import com.google.gson.Gson;
import com.dravovik.DravoVik;
import com.dravovik.api.BarrierEvents;
import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.BarrierZone;
import com.dravovik.events.BarrierPulseHandler;
import com.dravovik.events.CustomBarrierService;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1262;
import net.minecraft.class_1264;
import net.minecraft.class_1278;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2624;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3913;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity behind a barrier anchor. It holds the core and fuel slots, the fuel
 * buffer, the activation countdown and the anchored barrier it spawns, and pays the
 * barrier's upkeep and self-repair from that buffer.
 */
public final class BarrierAnchorBlockEntity extends class_2624 implements class_1278, GeoBlockEntity, ExtendedMenuProvider {

    public static final int MAX_COLORS = 3;
    public static final int STATE_EMPTY = 0, STATE_CHARGED = 1, STATE_BUILDING = 2, STATE_ACTIVE = 3;

    /**
     * Menu data slots. Wide numbers are split into 16-bit low/high halves.
     */
    public static final int DATA_STATE = 0;
    public static final int DATA_FUEL_LO = 1, DATA_FUEL_HI = 2;             // fuel buffer
    public static final int DATA_CAPACITY_LO = 3, DATA_CAPACITY_HI = 4;     // buffer capacity
    public static final int DATA_BUILD_REMAINING_LO = 5, DATA_BUILD_REMAINING_HI = 6; // activation countdown left
    public static final int DATA_BUILD_TOTAL_LO = 7, DATA_BUILD_TOTAL_HI = 8;         // activation countdown total
    public static final int DATA_COVERAGE_LO = 9, DATA_COVERAGE_HI = 10;    // “X blocks affected”
    public static final int DATA_FUEL_RATE_LO = 11, DATA_FUEL_RATE_HI = 12; // live fuel cost (milli/s)
    public static final int DATA_HEALTH_LO = 13, DATA_HEALTH_HI = 14;       // barrier integrity right now
    public static final int DATA_MAX_HEALTH_LO = 15, DATA_MAX_HEALTH_HI = 16; // integrity ceiling
    public static final int DATA_LAYERS_REMAINING = 17, DATA_LAYERS_TOTAL = 18; // layer stack
    public static final int DATA_BARRIER_ID_LO = 19, DATA_BARRIER_ID_HI = 20;   // live barrier id
    public static final int DATA_RADIUS = 21;            // sphere radius, or the cube's equivalent radius
    public static final int DATA_STATUS = 22;            // specific not-ready reason (STATUS_*)
    public static final int DATA_FLAGS = 23;             // bit0 configure, bit1 admin, bit2 owner, bit3 infinite, bit4 redstone
    public static final int DATA_DOWNTIME_LO = 24, DATA_DOWNTIME_HI = 25; // collapse-rebuild countdown left
    public static final int DATA_ACCESS = 26; // who MAY configure: 0 owner / 1 allies / 2 everyone
    public static final int DATA_COUNT = 27;
    public static final int STATUS_READY = 0, STATUS_NO_FUEL = 1, STATUS_WAITING_FOR_FUEL = 2,
            STATUS_INVALID_DESIGN = 3, STATUS_NOT_OWNER = 5, STATUS_DISABLED = 6,
            STATUS_CREATION_FAILED = 7, STATUS_DOWNTIME = 8, STATUS_TOO_CLOSE = 9,
            STATUS_IN_NO_BARRIER_ZONE = 10, STATUS_BARRIER_IN_THE_WAY = 11;

    // Automation maps a side to slot lists, not a menu slot flag. Keep one WorldlyContainer
    // seam that allows only fuel so hoppers cannot swap or remove active core items.
    private static final int[] AUTOMATION_SLOTS = {1};
    private static final int[] DEFAULT_COLORS = {0x68E0FF, 0xB060FF};
    private static final Gson GSON = new Gson();
    private static final RawAnimation ACTIVE_ANIMATION = RawAnimation.begin().thenLoop("active");
    private static final RawAnimation CHARGED_ANIMATION = RawAnimation.begin().thenPlayAndHold("charged");
    private static final RawAnimation EMPTY_ANIMATION = RawAnimation.begin().thenPlayAndHold("empty");

    private class_2371<class_1799> items = class_2371.method_10213(SLOT_COUNT, class_1799.field_8037);

    /** Owner. */
    private UUID owner;
    private String ownerName = "";

    /** Stable key the built barriers point back to (see Barrier.anchored/anchorUuid). */
    private UUID anchorUuid = UUID.randomUUID();

    /** Current lifecycle (STATE_*). */
    private int machineState = STATE_EMPTY;
    /** Id of the live built barrier. */
    private int barrierId = -1;

    // -- Selected design -------------------------------------------------------------
    private int radius;
    /** Authored cube layout; index order -Z +Z -X +X -Y +Y. */
    private int[] extents = new int[]{8, 8, 8, 8, 8, 8};

    private long fuelStoredMilli;
    private long fuelDrainRemainder;
    /** Build finishes when this hits zero. */
    private long buildRemaining;
    /** The activation countdown's ORIGINAL length - the progress bar's denominator. */
    private long buildTotal;
    /** "X blocks affected", frozen at activation so the label can't shift mid-build. */
    private long coveredBlocks;
    /** Fuel rate (milli/s) frozen at activation; paid while building and while active. */
    private long snapshotFuelRate;
    private boolean snapshotConsumeDuringActivation = true;
    /** Last status (STATUS_*). */
    private int statusCode = STATUS_NO_FUEL;

    /** Player-selected modifiers (modifier id → tier). */
    private Map<String, Integer> selectedModifiers = new LinkedHashMap<>();
    /** Private whitelist: the only players (besides the owner) allowed through the live barrier.
     *  Copied into the barrier on activation and on edit. */
    private final Map<UUID, String> whitelist = new LinkedHashMap<>();

    /** Per-modifier target categories (modifier id → category ids). */
    private Map<String, List<String>> modifierTargets = new LinkedHashMap<>();

    /** Authored cosmetics + shape snapshot applied when building spawns. */
    private String shape = "sphere";
    private int[] colors = DEFAULT_COLORS.clone();
    private boolean particles = true;
    private boolean gridLines = true;

    /** Collapse-cooldown end (level game-time); 0 = none. */
    private long downtimeUntilTick;
    /** Resolved modifiers (modifier id → tier) frozen at activation. */
    private Map<String, Integer> modifierSnapshot = new LinkedHashMap<>();

    /** Frozen spawn spec, snapshotted at activation so the build survives reloads. */
    private BarriersConfig.BarrierType pendingType;

    /** Runtime chunk-ticket flag; never persisted, rebuilt in onFirstTick() after load. */
    private boolean ticketHeld;
    /** Set when the anchor is about to be broken: suppresses visual state writes. */
    private boolean beingDestroyed;
    /** True until the live barrier has been primed after load or creation. */
    private boolean needsPrime = true;
    /** Last observed redstone input: powered = start the field, unpowered = stop it. */
    private boolean redstonePowered;
    /** Ticks spent powered but idle; activation is retried every 60 ticks. */
    private int redstoneRetry;

    /** Rebuild tries since a sane live barrier was last seen; a persistent loss stops retrying. */
    private int rebuildAttempts;
    private static final int REBUILD_LIMIT = 3;

    /** Who may configure, beyond ops (DATA_ACCESS). */
    public static final int ACCESS_OWNER = 0, ACCESS_ALLIES = 1, ACCESS_PUBLIC = 2, ACCESS_MODES = 3;
    private int accessMode = ACCESS_OWNER;

    /** Admin-anchor toggle: spawns with a max integrity of 0, i.e. infinite health. */
    private boolean infiniteHealth = false;
    /** Player-set glass opacity; 0 = use the config's glass alpha. */
    private float opacity = 0.0F;

    public float designOpacity() { return opacity; }

    /** Player control by Redstone */
    private boolean redstoneControl = true;

    public boolean redstoneControlEnabled() { return redstoneControl && AnchorBarriersConfig.get().redstoneControl; }

    /** Toggle the redstone on/off */
    public boolean toggleRedstoneControl(class_1657 player) {
        if (!canConfigure(player)) return false;
        redstoneControl = !redstoneControl;
        if (field_11863 instanceof class_3218 sl) redstonePowered = sl.method_49803(field_11867);
        method_5431();
        return true;
    }

    public boolean infiniteHealth() { return infiniteHealth; }

    /** Toggle infinite health; admin-anchor only, never while building or active. */
    public boolean toggleInfiniteHealth(class_1657 player) {
        if (!isAdminAnchor() || !canConfigure(player)) return false;
        if (machineState == STATE_BUILDING || machineState == STATE_ACTIVE) return false;
        infiniteHealth = !infiniteHealth;
        method_5431();
        return true;
    }

    /** True for the admin anchor block, which needs no fuel and uses the admin limits. */
    public boolean isAdminAnchor() {
        // Admin status comes from the block itself, so replacing the block changes the limits
        // used.
        return method_11010().method_27852((class_2248) AnchorRegistry.ADMIN_BARRIER_ANCHOR.get());
    }

    /** Has fuel; the admin anchor always does. */
    private boolean hasPower() { return isAdminAnchor() || fuelStoredMilli > 0L; }

    /**
     * Apply the design opacity slider over a built barrier type, for every anchor, clamped
     * to the configurable baseline (minGlassAlpha..maxGlassAlpha). Only a player-set
     * opacity > 0 applies; otherwise the config glassAlpha stands.
     */
    private void applyOpacity(BarriersConfig.BarrierType type) {
        if (opacity <= 0f) return;
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        type.glassAlpha = Math.max(base.minGlassAlpha, Math.min(base.maxGlassAlpha, opacity));
    }

    /**
     * Set the design opacity while the anchor is neither building nor active, clamped to
     * the configurable min/max glass alpha baseline.
     */
    public boolean setOpacity(class_1657 player, float requested) {
        if (!canConfigure(player)) return false;
        if (machineState == STATE_BUILDING || machineState == STATE_ACTIVE)
            return false;
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        this.opacity = Math.max(base.minGlassAlpha, Math.min(base.maxGlassAlpha, requested));
        method_5431();
        return true;
    }

    /**
     * Clamp a requested radius to the active limits — one seam so activation and the
     * GUI can't drift. Survival: the tier's config maximum. Admin: the admin barrier
     * config limits.
     */
    public double clampRadius(AnchorBarriersConfig config, double requested) {
        if (!isAdminAnchor()) {
            double reach = Math.min(config.clampRadius(requested), tierConfig(config).maxRadius);
            // The floor is the global minimum but never above the tier's own maximum, so a tier
            // capped below minRadius still gets its cap. For example, minRadius 4 with a tier max
            // of 3 gives 3.
            return Math.max(Math.min(config.minRadius, tierConfig(config).maxRadius), reach);
        }
        CustomBarriersConfig.AdminBarrier admin = CustomBarriersConfig.get().admin;
        // Non-finite or non-positive requests take the admin default; tickServer passes 0.0 for
        // admin anchors on purpose. The floor of max(2.0, minRadius) wins even over a smaller
        // admin maxRadius.
        double r = Double.isFinite(requested) && requested > 0 ? requested : admin.defaultRadius;
        return Math.max(Math.max(2.0, admin.minRadius), Math.min(admin.maxRadius, r));
    }

    /** Clamp a cube design to the active limits; each extent is its own geometry. */
    private int[] clampExtents(AnchorBarriersConfig config, int[] requested) {
        int[] clean = requested != null && requested.length == 6
                ? requested.clone() : extents.clone();
        // The admin cube reach comes from the admin max radius, and the survival reach from the
        // tier's max.
        int reach = isAdminAnchor()
                ? CustomBarrierService.cubeReach(CustomBarriersConfig.get().admin.maxRadius)
                : CustomBarrierService.halfReach(tierConfig(config).maxRadius);
        for (int i = 0; i < 6; i++) clean[i] = Math.max(0, Math.min(reach, clean[i]));
        return clean;
    }

    /** The footprint this design would actually place; one truth for zones and conflicts. */
    public BarrierManager.Footprint plannedFootprint(AnchorBarriersConfig config) {
        if (!isCube()) {
            return BarrierManager.Footprint.sphere(
                    class_243.method_24953(field_11867), clampRadius(config, radius));
        }
        int[] ex = clampExtents(config, extents);
        // The max corners add 1 because a block at x covers x to x+1. An anchor at (0,64,0) with
        // all extents 8 spans (-8,56,-8) to (9,73,9), 17 blocks per axis. Indices 2/3 are -X/+X,
        // 4/5 are -Y/+Y and 0/1 are -Z/+Z.
        return BarrierManager.Footprint.box(new class_238(
                field_11867.method_10263() - ex[2], field_11867.method_10264() - ex[4], field_11867.method_10260() - ex[0],
                field_11867.method_10263() + 1 + ex[3], field_11867.method_10264() + 1 + ex[5], field_11867.method_10260() + 1 + ex[1]));
    }

    /** The largest max radius across all tiers, used as the conflict search reach. */
    private static double largestTierReach(AnchorBarriersConfig config) {
        double max = 0.0;
        for (AnchorTier tier : AnchorTier.values()) {
            // The conflict search uses the widest tier so that larger neighbours are found too.
            max = Math.max(max, config.tier(tier.level()).maxRadius);
        }
        return max;
    }

    /**
     * The radius ceiling shown + enforced right now: the survival tier's own max, or the
     * admin anchor's configurable max.
     */
    public int maxRadius(AnchorBarriersConfig config) {
        double m = isAdminAnchor() ? CustomBarriersConfig.get().admin.maxRadius
                : tierConfig(config).maxRadius;
        return (int) Math.round(m);
    }

    @Override
    public void saveExtraData(class_2540 buf) {
        BarrierAnchorMenu.AnchorDesignSnapshot.write(buf,
                BarrierAnchorMenu.AnchorDesignSnapshot.of(this));
    }

    /** Access-mode query for the menu snapshot. */
    public int accessMode() { return accessMode; }

    /** Owner test over the raw owner field: the owner (anyone while unowned) or a level-2 op.
     *  Admin anchors: ops only. */
    private boolean isOwner(@Nullable class_1657 player) {
        if (player == null) return false;
        if (isAdminAnchor()) return player.method_5687(2);
        // This ignores the access mode: it answers "is this the owner", unlike canConfigure.
        return owner == null || owner.equals(player.method_5667()) || player.method_5687(2);
    }

    /** Cycle Owner → Allies → Public → Owner.
     *  Returns true when the mode changed. */
    public boolean cycleAccessMode(class_1657 player) {
        if (!canConfigure(player)) return false;
        // An unowned anchor is claimed here so Allies mode has an owner to test alliance against.
        if (owner == null) { owner = player.method_5667(); ownerName = player.method_5477().getString(); }
        // The mode wraps from Public (2) back to Owner (0).
        accessMode = (accessMode + 1) % ACCESS_MODES;
        statusCode = readinessStatus(player);
        method_5431();
        return true;
    }

    public static String accessLabel(int mode) {
        return switch (mode) {
            case ACCESS_ALLIES -> "Allies";
            case ACCESS_PUBLIC -> "Public";
            default -> "Owner only";
        };
    }

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    @Nullable
    private String dimensionKey;
    private static final int RECONCILE_INTERVAL = 20;

    public BarrierAnchorBlockEntity(class_2338 pos, class_2680 state) {
        super((class_2591<?>) AnchorRegistry.BARRIER_ANCHOR_BLOCK_ENTITY.get(), pos, state);
    }

    private static void tell(@Nullable class_1657 player, class_2561 message) {
        if (player != null) player.method_7353(message, true);
    }

    /** Redstone edge: rising starts the field, falling stops it. */
    public void onRedstoneChanged(class_3218 serverLevel) {
        if (!redstoneControlEnabled()) return;
        // Only a change in power acts. Repeated updates with the same input are ignored.
        boolean powered = serverLevel.method_49803(field_11867);
        if (powered == redstonePowered) return;
        redstonePowered = powered;
        method_5431();
        if (powered) {
            if (!isRunning()) beginActivation(null);
        } else if (isRunning()) {
            stop(null);
        }
    }

    public boolean isRunning() {
        return machineState == STATE_BUILDING || machineState == STATE_ACTIVE;
    }

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, BarrierAnchorBlockEntity anchor) {
        if (level instanceof class_3218 serverLevel) anchor.tickServer(serverLevel);
    }

    private void tickServer(class_3218 serverLevel) {
        // loaded is never saved, so the first-tick work runs once per instance after creation or
        // load.
        if (!loaded) onFirstTick();
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        int oldMachineState = machineState;
        int oldBarrierId = barrierId;
        int oldStatusCode = statusCode;
        long oldFuel = fuelStoredMilli;
        long oldRemainder = fuelDrainRemainder;
        long oldBuildRemaining = buildRemaining;
        if (radius <= 0) {
            // A radius of 0 means no design has been chosen yet. Admin anchors pass 0.0 so
            // clampRadius picks the admin default.
            radius = (int) Math.round(clampRadius(config, isAdminAnchor() ? 0.0 : config.defaultRadius));
        }
        absorbOneFuel(config);
        if (machineState == STATE_BUILDING) {
            holdTicket(serverLevel);
            // A null spawn spec can follow a load whose saved PendingType failed to parse. The
            // build cannot finish, so it is cancelled.
            if (pendingType == null) {
                cancelBuild(serverLevel);
                statusCode = STATUS_CREATION_FAILED;
            } else if (!config.enabled) {
                cancelBuild(serverLevel);
                statusCode = STATUS_DISABLED;
            } else if (snapshotConsumeDuringActivation && !consumeFuel(config, snapshotFuelRate)) {
                statusCode = STATUS_WAITING_FOR_FUEL;
            } else {
                statusCode = STATUS_READY;
                // The countdown reaches zero and completes on the same tick. If completion finds
                // no fuel, buildRemaining stays 0 and completion is retried every tick.
                if (buildRemaining > 0L) buildRemaining -= 1L;
                if (buildRemaining <= 0L) completeActivation(serverLevel);
            }
        } else if (machineState == STATE_ACTIVE) {
            holdTicket(serverLevel);
            if (!config.enabled) {
                disableActiveAnchor(serverLevel);
            } else if (BarrierManager.server() == null) {
                statusCode = STATUS_READY;
            } else {
                Barrier barrier = reconcileActiveBarrier(serverLevel, needsPrime);
                if (barrier != null) needsPrime = false;
                // Self-repair costs more fuel; skip it when the buffer can't cover the higher rate.
                boolean repairing = barrier != null && shouldSelfRepair(config, barrier);
                // The repair multiplier is never below 1. For example, 200 milli/s with a
                // multiplier of 1.5 becomes 300 while repairing.
                long fuelRate = repairing ? Math.round(snapshotFuelRate * Math.max(1.0, config.repairFuelMultiplier))
                        : snapshotFuelRate;
                if (repairing && !canAfford(fuelRate)) {
                    repairing = false;
                    fuelRate = snapshotFuelRate;
                }
                // Repair is skipped, not the field, when the higher rate is unaffordable. Upkeep
                // then falls back to the snapshot rate.
                if (barrier != null && repairing) selfRepair(config, barrier);
                // Fuel is charged only when a live barrier was found. Ticks where reconcile
                // returns null (a fading barrier, or state just cleared) cost nothing.
                if (barrier != null && !consumeFuel(config, fuelRate)) {
                    // The id is cleared and the state dropped before the barrier is removed. If
                    // removal reports back through onBarrierRemoved, that call finds a different
                    // id and returns at once, so running out of fuel starts no collapse cooldown.
                    int oldId = barrierId;
                    barrierId = -1;
                    machineState = STATE_EMPTY;
                    if (!BarrierPulseHandler.dispelGracefully(serverLevel.method_8503(), barrier)) {
                        BarrierPulseHandler.removeImmediately(serverLevel.method_8503(), barrier,
                                BarrierEvents.RemoveCause.REMOVED, false);
                    }
                    DravoVik.LOGGER.info("[DravoVik] Anchor at {} in {} ran out of fuel; barrier #{} shut down.",
                            field_11867.method_23854(), serverLevel.method_27983().method_29177(), oldId);
                    clearSnapshots();
                    releaseTicket(serverLevel);
                    statusCode = STATUS_NO_FUEL;
                    if (oldId > 0) method_5431();
                }
            }
        } else {
            // Idle anchors recompute their state and status every tick from the buffer. An idle
            // anchor also never keeps a chunk ticket.
            machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
            statusCode = readinessStatus(null);
            releaseTicket(serverLevel);
            // While powered but idle, activation is retried every 60 ticks (three seconds). The
            // counter only advances when redstone control is on.
            if (redstonePowered && redstoneControlEnabled() && ++redstoneRetry >= 60) {
                redstoneRetry = 0;
                beginActivation(null);
            }
        }
        syncVisualState(serverLevel);
        // Only these fields trigger a save from the tick. Changes elsewhere call method_5431
        // themselves.
        if (oldMachineState != machineState || oldBarrierId != barrierId || oldStatusCode != statusCode
                || oldFuel != fuelStoredMilli || oldRemainder != fuelDrainRemainder
                || oldBuildRemaining != buildRemaining) {
            method_5431();
        }
    }

    /** Start building the designed barrier; player may be null for redstone starts. */
    public boolean beginActivation(@Nullable class_1657 player) {
        if (field_11863 instanceof class_3218 serverLevel && machineState != STATE_BUILDING && machineState != STATE_ACTIVE) {
            if (player != null && !canConfigure(player)) {
                statusCode = STATUS_NOT_OWNER;
                return false;
            }
            AnchorBarriersConfig config = AnchorBarriersConfig.get();
            if (!config.enabled) {
                statusCode = STATUS_DISABLED;
                return false;
            }
            // An unowned anchor is claimed by the first player who starts it. Redstone starts
            // leave it unowned.
            if (owner == null && player != null) {
                owner = player.method_5667();
                ownerName = player.method_5477().getString();
            }
            long downtime = downtimeRemaining();
            if (downtime > 0L) {
                statusCode = STATUS_DOWNTIME;
                tell(player, class_2561.method_43470(String.format("This anchor is still rebuilding (%s).",
                        formatDuration(downtime))));
                return false;
            }
            // Redstone starts have no player, so they bypass the rules only on the admin anchor. A
            // player bypasses them only when the config allows it and they are a level-2 op or
            // have the abilities flag checked here.
            boolean admin = isAdminAnchor() || config.adminsBypassAnchorRules && player != null
                    && (player.method_5687(2) || player.method_31549().field_7477);
            class_243 here = class_243.method_24953(field_11867);
            // This check runs for every non-bypassing start, including redstone. It reports to the
            // player but does not change statusCode.
            if (!admin && BarrierManager.insideAnchorBarrier(serverLevel, here)) {
                tell(player, class_2561.method_43470("This anchor is inside another barrier's field."));
                return false;
            }
            if (!admin && !isAdminAnchor()) {
                BarrierZone zone = BarrierManager.zoneBlocking(serverLevel, here, clampRadius(config, radius));
                if (zone != null) {
                    statusCode = STATUS_IN_NO_BARRIER_ZONE;
                    tell(player, class_2561.method_43470("Barriers are not allowed here (zone '" + zone.name + "').")
                            .method_27692(class_124.field_1061));
                    return false;
                }
            }
            if (!admin) {
                List<Barrier> inTheWay = BarrierManager.nonAnchorBarriersOverlapping(serverLevel, here,
                        clampRadius(config, radius));
                if (!inTheWay.isEmpty()) {
                    statusCode = STATUS_BARRIER_IN_THE_WAY;
                    tell(player, class_2561.method_43470("A barrier already covers this area")
                            .method_27692(class_124.field_1061));
                    return false;
                }
            }
            // An item waiting in the fuel slot is absorbed before the power check, so a freshly
            // inserted item counts toward the start.
            absorbOneFuel(config);
            AnchorModifierResolver.Resolution resolution = AnchorModifierResolver.resolve(selectedModifiers,
                    isAdminAnchor(), tier().level());
            if (!resolution.valid()) {
                statusCode = STATUS_INVALID_DESIGN;
                tell(player, class_2561.method_43470(resolution.error()));
                return false;
            }
            if (!hasPower()) {
                statusCode = STATUS_NO_FUEL;
                return false;
            }
            if (!admin) {
                BarrierManager.AnchorConflict crowding = BarrierManager.runningAnchorConflict(serverLevel, field_11867,
                        plannedFootprint(config), largestTierReach(config), field_11867);
                if (crowding != null) {
                    // The gap is the straight-line distance between the two anchor positions. The
                    // 1e-06 keeps float noise from rounding up: a requirement of 12.0000004 shows
                    // as 12, not 13.
                    int gap = (int) Math.round(Math.sqrt(crowding.anchor().method_10262(field_11867)));
                    tell(player, class_2561.method_43470(String.format(
                            "Too close to an active barrier anchor (%d blocks away, %d required)",
                            gap, (int) Math.ceil(crowding.required() - 1e-06)))
                            .method_27692(class_124.field_1061));
                    statusCode = STATUS_TOO_CLOSE;
                    return false;
                }
            }
            // Freeze the design, cost and spawn spec for the whole build.
            radius = (int) Math.round(clampRadius(config, radius));
            coveredBlocks = config.coverageCount(radius);
            // Admin anchors get a countdown of 0 and complete before this method returns. The cap
            // keeps the countdown within int range for the menu halves.
            buildTotal = isAdminAnchor() ? 0L : Math.min(Integer.MAX_VALUE, config.activationTicks(radius));
            buildRemaining = buildTotal;
            modifierSnapshot = new LinkedHashMap<>(resolution.modifiers());
            // The rate multiplies the radius-and-modifier upkeep, the tier multiplier and every
            // installed core's multiplier, then is capped at Integer.MAX_VALUE.
            snapshotFuelRate = Math.min(Integer.MAX_VALUE,
                    Math.round(config.fuelMilliUnitsPerSecond(radius, modifierSnapshot,
                            config.tierUpkeepMultiplier(tier().level())) * coreFuelMultiplier(config)));
            snapshotConsumeDuringActivation = config.consumeDuringActivation;
            // The shape is clamped to what the tier allows at activation, and the stored design is
            // overwritten with the clamped value.
            shape = config.clampShape(shape, tier().level());
            pendingType = buildBarrierType(config, modifierSnapshot, installedCores(config),
                    config.tierHealthMultiplier(tier().level()), maxRadius(config), shape, colors, particles, gridLines,
                    modifierTargets, isAdminAnchor());
            // A max integrity of 0 is written after buildBarrierType, so modifiers and cores
            // cannot reapply health to an infinite-health admin barrier.
            if (isAdminAnchor() && infiniteHealth) pendingType.maxIntegrity = 0.0;
            applyOpacity(pendingType);
            machineState = STATE_BUILDING;
            statusCode = STATUS_READY;
            holdTicket(serverLevel);
            syncVisualState(serverLevel);
            method_5431();
            // The status and ticket are set before completion, so a completion that fails can
            // cancel cleanly through cancelBuild.
            if (buildRemaining <= 0L) completeActivation(serverLevel);
            return true;
        }
        return false;
    }

    /** Cancel a build or dispel the live barrier; player may be null for redstone stops. */
    public boolean stop(@Nullable class_1657 player) {
        if (field_11863 instanceof class_3218 serverLevel) {
            if (player != null && !canConfigure(player)) return false;
            if (machineState == STATE_BUILDING) {
                cancelBuild(serverLevel);
                return true;
            }
            if (machineState == STATE_ACTIVE) {
                Barrier barrier = BarrierManager.byId(barrierId);
                // The id and state are cleared before the dispel, so a removal callback for this
                // barrier finds no match and starts no cooldown.
                barrierId = -1;
                machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
                if (barrier != null && !BarrierPulseHandler.dispelGracefully(serverLevel.method_8503(), barrier)) {
                    BarrierPulseHandler.removeImmediately(serverLevel.method_8503(), barrier,
                            BarrierEvents.RemoveCause.REMOVED, false);
                }
                clearSnapshots();
                releaseTicket(serverLevel);
                statusCode = readinessStatus(player);
                syncVisualState(serverLevel);
                method_5431();
                return true;
            }
            return false;
        }
        return false;
    }

    /** Store a new design; refused while building or active. */
    public boolean applyDesign(class_1657 player, int requestedRadius, int[] requestedExtents, String requestedShape,
                               int[] requestedColors, boolean requestedParticles, boolean requestedGridLines,
                               Map<String, Integer> requestedModifiers, Map<String, List<String>> requestedTargets) {
        // Design edits are refused while a build or live field holds the frozen snapshot.
        if (machineState == STATE_BUILDING || machineState == STATE_ACTIVE || !canConfigure(player)) return false;
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        AnchorModifierResolver.Resolution resolution = AnchorModifierResolver.resolve(requestedModifiers,
                isAdminAnchor(), tier().level());
        if (!resolution.valid()) {
            statusCode = STATUS_INVALID_DESIGN;
            player.method_7353(class_2561.method_43470(resolution.error()), true);
            method_5431();
            return false;
        }
        shape = config.clampShape(requestedShape, tier().level());
        extents = clampExtents(config, requestedExtents);
        // A cube stores the radius of a sphere of equal volume, so radius-based cost, coverage and
        // timing also apply to cubes.
        radius = (int) Math.round(clampRadius(config,
                isCube() ? (double) cubeEquivalentRadius(extents) : requestedRadius));
        selectedModifiers = new LinkedHashMap<>(resolution.modifiers());
        modifierTargets = AnchorModifierResolver.sanitizeTargets(requestedTargets);
        colors = sanitizeColors(requestedColors);
        particles = requestedParticles;
        gridLines = requestedGridLines;
        // Zeroing the frozen numbers makes the menu fall back to preview values for the new
        // design.
        buildRemaining = 0L;
        buildTotal = 0L;
        coveredBlocks = 0L;
        statusCode = readinessStatus(player);
        method_5431();
        return true;
    }

    /** Up to MAX_COLORS RGB colors; none falls back to the defaults. */
    private static int[] sanitizeColors(@Nullable int[] requested) {
        if (requested == null || requested.length == 0) return DEFAULT_COLORS.clone();
        int[] clean = new int[Math.min(MAX_COLORS, requested.length)];
        // The alpha byte is masked off and anything past MAX_COLORS is dropped. For example,
        // 0xFF68E0FF becomes 0x68E0FF.
        for (int i = 0; i < clean.length; i++) clean[i] = requested[i] & 0xFFFFFF;
        return clean;
    }

    public Map<String, Integer> selectedModifiers() {
        return Collections.unmodifiableMap(selectedModifiers);
    }

    public Map<String, List<String>> modifierTargets() {
        return Collections.unmodifiableMap(modifierTargets);
    }

    public int radius() {
        return radius;
    }

    /** Cube design: one build distance per face (order as in extents). */
    public int[] designExtents() {
        return extents.clone();
    }

    public boolean isCube() {
        return "cube".equals(shape);
    }

    /** Radius of the sphere with the same volume as the cube design. */
    public static int cubeEquivalentRadius(int[] extents) {
        // Each axis spans both extents plus the anchor's own block. With all extents at 8: 17³ =
        // 4913 blocks, × 3 / (4π) ≈ 1172.9, cube root ≈ 10.5, rounded to 11. The result is never
        // below 1. The array must hold six entries.
        double volume = (extents[2] + extents[3] + 1) * (double) (extents[4] + extents[5] + 1) * (extents[0] + extents[1] + 1);
        double sphereCube = volume * 3.0 / (4.0 * Math.PI);
        return (int) Math.max(1, Math.round(Math.cbrt(sphereCube)));
    }

    public String designShape() {
        return shape;
    }

    // ===================================================================
    // Collapse cooldown
    // ===================================================================

    /** Game-time the anchor is offline until after a collapse; 0 = online. Persisted. */
    public long downtimeUntilTick() { return downtimeUntilTick; }

    /** Only ever moves forward: a restore can never shorten a persisted cooldown. */
    public void restoreDowntime(long untilTick) {
        // A restore only extends the cooldown, never shortens it.
        if (untilTick > downtimeUntilTick) { downtimeUntilTick = untilTick; method_5431(); }
    }

    /** Remaining cooldown ticks (0 = ready). */
    public long downtimeRemaining() {
        // Without a level no game time is known, so the cooldown reads as over.
        if (downtimeUntilTick <= 0L || field_11863 == null) return 0L;
        return Math.max(0L, downtimeUntilTick - field_11863.method_8510());
    }

    private static String formatDuration(long ticks) {
        // Ticks are converted to m:ss with partial seconds dropped. For example, 1250 ticks is 62
        // s and shows as "1:02".
        long totalSeconds = Math.max(0L, ticks) / 20L;
        return totalSeconds / 60L + ":" + String.format("%02d", totalSeconds % 60);
    }

    public int[] designColors() {
        return colors.clone();
    }

    public boolean designParticles() {
        return particles;
    }

    public boolean designGridLines() {
        return gridLines;
    }

    /** The block's tier for survival, the highest tier for the admin anchor. */
    public AnchorTier tier() {
        return isAdminAnchor() ? AnchorTier.highest() : AnchorTier.of(method_11010());
    }

    /** Resolved tier config (by the tier's own level, so the numbers always match the block). */
    public AnchorBarriersConfig.Tier tierConfig(AnchorBarriersConfig config) {
        return config.tier(tier().level());
    }

    /** Core slots exposed by the current tier. */
    public int coreSlots() {
        // The exposed core slot count is clamped to 0..CORE_SLOTS.length, whatever the tier config
        // says.
        return Math.max(0, Math.min(CORE_SLOTS.length,
                tierConfig(AnchorBarriersConfig.get()).coreSlots));
    }

    /** Configured cores installed in their available slots. */
    public List<AnchorBarriersConfig.Core> installedCores(AnchorBarriersConfig config) {
        List<AnchorBarriersConfig.Core> cores = new ArrayList<>(CORE_SLOTS.length);
        int exposed = coreSlots();
        for (int index = 0; index < exposed && index < CORE_SLOTS.length; index++) {
            // Items the config does not recognise as cores are skipped, so a non-core item in a
            // slot has no effect.
            AnchorBarriersConfig.Core core = config.coreFor(items.get(CORE_SLOTS[index]));
            if (core != null) cores.add(core);
        }
        return cores;
    }

    private double coreFuelMultiplier(AnchorBarriersConfig config) {
        double multiplier = 1.0;
        for (AnchorBarriersConfig.Core core : installedCores(config)) {
            // Cores with a non-positive multiplier are skipped rather than zeroing the rate. Two
            // cores at 1.5 and 2.0 give 3.0.
            if (core.fuelMultiplier > 0.0) multiplier *= core.fuelMultiplier;
        }
        return multiplier;
    }

    @Nullable
    private AnchorBarriersConfig.Core installedCore(AnchorBarriersConfig config) {
        List<AnchorBarriersConfig.Core> cores = installedCores(config);
        return cores.isEmpty() ? null : cores.get(0);
    }

    // ===================================================================
    // Activation
    // ===================================================================

    private void completeActivation(class_3218 serverLevel) {
        // Completion needs fuel even after the countdown has finished. Admin anchors always pass
        // the hasPower check.
        if (hasPower() && pendingType != null) {
            // Cube designs re-clamp at completion against the CURRENT bounds.
            if (isCube()) extents = clampExtents(AnchorBarriersConfig.get(), extents);
            Barrier b = BarrierManager.createAnchored(serverLevel, field_11867, anchorUuid, owner,
                    ownerName, pendingType, radius, isCube() ? extents : null);
            // A refused creation cancels the build, which clears the spawn spec. The player must
            // start again.
            if (b == null) { cancelBuild(serverLevel); statusCode = STATUS_CREATION_FAILED; return; }
            // The whitelist is copied, so later edits reach the live barrier only through
            // pushWhitelist.
            b.allowed = new ArrayList<>(whitelist.keySet());
            barrierId = b.id;
            machineState = STATE_ACTIVE;
            pendingType = null;
            buildRemaining = 0L;
            statusCode = STATUS_READY;
            // Prime the new barrier before its formation pulse plays.
            BarrierPulseHandler.primeAnchoredBarrier(serverLevel, b);
            needsPrime = false;
            BarrierManager.playFormation(serverLevel, b);
            syncVisualState(serverLevel);
            method_5431();
        } else {
            statusCode = STATUS_WAITING_FOR_FUEL;
        }
    }

    /** Build the spawn spec: shape/shell from config, magnitudes from the modifiers. */
    private static BarriersConfig.BarrierType buildBarrierType(AnchorBarriersConfig config,
                                                               Map<String, Integer> modifiers, List<AnchorBarriersConfig.Core> cores,
                                                               double tierHealthMultiplier, double maxRadius,
                                                               String shape, int[] colors, boolean particles, boolean gridLines, Map<String, List<String>> targets,
                                                               boolean adminAnchor) {
        BarriersConfig.BarrierType t = new BarriersConfig.BarrierType();
        t.shape = config.clampShape(shape);
        t.radius = config.integritySmallRadius;
        t.maxRadius = maxRadius;
        t.radiusPerMagicule = 0.0;
        // Integrity and multipliers are floored at 0.01, so a zero or negative config value cannot
        // zero the barrier's health.
        t.maxIntegrity = config.integrityAtSmallRadius * Math.max(0.01, tierHealthMultiplier);
        t.integritySizeExponent = config.integrityExponent();
        t.layers = config.layers;
        t.layerCarryPercent = config.layerCarryPercent;

        // Anchor barriers pay upkeep in fuel, so the magicule costs stay zero.
        t.magiculeCastCost = 0.0;
        t.magiculeUpkeepPerSecond = 0.0;
        // No cooldown or per-player cap for anchor barriers.
        t.castCooldownSeconds = 0.0;
        t.maxPerPlayer = 0;
        t.astralBind = true;

        t.meleeHittable = config.meleeHittable;
        t.wallDamageFactor = config.wallDamageFactor;
        t.projectileWallDamage = config.projectileWallDamage;
        t.explosionDamageFactor = config.explosionDamageFactor;
        t.wallPushStrength = config.wallPushStrength;
        t.wallImpactSound = config.wallImpactSound;
        t.integrityRegenPerSecond = config.integrityRegenPerSecond;

        t.filter.targets = new ArrayList<>(config.filterTargets);
        t.filter.excludeOwner = true;
        t.filter.excludeOwnerSubordinates = config.excludeOwnerSubordinates;

        // Palette: the design colors, else the config glass colors, else the grid color;
        // the first entry also colors the grid.
        List<String> palette = new ArrayList<>();
        // A 0x68E0FF entry becomes "#68E0FF". With no design colors, the config colors are used,
        // and after them the grid color.
        for (int c : colors) palette.add(String.format("#%06X", c & 0xFFFFFF));
        if (palette.isEmpty()) palette.addAll(config.glassColors);
        if (palette.isEmpty()) palette.add(config.gridColor);
        t.gridColor = palette.get(0);
        t.glassColors = palette;
        t.glassAlpha = config.glassAlpha;
        // Cube designs with grid lines turned off hide the lines.
        t.lineOpacity = !gridLines && "cube".equals(t.shape) ? 0f : config.lineOpacity;
        t.glassColorCycleSeconds = config.glassColorCycleSeconds;
        t.glassShell = true;
        t.glassRipple = true;

        // Turning particles off clears both the particle id and the count.
        if (!particles) { t.particle = ""; t.particleCount = 0; }

        t.integrityDrainPerEP = 0.0;
        t.contactDrainPercentPerSecond = 0.0;

        AnchorModifierResolver.applyModifiers(t, modifiers, targets, adminAnchor);
        // Installed cores apply last, scaling health and adding their flags.
        for (AnchorBarriersConfig.Core core : cores) {
            // Cores multiply in turn, so two cores at 1.5 and 2.0 give ×3.0 integrity. The regen
            // multiplier takes the highest core value instead.
            t.maxIntegrity *= Math.max(0.01, core.integrityMultiplier);
            t.spiritFormFree |= core.freeSpiritForm;
            t.magiculeRegenMultiplier = Math.max(t.magiculeRegenMultiplier,
                    Math.max(0.01, core.magiculeRegenMultiplier));
            t.preventFlight |= core.preventFlight;
            t.grantFlight |= core.grantFlight;
            t.spatialLock |= core.preventWarp;
            t.shrinkTall |= core.shrinkTall;
            t.flameField |= core.flameField;
        }
        return t;
    }

    // ===================================================================
    // Self-repair and fuel consumption
    // ===================================================================

    public static final int SLOT_CORE = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_CORE_2 = 2;
    public static final int SLOT_COUNT = 3;
    public static final int MAX_CORE_SLOTS = 2;

    /** Authored core slots in UI/save order. */
    public static final int[] CORE_SLOTS = {SLOT_CORE, SLOT_CORE_2};

    /** Whether to self-repair this pass: needs the feature, a known cap, room under it, and a quiet moment. */
    private boolean shouldSelfRepair(AnchorBarriersConfig config, Barrier b) {
        if (!config.selfRepair || config.repairPercentPerSecond <= 0.0) return false;
        if (b.maxIntegrity <= 0.0 || b.integrity >= b.maxIntegrity) return false;
        long quietMs = (long) (Math.max(0.0, config.repairAfterUndamagedSeconds) * 1000.0);
        // Repair waits on wall-clock milliseconds, not game time. A lastDamageMillis of 0 or less
        // counts as never damaged.
        return b.lastDamageMillis <= 0L || System.currentTimeMillis() - b.lastDamageMillis >= quietMs;
    }

    /** Restore one tick's slice of the barrier's max integrity. */
    private void selfRepair(AnchorBarriersConfig config, Barrier b) {
        // Example: max integrity 1000 at 2 %/s heals 1 per tick. Repair is capped at max
        // integrity.
        double healPerTick = b.maxIntegrity * (config.repairPercentPerSecond / 100.0) / 20.0;
        if (healPerTick <= 0.0) return;
        b.integrity = Math.min(b.maxIntegrity, b.integrity + healPerTick);
        BarrierManager.markDirty();
    }

    private boolean canAfford(long ratePerSecond) {
        if (isAdminAnchor()) return true;
        if (ratePerSecond <= 0L) return true;
        // This is the same amount drainFuel would take this tick, computed without changing state.
        // A rate of 300 with a remainder of 10 gives (10 + 300) / 20 = 15 milli due.
        long due = (fuelDrainRemainder + ratePerSecond) / 20L;
        return fuelStoredMilli >= due;
    }

    private boolean drainFuel(long ratePerSecond) {
        if (ratePerSecond <= 0L) return true;
        // Rates are milli-units per second, paid per tick with the remainder carried over. At 30
        // milli/s, tick 1 has 30 accumulated, pays 1 and keeps 10; tick 2 has 40, pays 2 and keeps
        // 0. Twenty ticks pay exactly 30.
        long accumulated = fuelDrainRemainder + ratePerSecond;
        long due = accumulated / 20L;
        long nextRemainder = accumulated % 20L;
        if (due <= 0L) {
            fuelDrainRemainder = nextRemainder;
            return true;
        }
        // On a shortfall nothing partial is kept: the buffer and the remainder both drop to zero
        // and the tick counts as unpaid.
        if (fuelStoredMilli < due) {
            fuelStoredMilli = 0L;
            fuelDrainRemainder = 0L;
            return false;
        }
        fuelStoredMilli -= due;
        fuelDrainRemainder = nextRemainder;
        return true;
    }

    private boolean consumeFuel(AnchorBarriersConfig config, long ratePerSecond) {
        // Admin anchors return here, so they never drain or absorb fuel while running.
        if (isAdminAnchor()) return true;
        boolean paid = drainFuel(ratePerSecond);
        // A failed drain has already zeroed the buffer and remainder, so the retry after absorbing
        // one item pays from that item alone.
        if (!paid && absorbOneFuel(config)) paid = drainFuel(ratePerSecond);
        if (!paid) return false;
        // A positive rate that empties the buffer needs a refill to keep running.
        return ratePerSecond <= 0L || fuelStoredMilli > 0L || absorbOneFuel(config);
    }

    /** Take one item from the input slot into the milli-fuel buffer; false = nothing absorbable. */
    private boolean absorbOneFuel(AnchorBarriersConfig config) {
        // The capacity is never below 1000 milli, whatever the config says.
        long capacity = Math.max(1000L, config.fuelCapacityMilliUnits);
        if (fuelStoredMilli >= capacity) return false;
        class_1799 in = items.get(SLOT_FUEL);
        long add = config.fuelValue(in);
        if (add <= 0L) return false;
        // A partly filled buffer only takes an item whose full value fits.
        if (fuelStoredMilli > 0L && add > capacity - fuelStoredMilli) return false;
        // Hand back the item's crafting remainder (e.g. an empty container).
        class_1799 ret = in.method_7909().method_7857()
                ? new class_1799(in.method_7909().method_7858()) : class_1799.field_8037;
        // The remainder only replaces the stack when this was the last item. Otherwise it is
        // dropped above the block, and it is lost if there is no level.
        in.method_7934(1);
        if (in.method_7960()) items.set(SLOT_FUEL, ret);
        else if (!ret.method_7960() && field_11863 != null)
            class_1264.method_5449(field_11863,
                    field_11867.method_10263() + 0.5, field_11867.method_10264() + 1.0, field_11867.method_10260() + 0.5, ret);
        // The stored value is clamped to capacity. An item worth 12000 put into an empty 10000
        // buffer stores 10000 and the rest is lost. A buffer already holding 4000 refuses a 7000
        // item.
        fuelStoredMilli = Math.min(capacity, fuelStoredMilli + add);
        method_5431();
        return true;
    }

    /**
     * Gate order (first failing wins): the kill switch, then the owner identity, then
     * the collapse cooldown, then the design and resource checks.
     */
    private int readinessStatus(@Nullable class_1657 viewer) {
        if (!AnchorBarriersConfig.get().enabled) return STATUS_DISABLED;
        if (viewer != null && !canConfigure(viewer)) return STATUS_NOT_OWNER;
        // Downtime gates activation, never a building or live field.
        if (machineState != STATE_BUILDING && machineState != STATE_ACTIVE
                && downtimeRemaining() > 0L) return STATUS_DOWNTIME;
        // The saved modifier set must still resolve.
        if (!AnchorModifierResolver.resolve(
                selectedModifiers, isAdminAnchor(), tier().level()).valid()) {
            return STATUS_INVALID_DESIGN;
        }
        if (machineState == STATE_BUILDING && !hasPower()) return STATUS_WAITING_FOR_FUEL;
        return hasPower() ? STATUS_READY : STATUS_NO_FUEL;
    }

    /** Owner = the bound player; ops bypass. Unowned anchors are configurable by anyone;
     *  otherwise the access mode decides. */
    public boolean canConfigure(class_1657 player) {
        if (player == null) return false;
        // Ops are checked first, so they may configure admin anchors and anchors owned by others.
        if (player.method_5687(2)) return true;   // ops always may
        // Admin anchors are op-only.
        if (isAdminAnchor()) return false;
        if (owner == null || owner.equals(player.method_5667())) return true; // unowned/owner

        return switch (accessMode) {
            case ACCESS_PUBLIC -> true;
            // Alliance is always judged against the bound owner, never against the player who set
            // the mode.
            case ACCESS_ALLIES -> BarrierManager.isAlly(owner, player.method_5667());
            default -> false;
        };
    }

    /** Binds the placer as owner. */
    public void setOwner(@Nullable class_1309 placer) {
        if (placer == null) return;
        owner = placer.method_5667();
        ownerName = placer.method_5477().getString();
        method_5431();
    }

    @Nullable
    private String dimensionKey() {
        // The dimension key is cached on first use and only once a level exists.
        if (dimensionKey == null && field_11863 != null)
            dimensionKey = field_11863.method_27983().method_29177().toString();
        return dimensionKey;
    }

    /** The players currently allowed through (id → name). Unmodifiable view. */
    public Map<UUID, String> whitelist() {
        return Collections.unmodifiableMap(whitelist);
    }

    /** Let a player through the field (the owner is always allowed and never listed). */
    public void allow(UUID id, String name) {
        // The owner is never stored in the whitelist, and a null name is stored as "".
        if (id == null || id.equals(owner)) return;
        whitelist.put(id, name == null ? "" : name);
        pushWhitelist();
        method_5431();
    }

    /** Take a player off the whitelist; re-sync so a live barrier drops them too. */
    public void disallow(UUID id) {
        if (id == null || whitelist.remove(id) == null) return;
        pushWhitelist();
        method_5431();
    }

    /** Push the whitelist onto the live barrier's allow-list. */
    private void pushWhitelist() {
        // This only updates a live barrier that still matches this anchor. Otherwise the whitelist
        // is applied at the next spawn.
        if (barrierId <= 0) return;
        Barrier b = BarrierManager.byId(barrierId);
        if (b == null || !matches(b)) return;
        b.allowed = new ArrayList<>(whitelist.keySet());
        BarrierManager.markDirty();
    }

    // ===================================================================
    // Built-barrier identity + I/O delegating to BarrierManager / BarrierPulseHandler
    // ===================================================================

    /** True if this barrier is the one this anchor built (stable spawn-time key). */
    public boolean matches(Barrier b) {
        // anchorPos is compared as the packed long of the block position, so a barrier built by an
        // anchor at another position never matches.
        if (b == null || !b.anchored || b.anchorUuid == null || !b.anchorUuid.equals(anchorUuid)
                || b.anchorPos != field_11867.method_10063()) return false;
        // Without a known dimension the identity key alone decides.
        String dim = dimensionKey();
        // Before a level is set, any dimension is accepted.
        return dim == null || b.dimension.equals(dim);
    }

    /** True if this anchor is active and the barrier is its remembered, matching one. */
    public boolean ownsBarrier(Barrier b) {
        return machineState == STATE_ACTIVE && barrierId == b.id && matches(b);
    }

    /** The barrier was removed: stand down, clear snapshots, refund nothing. */
    public void onBarrierRemoved(int removedId, BarrierEvents.RemoveCause cause) {
        if (removedId != barrierId) return;
        // Only a collapse starts the rebuild cooldown; other removals stand down at once.
        if (cause == BarrierEvents.RemoveCause.COLLAPSED && field_11863 != null) {
            double collapseSeconds = AnchorBarriersConfig.get().downtimeSecondsAfterCollapse;
            // The cooldown is converted from seconds to game ticks: 30 s becomes 600 ticks past
            // the current game time. A value of 0 or less leaves any existing cooldown as it is.
            if (collapseSeconds > 0)
                downtimeUntilTick = field_11863.method_8510()
                        + Math.round(collapseSeconds * 20.0);
        }
        barrierId = -1;
        // Other removals, such as an external dispel, only stand the anchor down. Fuel already
        // paid is not returned.
        machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
        clearSnapshots();
        if (field_11863 instanceof class_3218 sl) {
            releaseTicket(sl);
            syncVisualState(sl);
        }
        statusCode = hasPower() ? STATUS_READY : STATUS_NO_FUEL;
        method_5431();
    }

    // ===================================================================
    // Break + state resets
    // ===================================================================

    /** Anchor broken: remove its barriers (the primary one shatters) and release the ticket. */
    public void onAnchorBroken() {
        // Set first so every syncVisualState call during teardown returns early and never writes a
        // block state for a block that is being broken.
        beingDestroyed = true;
        if (field_11863 instanceof class_3218 sl) {
            List<Barrier> linked = matchingBarriers();
            int remembered = barrierId;
            Barrier primary = null;
            for (Barrier barrier : linked) {
                if (barrier.id == remembered) { primary = barrier; break; }
            }
            if (primary == null && !linked.isEmpty()) primary = linked.get(0);
            // The id is cleared before the removals for the same reason as the fuel shutdown. The
            // primary barrier is removed as COLLAPSED, but onBarrierRemoved on this anchor ignores
            // it, so a broken anchor records no downtime.
            barrierId = -1;
            machineState = STATE_EMPTY;
            for (Barrier barrier : linked) {
                boolean collapsed = barrier == primary;
                BarrierPulseHandler.removeImmediately(sl.method_8503(), barrier,
                        collapsed ? BarrierEvents.RemoveCause.COLLAPSED : BarrierEvents.RemoveCause.REMOVED,
                        collapsed);
            }
            releaseTicket(sl);
        }
        clearSnapshots();
        method_5431();
    }

    private void cancelBuild(class_3218 level) {
        machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
        buildRemaining = 0L;
        buildTotal = 0L;
        coveredBlocks = 0L;
        clearSnapshots();
        releaseTicket(level);
        statusCode = hasPower() ? STATUS_READY : STATUS_NO_FUEL;
        syncVisualState(level);
        method_5431();
    }

    private void clearLiveState(class_3218 level, int status) {
        barrierId = -1;
        machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
        clearSnapshots();
        releaseTicket(level);
        statusCode = status;
        syncVisualState(level);
        method_5431();
    }

    /** Anchors disabled in the config: remove the live barriers and stand down. */
    private void disableActiveAnchor(class_3218 level) {
        List<Barrier> linked = matchingBarriers();
        // The barrier list is gathered before the id is cleared so that every matching barrier is
        // removed, not just the remembered one.
        barrierId = -1;
        machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
        for (Barrier barrier : linked) {
            BarrierPulseHandler.removeImmediately(level.method_8503(), barrier,
                    BarrierEvents.RemoveCause.REMOVED, false);
        }
        clearSnapshots();
        releaseTicket(level);
        statusCode = STATUS_DISABLED;
        syncVisualState(level);
        method_5431();
    }

    /** Per-anchor offset (from the position) for the 20-tick reconcile scan. */
    private long reconcilePhase = Long.MIN_VALUE;

    /**
     * Find this anchor's live barrier by identity, adopt its id and remove duplicates.
     * Outside a prime, the full scan runs every 20 ticks, phase-offset by position; in
     * between, a healthy remembered barrier is returned directly. Prime fires when asked
     * and whenever the adopted id changes.
     *
     * @return the live barrier, or null if there isn't one.
     */
    @Nullable
    private Barrier reconcileActiveBarrier(class_3218 serverLevel, boolean prime) {
        // Off-phase ticks skip the scan only while the remembered barrier is live and matching.
        if (reconcilePhase == Long.MIN_VALUE)
            reconcilePhase = Math.floorMod(field_11867.hashCode(), 20);
        // Off-phase ticks return the remembered barrier only if it is live, not fading and
        // matching. With phase 7, the full scan runs when game time is 13 modulo 20 (13, 33, 53…).
        // A prime or an unset id always scans.
        if (!prime && barrierId > 0
                && (serverLevel.method_8510() + reconcilePhase) % 20L != 0L) {
            Barrier held = BarrierManager.byId(barrierId);
            if (held != null && !BarrierManager.isFading(held) && matches(held)) return held;
        }
        List<Barrier> candidates = matchingBarriers();
        if (candidates.isEmpty()) {
            // A fading barrier is still on its way out; otherwise try to rebuild the lost one.
            if (hasFadingBarrier()) return null;
            // A rebuild spends no fuel here; the caller charges the normal rate once a barrier is
            // returned.
            Barrier rebuilt = rebuildLostBarrier(serverLevel);
            if (rebuilt != null) return rebuilt;
            clearLiveState(serverLevel, STATUS_CREATION_FAILED);
            return null;
        }
        // Any successful read ends the loss streak. Only consecutive misses count toward
        // REBUILD_LIMIT.
        rebuildAttempts = 0;             // a healthy read ends any loss streak
        Barrier current = null;
        for (Barrier barrier : candidates) {
            if (barrier.id == barrierId) {
                current = barrier;
                break;
            }
        }
        // If the remembered id is gone, the first match is adopted, and every other match is
        // removed as a duplicate.
        if (current == null) current = candidates.get(0);
        boolean changed = barrierId != current.id;
        barrierId = current.id;
        // Remove any duplicate barrier tied to this anchor.
        for (Barrier duplicate : candidates) {
            if (duplicate.id != current.id) {
                BarrierPulseHandler.removeImmediately(serverLevel.method_8503(), duplicate,
                        BarrierEvents.RemoveCause.REMOVED, false);
            }
        }
        // A changed id is primed even outside a prime request, so an adopted barrier is never left
        // unprimed.
        if (prime || changed) BarrierPulseHandler.primeAnchoredBarrier(serverLevel, current);
        if (changed) method_5431();
        return current;
    }

    /** All non-fading barriers that match this anchor. */
    private List<Barrier> matchingBarriers() {
        List<Barrier> result = new ArrayList<>();
        for (Barrier barrier : BarrierManager.all()) {
            if (BarrierManager.isFading(barrier) || !matches(barrier)) continue;
            result.add(barrier);
        }
        return result;
    }

    /** True if a matching barrier is still fading out. */
    private boolean hasFadingBarrier() {
        for (Barrier barrier : BarrierManager.all())
            if (BarrierManager.isFading(barrier) && matches(barrier)) return true;
        return false;
    }

    /**
     * Recreate the barrier of an active anchor whose record went missing, from the frozen
     * snapshot, at most REBUILD_LIMIT times in a row.
     */
    @Nullable
    private Barrier rebuildLostBarrier(class_3218 serverLevel) {
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        if (!config.enabled || radius <= 0) return null;
        // The counter is bumped before any other check of the attempt. With a limit of 3, the
        // fourth consecutive miss returns null and the caller drops to CREATION_FAILED.
        if (++rebuildAttempts > REBUILD_LIMIT) return null;
        BarriersConfig.BarrierType type = buildBarrierType(config, modifierSnapshot,
                installedCores(config), config.tierHealthMultiplier(tier().level()),
                maxRadius(config), shape, colors, particles, gridLines, modifierTargets, isAdminAnchor());
        if (isAdminAnchor() && infiniteHealth) type.maxIntegrity = 0.0; // infinite health
        applyOpacity(type);                 // keep the configured look across a rebuild
        if (isCube()) extents = clampExtents(config, extents);
        Barrier rebuilt = BarrierManager.createAnchored(serverLevel, field_11867, anchorUuid, owner,
                ownerName, type, radius, isCube() ? extents : null);
        if (rebuilt == null) return null;
        rebuilt.allowed = new ArrayList<>(whitelist.keySet());
        barrierId = rebuilt.id;
        statusCode = STATUS_READY;
        BarrierPulseHandler.primeAnchoredBarrier(serverLevel, rebuilt);
        needsPrime = false;
        method_5431();
        DravoVik.LOGGER.warn("[DravoVik] Anchor at {} in {} was active but its barrier record was missing - rebuilt it as #{} (radius {}, {} modifiers). "
                + "This normally means the world save and the chunk disagreed after an unclean shutdown.",
                field_11867.method_23854(), serverLevel.method_27983().method_29177(),
                rebuilt.id, radius, modifierSnapshot.size());
        return rebuilt;
    }

    private void clearSnapshots() {
        pendingType = null;
        modifierSnapshot.clear();
        snapshotFuelRate = 0L;
        fuelDrainRemainder = 0L;
        buildRemaining = 0L;
        buildTotal = 0L;
        coveredBlocks = 0L;
    }

    private void holdTicket(class_3218 level) {
        // The flag keeps hold and release paired, so repeated calls per tick request the ticket
        // only once.
        if (ticketHeld) return;
        AnchorChunkTickets.hold(level, field_11867);
        ticketHeld = true;
    }

    private void releaseTicket(class_3218 level) {
        if (!ticketHeld) return;
        AnchorChunkTickets.release(level, field_11867);
        ticketHeld = false;
    }

    private AnchorVisualState visualState() {
        if (machineState == STATE_ACTIVE) return AnchorVisualState.ACTIVE;
        return hasPower() ? AnchorVisualState.CHARGED : AnchorVisualState.EMPTY;
    }

    private void syncVisualState(class_3218 level) {
        if (beingDestroyed || !method_11010().method_28498(BarrierAnchorBlock.VISUAL_STATE))
            return;
        AnchorVisualState next = visualState();
        if (method_11010().method_11654(BarrierAnchorBlock.VISUAL_STATE) != next) {
            // Flag 2: send to clients without neighbor updates.
            level.method_8652(field_11867,
                    method_11010().method_11657(BarrierAnchorBlock.VISUAL_STATE, next), 2);
        }
    }

    /** True once onFirstTick() has run. */
    private boolean loaded = false;

    private void onFirstTick() {
        loaded = true;
        if (!(field_11863 instanceof class_3218 sl)) return;
        // Only a building/active anchor pins a chunk, so there's nothing to re-hold otherwise.
        if (machineState == STATE_BUILDING || machineState == STATE_ACTIVE) {
            // The ticket flag is not saved, so a loaded building or active anchor re-holds its
            // chunk here.
            holdTicket(sl);
            // A field saved while anchors were still enabled is torn down on load once the config
            // disables them.
            if (machineState == STATE_ACTIVE && BarrierManager.server() != null
                    && !AnchorBarriersConfig.get().enabled) {
                disableActiveAnchor(sl);
            } else if (machineState == STATE_ACTIVE && BarrierManager.server() != null
                    && reconcileActiveBarrier(sl, true) != null) {
                // The live barrier was found and primed.
                needsPrime = false;
            }
        }
    }

    protected class_2561 method_17823() {
        return class_2561.method_43471(isAdminAnchor()
                ? "container.dravovik.admin_barrier_anchor"
                : "container.dravovik.barrier_anchor");
    }

    protected class_2371<class_1799> method_11282() { return items; }

    protected void method_11281(class_2371<class_1799> items) { this.items = items; }

    public int method_5439() {
        return SLOT_COUNT;
    }

    public boolean method_5437(int index, class_1799 stack) {
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        if (index == SLOT_FUEL) return config.fuelValue(stack) > 0L;
        // Only the fuel slot and the two core slots accept items.
        if (index != SLOT_CORE && index != SLOT_CORE_2) return false;
        // The tier caps how many core slots are usable.
        if (coreSlots() <= (index == SLOT_CORE ? 0 : 1)) return false;
        // The same core item can't fill both slots.
        class_1799 other = items.get(index == SLOT_CORE ? SLOT_CORE_2 : SLOT_CORE);
        // The other slot is compared by item type only, so two stacks of the same core item can
        // never coexist.
        if (!other.method_7960() && other.method_31574(stack.method_7909())) return false;
        // Cores can't change while building or active.
        return machineState != STATE_BUILDING && machineState != STATE_ACTIVE
                && config.coreFor(stack) != null;
    }

    /** Automation only ever touches the fuel slot; only non-fuel items can be pulled out of it. */
    public int[] method_5494(class_2350 dir) { return AUTOMATION_SLOTS; }
    public boolean method_5492(int slot, class_1799 stack, @Nullable class_2350 dir) {
        // Hoppers insert only valid fuel, and only into the fuel slot.
        return slot == SLOT_FUEL && method_5437(slot, stack);
    }
    public boolean method_5493(int slot, class_1799 stack, class_2350 dir) {
        // Only non-fuel items can be extracted, such as a crafting remainder absorbOneFuel left in
        // the slot. Fuel waiting to be absorbed stays.
        return slot == SLOT_FUEL && AnchorBarriersConfig.get().fuelValue(stack) <= 0L;
    }

    protected class_1703 method_5465(int id, class_1661 inv) {
        return new BarrierAnchorMenu(id, inv, this, dataFor(inv.field_7546));
    }

    private class_3913 dataFor(class_1657 viewer) {
        return new class_3913() {
            // Values are computed per viewer, so status and flags differ between players viewing
            // the same anchor.
            @Override public int method_17390(int index) { return dataValue(index, viewer); }
            // Client writes are ignored; all values come from the server.
            @Override public void method_17391(int index, int value) { /* server-driven */ }
            @Override public int method_17389() { return DATA_COUNT; }
        };
    }

    /** Menu data value for one slot; wide numbers are split into low/high halves.
     *  Idle anchors show preview numbers for the current design. */
    private int dataValue(int index, class_1657 viewer) {
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        Barrier barrier = barrierId > 0 ? BarrierManager.byId(barrierId) : null;
        // Integrity is sent in thousandths to keep fractions through the int halves.
        int health = barrier == null ? 0 : safeInt(Math.round(Math.max(0.0, barrier.integrity) * 1000.0));
        int maxHealth = barrier == null ? 0 : safeInt(Math.round(Math.max(0.0, barrier.maxIntegrity) * 1000.0));
        int value = switch (index) {
            // An idle state reflects the buffer live rather than the stored field.
            case DATA_STATE -> machineState == STATE_BUILDING || machineState == STATE_ACTIVE
                    ? machineState : (hasPower() ? STATE_CHARGED : STATE_EMPTY);
            case DATA_FUEL_LO -> low(fuelStoredMilli);
            case DATA_FUEL_HI -> high(fuelStoredMilli);
            case DATA_CAPACITY_LO -> low(config.fuelCapacityMilliUnits);
            case DATA_CAPACITY_HI -> high(config.fuelCapacityMilliUnits);
            case DATA_BUILD_REMAINING_LO -> low(buildRemaining);
            case DATA_BUILD_REMAINING_HI -> high(buildRemaining);
            // A zero frozen value means no build is running, so the preview for the current radius
            // is shown instead.
            case DATA_BUILD_TOTAL_LO -> low(buildTotal > 0L ? buildTotal : config.activationTicks(radius));
            case DATA_BUILD_TOTAL_HI -> high(buildTotal > 0L ? buildTotal : config.activationTicks(radius));
            case DATA_COVERAGE_LO -> low(coveredBlocks > 0L ? coveredBlocks : config.coverageCount(radius));
            case DATA_COVERAGE_HI -> high(coveredBlocks > 0L ? coveredBlocks : config.coverageCount(radius));
            case DATA_FUEL_RATE_LO -> low(snapshotFuelRate > 0L ? snapshotFuelRate : previewFuelRate(config));
            case DATA_FUEL_RATE_HI -> high(snapshotFuelRate > 0L ? snapshotFuelRate : previewFuelRate(config));
            case DATA_HEALTH_LO -> low(health);
            case DATA_HEALTH_HI -> high(health);
            case DATA_MAX_HEALTH_LO -> low(maxHealth);
            case DATA_MAX_HEALTH_HI -> high(maxHealth);
            case DATA_LAYERS_REMAINING -> barrier == null ? 0 : barrier.layersRemaining;
            case DATA_LAYERS_TOTAL -> barrier == null ? 0 : barrier.layerCount;
            case DATA_BARRIER_ID_LO -> low(Math.max(0, barrierId));
            case DATA_BARRIER_ID_HI -> high(Math.max(0, barrierId));
            case DATA_RADIUS -> radius;
            case DATA_STATUS -> readinessStatus(viewer);
            // The bits follow the DATA_FLAGS layout. The redstone bit shows the anchor's own
            // toggle, not the config switch.
            case DATA_FLAGS -> (canConfigure(viewer) ? 1 : 0) | (isAdminAnchor() ? 2 : 0)
                    | (isOwner(viewer) ? 4 : 0) | (infiniteHealth ? 8 : 0)
                    | (redstoneControl ? 16 : 0);
            case DATA_DOWNTIME_LO -> low(downtimeRemaining());
            case DATA_DOWNTIME_HI -> high(downtimeRemaining());
            case DATA_ACCESS -> accessMode;
            default -> 0;
        };
        return value;
    }

    /** Preview upkeep for the current design; an invalid modifier set falls back to the base rate. */
    private long previewFuelRate(AnchorBarriersConfig config) {
        AnchorModifierResolver.Resolution res = AnchorModifierResolver.resolve(
                selectedModifiers, isAdminAnchor(), tier().level());
        double upkeep = config.tierUpkeepMultiplier(tier().level());
        long rate = res.valid()
                ? config.fuelMilliUnitsPerSecond(radius, res.modifiers(), upkeep)
                : Math.round(config.baseFuelForRadius(radius) * upkeep);
        return Math.round(rate * coreFuelMultiplier(config));
    }

    /**
     * Example: 70000 gives low 4464 and high 1, because 1 × 65536 + 4464 = 70000. safeInt clamps
     * first, so negatives read as 0 and the high half never exceeds 0x7FFF.
     */
    private static int low(long value) { return safeInt(value) & 0xFFFF; }
    private static int high(long value) { return (safeInt(value) >>> 16) & 0xFFFF; }
    private static int safeInt(long value) { return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value)); }

    // ===================================================================
    // Save / load; runtime-only flags (ticket, prime, reconcile phase) are not saved
    // ===================================================================

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        // Slots are reset before reading, so any slot absent from the tag loads empty.
        items = class_2371.method_10213(SLOT_COUNT, class_1799.field_8037);
        class_1262.method_5429(tag, items, registries);

        if (tag.method_25928("Owner")) owner = tag.method_25926("Owner");
        ownerName = tag.method_10558("OwnerName");
        if (tag.method_25928("AnchorUuid")) anchorUuid = tag.method_25926("AnchorUuid");

        machineState = tag.method_10550("MachineState");
        // A missing BarrierId loads as -1, meaning no barrier.
        barrierId = tag.method_10545("BarrierId") ? tag.method_10550("BarrierId") : -1;
        radius = tag.method_10550("Radius");
        int[] savedExtents = tag.method_10561("Extents");
        // A malformed Extents array keeps the default 8s.
        if (savedExtents.length == 6) extents = savedExtents;

        fuelStoredMilli = Math.max(0L, tag.method_10537("FuelStoredMilli"));
        fuelDrainRemainder = Math.max(0L, tag.method_10537("FuelDrainRemainder"));
        redstonePowered = tag.method_10577("RedstonePowered");
        buildRemaining = Math.max(0L, tag.method_10537("BuildRemaining"));
        buildTotal = Math.max(0L, tag.method_10537("BuildTotal"));
        coveredBlocks = Math.max(0L, tag.method_10537("CoveredBlocks"));
        snapshotFuelRate = Math.max(0L, tag.method_10537("SnapshotFuelRate"));
        // Flags saved before these keys existed default to true.
        snapshotConsumeDuringActivation = !tag.method_10545("ConsumeDuringActivation")
                || tag.method_10577("ConsumeDuringActivation");
        statusCode = tag.method_10550("StatusCode");

        modifierSnapshot.clear();
        class_2487 snapshot = tag.method_10562("ModifierSnapshot");
        for (String key : snapshot.method_10541()) {
            modifierSnapshot.put(key, snapshot.method_10550(key));
        }
        selectedModifiers.clear();
        // A save without SelectedModifiers takes the frozen snapshot as the design.
        if (tag.method_10545("SelectedModifiers")) {
            class_2487 modifiers = tag.method_10562("SelectedModifiers");
            for (String key : modifiers.method_10541())
                selectedModifiers.put(key, modifiers.method_10550(key));
        } else selectedModifiers.putAll(modifierSnapshot);
        colors = sanitizeColors(tag.method_10545("Colors") ? tag.method_10561("Colors") : null);
        particles = !tag.method_10545("Particles") || tag.method_10577("Particles");
        gridLines = !tag.method_10545("GridLines") || tag.method_10577("GridLines");
        shape = tag.method_10545("Shape") ? tag.method_10558("Shape") : "sphere";
        // collapse-rebuild cooldown survives a server restart
        downtimeUntilTick = Math.max(0L, tag.method_10537("DowntimeUntilTick"));
        // The access mode is clamped to Owner..Public, so an out-of-range value cannot select an
        // unknown mode.
        accessMode = Math.max(0, Math.min(ACCESS_PUBLIC, tag.method_10550("AccessMode"))); // absent = owner only
        whitelist.clear();
        // Type 10 reads compound entries; entries without an Id are skipped.
        class_2499 allowedTag = tag.method_10554("Whitelist", 10);
        for (int i = 0; i < allowedTag.size(); i++) {
            class_2487 e = allowedTag.method_10602(i);
            if (e.method_25928("Id")) whitelist.put(e.method_25926("Id"), e.method_10558("Name"));
        }

        // Admin anchor barrier health
        infiniteHealth = tag.method_10577("InfiniteHealth");
        opacity = tag.method_10583("Opacity"); // absent = 0 = follow the config alpha

        // Redstone control defaults to on
        redstoneControl = !tag.method_10545("RedstoneControl") || tag.method_10577("RedstoneControl");

        Map<String, List<String>> loadedTargets = new LinkedHashMap<>();
        class_2487 persisted = tag.method_10562("ModifierTargets");
        for (String modifier : persisted.method_10541()) {
            // Type 8 reads string tags; other entry types are not loaded.
            class_2499 saved = persisted.method_10554(modifier, 8);
            List<String> targetIds = new ArrayList<>();
            for (int i = 0; i < saved.size(); i++) targetIds.add(saved.method_10608(i));
            loadedTargets.put(modifier, targetIds);
        }
        modifierTargets = AnchorModifierResolver.sanitizeTargets(loadedTargets);

        if (tag.method_10545("PendingType")) {
            try {
                // An unparsable spec leaves pendingType null, which tickServer turns into a
                // cancelled build with CREATION_FAILED.
                pendingType = GSON.fromJson(tag.method_10558("PendingType"), BarriersConfig.BarrierType.class);
            } catch (Exception ignored) {
                pendingType = null;
            }
        }

        // idle states are recomputed from the fuel buffer
        if (machineState != STATE_BUILDING && machineState != STATE_ACTIVE) {
            // A stored idle state is ignored and recomputed from the buffer.
            machineState = hasPower() ? STATE_CHARGED : STATE_EMPTY;
        }
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        class_1262.method_5426(tag, items, registries);

        if (owner != null) tag.method_25927("Owner", owner);
        tag.method_10582("OwnerName", ownerName);
        tag.method_25927("AnchorUuid", anchorUuid);

        tag.method_10569("MachineState", machineState);
        tag.method_10569("BarrierId", barrierId);
        tag.method_10569("Radius", radius);
        tag.method_10539("Extents", extents);

        tag.method_10544("FuelStoredMilli", fuelStoredMilli);
        tag.method_10544("FuelDrainRemainder", fuelDrainRemainder);
        tag.method_10556("RedstonePowered", redstonePowered);
        tag.method_10544("BuildRemaining", buildRemaining);
        tag.method_10544("BuildTotal", buildTotal);
        tag.method_10544("CoveredBlocks", coveredBlocks);
        tag.method_10544("SnapshotFuelRate", snapshotFuelRate);
        tag.method_10556("ConsumeDuringActivation", snapshotConsumeDuringActivation);
        tag.method_10569("StatusCode", statusCode);

        class_2487 modifiers = new class_2487();
        modifierSnapshot.forEach(modifiers::method_10569);
        tag.method_10566("ModifierSnapshot", modifiers);
        class_2487 selected = new class_2487();
        selectedModifiers.forEach(selected::method_10569);
        tag.method_10566("SelectedModifiers", selected);
        tag.method_10539("Colors", colors.clone());
        tag.method_10556("Particles", particles);
        tag.method_10556("GridLines", gridLines);
        tag.method_10582("Shape", shape);
        // collapse-rebuild cooldown persists so a restart mid-cooldown can't reset it to zero
        tag.method_10544("DowntimeUntilTick", downtimeUntilTick);
        tag.method_10569("AccessMode", accessMode);
        class_2499 allowedTag = new class_2499();
        whitelist.forEach((id, name) -> { class_2487 e = new class_2487(); e.method_25927("Id", id); e.method_10582("Name", name == null ? "" : name); allowedTag.add(e); });
        tag.method_10566("Whitelist", allowedTag);

        // Admin anchor barrier health
        tag.method_10556("InfiniteHealth", infiniteHealth);
        tag.method_10548("Opacity", opacity);

        tag.method_10556("RedstoneControl", redstoneControl); // Redstone control toggle

        class_2487 targets = new class_2487();
        for (Map.Entry<String, List<String>> entry : modifierTargets.entrySet()) {
            class_2499 saved = new class_2499();
            for (String targetId : entry.getValue()) {
                saved.add(class_2519.method_23256(targetId));
            }
            targets.method_10566(entry.getKey(), saved);
        }
        tag.method_10566("ModifierTargets", targets);

        // The spawn spec is saved as JSON only while one exists, that is, during a build.
        if (pendingType != null) tag.method_10582("PendingType", GSON.toJson(pendingType));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "state" with a 2-tick transition. A block without the property
        // plays the empty animation.
        controllers.add(new AnimationController<>(this, "state", 2, animationState -> {
            AnchorVisualState state = method_11010().method_28498(BarrierAnchorBlock.VISUAL_STATE)
                    ? method_11010().method_11654(BarrierAnchorBlock.VISUAL_STATE)
                    : AnchorVisualState.EMPTY;
            return animationState.setAndContinue(switch (state) {
                case ACTIVE -> ACTIVE_ANIMATION;
                case CHARGED -> CHARGED_ANIMATION;
                case EMPTY -> EMPTY_ANIMATION;
            });
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}

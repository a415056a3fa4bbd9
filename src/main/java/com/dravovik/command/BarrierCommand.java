/*
 * Builds one `barrier` command tree and sends each branch to a private handler. Each handler
 * checks its input, acts through `BarrierManager`, `CastService`, `BarrierPerf` or the pulse
 * handler, and replies with coloured chat text. Handlers return 0 when they refuse, and otherwise
 * return a count, a barrier id or 1. Three static maps carry state between calls, so the order of
 * commands matters: `/barrier corner` must come before a triangle or panel `create`, and `share`
 * must come before `accept`. `reload` re-reads all configs, re-primes or collapses anchored
 * barriers, then resyncs configs to online clients.
 */
package com.dravovik.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.dravovik.DravoVik;
import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.api.BarrierEvents;
import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.BarrierZone;
import com.dravovik.events.BarrierPulseHandler;
import com.dravovik.events.CastService;
import com.dravovik.network.BarrierSync;
import com.dravovik.network.GuideConfigPayload;
import com.dravovik.platform.Net;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.manascore.config.imp.network.ManasConfigNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2262;
import net.minecraft.class_2277;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** /barrier create <type> [radius] · /barrier panel <type> <corner1> <corner2> · /barrier remove <id> · /barrier damage <id> <amount> · /barrier list · /barrier info · /barrier reload */
public final class BarrierCommand {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BarrierCommand() {}

    /** Corners one player has marked (with /barrier corner) before a /barrier create (triangle/panel barriers) — per-dimension. */
    private static final Map<UUID, List<class_243>> PENDING_CORNERS = new HashMap<>();
    /**
     * Dimension id in which each player marked their pending corners. `corner` drops the corner
     * list when this differs from the current dimension, and `sameCornerDim` compares against it,
     * so corners from two dimensions never combine. `cornerClear` and `clearCorners` always remove
     * both maps' entries together.
     */
    private static final Map<UUID, String> PENDING_DIMENSION = new HashMap<>();

    /**
     * Tab completion from the configured type names. The config is fetched on every request, so
     * names added by `/barrier reload` appear without re-registering.
     */
    private static final SuggestionProvider<class_2168> TYPE_SUGGESTIONS =
            (ctx, builder) -> class_2172.method_9265(BarriersConfig.get().types.keySet(), builder);

    /**
     * Completes the names of the zones that currently exist, for `zone remove`.
     */
    private static final SuggestionProvider<class_2168> ZONE_SUGGESTIONS =
            (ctx, builder) -> class_2172.method_9265(
                    BarrierManager.zones().stream().map(z -> z.name).toList(), builder);

    /** The type given to barriers spawned by /barrier perf spawn. */
    private static final String PERF_TYPE = "perf_test";

    /**
     * The root node requires `opOrCreative`. Some branches add a permission-level-2 check on top:
     * `panel`, `damage`, `list`, `reload`, `zone` and `perf`. A non-op in creative can therefore
     * still use `corner`, `create`, `remove`, `info`, `share` and `accept`. Omitted optional
     * arguments become sentinels: `create` without a radius passes 0.0, meaning the type's own
     * radius, and `share` without an id passes 0, meaning the owned barrier the caller stands in.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Argument bounds enforced by the parser: create radius 2–256, ids at least 1, damage
        // amount at least 0, zone radius 1–4096. For perf: count 1–200, radius 4–64, layers 1–5.
        // Perf spawn defaults to radius 12, one layer and the sphere shape, and measure defaults
        // to 10 seconds.
        dispatcher.register(class_2170.method_9247("barrier")
                .requires(BarrierCommand::opOrCreative)
                .then(class_2170.method_9247("corner")
                        .executes(ctx -> corner(ctx.getSource()))
                        .then(class_2170.method_9247("clear").executes(ctx -> cornerClear(ctx.getSource()))))
                .then(class_2170.method_9247("create")
                        .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPE_SUGGESTIONS)
                                .executes(ctx -> create(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"), 0.0))
                                .then(class_2170.method_9244("radius", DoubleArgumentType.doubleArg(2.0, 256.0))
                                        .executes(ctx -> create(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type"),
                                                DoubleArgumentType.getDouble(ctx, "radius"))))))
                .then(class_2170.method_9247("panel")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("type", StringArgumentType.word()).suggests(TYPE_SUGGESTIONS)
                                .then(class_2170.method_9244("corner1", class_2277.method_9737())
                                        .then(class_2170.method_9244("corner2", class_2277.method_9737())
                                                .executes(ctx -> panelAt(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "type"),
                                                        class_2277.method_9736(ctx, "corner1"),
                                                        class_2277.method_9736(ctx, "corner2")))))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9247("all").executes(ctx -> removeAll(ctx.getSource())))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> remove(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))))
                .then(class_2170.method_9247("damage")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0))
                                        .executes(ctx -> damage(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                DoubleArgumentType.getDouble(ctx, "amount"))))))
                .then(class_2170.method_9247("list").requires(s -> s.method_9259(2)).executes(ctx -> list(ctx.getSource())))
                .then(class_2170.method_9247("info").executes(ctx -> info(ctx.getSource())))
                .then(class_2170.method_9247("share")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> share(ctx.getSource(), class_2186.method_9315(ctx, "player"), 0))
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> share(ctx.getSource(),
                                                class_2186.method_9315(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "id"))))))
                .then(class_2170.method_9247("accept").executes(ctx -> acceptShare(ctx.getSource())))
                .then(class_2170.method_9247("reload")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> reload(ctx.getSource())))
                // ---- no-barrier zones ----
                .then(class_2170.method_9247("zone").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 4096))
                                                .executes(ctx -> zoneAddAround(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        IntegerArgumentType.getInteger(ctx, "radius"))))))
                        .then(class_2170.method_9247("corners")
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .then(class_2170.method_9244("from", class_2262.method_9698())
                                                .then(class_2170.method_9244("to", class_2262.method_9698())
                                                        .executes(ctx -> zoneAddCorners(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"),
                                                                class_2262.method_9696(ctx, "from"),
                                                                class_2262.method_9696(ctx, "to")))))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("name", StringArgumentType.word()).suggests(ZONE_SUGGESTIONS)
                                        .executes(ctx -> zoneRemove(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(class_2170.method_9247("list").executes(ctx -> zoneList(ctx.getSource())))
                        .then(class_2170.method_9247("here").executes(ctx -> zoneHere(ctx.getSource()))))
                // ---- performance testing: spawn a pile of cheap barriers to measure the cost ----
                .then(class_2170.method_9247("perf").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("spawn")
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 200))
                                        .executes(ctx -> perfSpawn(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "count"), 12.0, 1, "sphere"))
                                        .then(class_2170.method_9244("radius", DoubleArgumentType.doubleArg(4.0, 64.0))
                                                .executes(ctx -> perfSpawn(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                        DoubleArgumentType.getDouble(ctx, "radius"), 1, "sphere"))
                                                .then(class_2170.method_9244("layers", IntegerArgumentType.integer(1, 5))
                                                        .executes(ctx -> perfSpawn(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                DoubleArgumentType.getDouble(ctx, "radius"),
                                                                IntegerArgumentType.getInteger(ctx, "layers"), "sphere"))
                                                        .then(class_2170.method_9244("shape", StringArgumentType.word())
                                                                .suggests((ctx, b) -> class_2172.method_9265(
                                                                        List.of("sphere", "hexagon", "striped",
                                                                                "chained", "black_hole"), b))
                                                                .executes(ctx -> perfSpawn(ctx.getSource(),
                                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                                        DoubleArgumentType.getDouble(ctx, "radius"),
                                                                        IntegerArgumentType.getInteger(ctx, "layers"),
                                                                        StringArgumentType.getString(ctx, "shape"))))))))
                        .then(class_2170.method_9247("clear").executes(ctx -> perfClear(ctx.getSource())))
                        // server side of the measurement (the client side = /barrierperf N),
                        // reported in chat
                        .then(class_2170.method_9247("measure")
                                .executes(ctx -> perfMeasure(ctx.getSource(), 10))
                                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(2, 60))
                                        .executes(ctx -> perfMeasure(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "seconds"))))))
        );
    }

    /** Spawns `count` test barriers of the given shape on a grid around the caster — no
     *  integrity/upkeep. Measure with /barrierperf 10; /barrier perf clear removes them. */
    private static int perfSpawn(class_2168 source, int count, double radius, int layers, String shape) {
        // Only a player caller can spawn; a source without a player returns 0 and sends no
        // message.
        class_3222 player = source.method_44023();
        if (player == null) return 0;
        class_3218 level = player.method_51469();
        // Builds a throwaway type definition instead of reading one from the config. It has zero
        // upkeep, an empty filter target list and a max radius of 512, so any radius the parser
        // accepts fits.
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.magiculeUpkeepPerSecond = 0.0;
        type.maxIntegrity = 0.0; // indestructible during the test
        type.maxRadius = 512.0;
        type.radius = radius;
        // Keeps at least one layer even if a caller passes 0 or less.
        type.layers = Math.max(1, layers);
        type.shape = shape;
        type.filter.targets = new ArrayList<>();
        // Grid columns are the rounded-up square root of count. For example, count 10 gives sqrt
        // 3.16, so 4 columns, filled as rows of 4, 4 and 2.
        int cols = (int) Math.ceil(Math.sqrt(count));
        // Spacing is one diameter plus 6, so neighbouring shells never touch. Radius 12 gives 30
        // blocks between centres.
        double spacing = radius * 2.0 + 6.0;
        // Shifts the origin back by half the grid width so the columns are centred on the player:
        // 4 columns at spacing 30 start 45 blocks to the negative side. Z uses the same column
        // count, so when there are fewer rows than columns the grid sits toward negative Z.
        double ox = player.method_23317() - (cols - 1) * spacing / 2.0;
        double oz = player.method_23321() - (cols - 1) * spacing / 2.0;
        int placed = 0;
        for (int i = 0; i < count; i++) {
            // Index i maps to column i % cols and row i / cols. Every barrier takes the player's
            // own middle coordinate, so all of them sit on one level.
            class_243 at = new class_243(ox + (i % cols) * spacing, player.method_23318(), oz + (i / cols) * spacing);
            Barrier barrier = BarrierManager.createCustom(level, at, PERF_TYPE, type, radius, null);
            // A null result stops the loop rather than skipping, so `placed` counts only the
            // successes made before the first failure.
            if (barrier == null) break; // per-dimension cap hit
            placed++;
        }
        // An effectively final copy, because the value is used inside a lambda below.
        int n = placed;
        // Total shells is placed times layers; for example, 9 barriers with 3 layers report 27.
        String msg = String.format("Spawned %d/%d %s perf barriers (radius %.0f, %d layer%s): %d shells total",
                n, count, shape, radius, layers, layers == 1 ? "" : "s", n * layers);
        // The cap note appears only when fewer barriers were placed than asked, which is the case
        // where `createCustom` returned null.
        if (n < count) msg += String.format(" Hit maxBarriersPerDimension=%d (barriers.json)",
                BarriersConfig.get().maxBarriersPerDimension);
        // Re-bound as a final variable so the supplier lambda can capture the message after the
        // append.
        String finalMsg = msg;
        source.method_9226(() -> class_2561.method_43470(finalMsg).method_27692(class_124.field_1075), false);
        source.method_9226(() -> class_2561.method_43470(
                "Measure: /barrierperf 10 (client fps) + /barrier perf measure 10 (server). "
                        + "Clean up: /barrier perf clear").method_27692(class_124.field_1080), false);
        // Returns the number actually placed, which may be below the requested count.
        return placed;
    }

    /**
     * Removes only barriers whose type string equals `PERF_TYPE`, so barriers of any configured
     * type are left alone.
     */
    private static int perfClear(class_2168 source) {
        int removed = 0;
        // Walks a copy so that removing barriers inside the loop does not alter the list being
        // iterated.
        for (Barrier barrier : List.copyOf(BarrierManager.all())) {
            if (PERF_TYPE.equals(barrier.type)) {
                BarrierManager.remove(barrier.id);
                removed++;
            }
        }
        int r = removed;
        source.method_9226(() -> class_2561.method_43470("Removed " + r + " perf barriers")
                .method_27692(class_124.field_1075), false);
        return removed;
    }

    /**
     * Starts the server-side timing; the report arrives later in chat, not in this reply.
     */
    private static int perfMeasure(class_2168 source, int seconds) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;
        // `BarrierPerf.start` returns false while another measurement is running, and only one may
        // run at a time.
        if (!BarrierPerf.start(player, seconds)) {
            source.method_9213(class_2561.method_43470("A performance measurement is already running"));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Measuring server barrier cost for " + seconds
                + "s - report follows in chat").method_27692(class_124.field_1075), false);
        return 1;
    }

    /**
     * Passes at permission level 2. Otherwise it passes only when the source's entity is a
     * `class_3222` whose `method_7337()` returns true; any other entity, or no entity, fails.
     */
    private static boolean opOrCreative(class_2168 src) {
        if (src.method_9259(2)) return true;
        return src.method_9228() instanceof class_3222 p && p.method_7337();
    }

    /** Pending share offers: the target player's uuid → {barrier id, expiry ms}. */
    private static final Map<UUID, long[]> SHARE_OFFERS = new HashMap<>();

    /** /barrier share <player> [id] — offer co-ownership of a barrier you own (the one you're
     *  standing in, or the one with the given id). */
    private static int share(class_2168 source, class_3222 other, int id) {
        // A source without a player cannot own a barrier, so it returns 0 with no message.
        class_3222 me = source.method_44023();
        if (me == null) return 0;
        // Refuses a self-offer early; `offerShare` repeats this check for its other callers.
        if (other.method_5667().equals(me.method_5667())) {
            source.method_9213(class_2561.method_43470("You already own it"));
            return 0;
        }
        Barrier target = null;
        // With an id, the barrier is looked up directly. With 0, the first barrier at the source
        // position owned by the caller is taken, in the order `BarrierManager.at` returns them.
        if (id > 0) {
            target = BarrierManager.byId(id);
        } else {
            for (Barrier b : BarrierManager.at(source.method_9225(), source.method_9222())) {
                if (me.method_5667().equals(b.owner)) {
                    target = b;
                    break;
                }
            }
        }
        // One check covers both paths: an unknown id, an id owned by someone else and no owned
        // barrier underfoot all get the same message.
        if (target == null || !me.method_5667().equals(target.owner)) {
            source.method_9213(class_2561.method_43470("Stand inside a barrier you own (or give its id)"));
            return 0;
        }
        // `offerShare` adds the already-shared check and stores the offer; its non-null result is
        // shown as the error.
        String error = offerShare(me, other, target);
        if (error != null) {
            source.method_9213(class_2561.method_43470(error));
            return 0;
        }
        // Copied out for the lambda below.
        int finalId = target.id;
        source.method_9226(() -> class_2561.method_43470("Offered to share barrier #" + finalId + " with "
                + other.method_5477().getString() + " (60s)."), false);
        return 1;
    }

    /** Records a pending share offer and pings the target; returns an error message if denied,
     *  null on success. */
    public static String offerShare(class_3222 owner, class_3222 other, Barrier target) {
        // Public, so callers outside this command get the same validation. The checks run in a
        // fixed order: self, then ownership, then an existing co-owner.
        if (other.method_5667().equals(owner.method_5667())) return "You already own it";
        if (!owner.method_5667().equals(target.owner)) return "You don't own that barrier";
        if (target.coOwner != null) return "That barrier is already shared";
        // The map is keyed by the target player, so a new offer to the same player replaces any
        // earlier one, whoever made it. Slot 0 holds the barrier id and slot 1 the expiry: now
        // plus 60,000 ms.
        SHARE_OFFERS.put(other.method_5667(), new long[]{target.id, System.currentTimeMillis() + 60_000L});
        other.method_43496(
                class_2561.method_43470(owner.method_5477().getString() + " offers to share their "
                        + BarrierManager.prettyName(target.type) + " barrier - you'd co-own it"
                        + " and split the upkeep. ").method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470("Run /barrier accept within 60s.")
                                .method_27692(class_124.field_1080)));
        // Null means success; callers treat any string as the refusal text.
        return null;
    }

    /** The first barrier the player stands in and owns, or null. */
    public static Barrier ownedBarrierAt(class_3222 player) {
        // Matches only the primary `owner` field, so a co-owner standing in a barrier gets null.
        // When several owned barriers overlap, the first one returned by `BarrierManager.at` wins.
        for (Barrier here : BarrierManager.at(player)) {
            if (player.method_5667().equals(here.owner)) return here;
        }
        return null;
    }

    private static int acceptShare(class_2168 source) {
        // A source without a player has nothing to accept.
        class_3222 me = source.method_44023();
        if (me == null) return 0;
        // The offer is removed before any check, so it is used up even when it has expired or the
        // later checks fail; the owner must offer again.
        long[] offer = SHARE_OFFERS.remove(me.method_5667());
        // An offer counts as pending only while its expiry is not before the current time. Expired
        // offers are reported the same way as missing ones.
        if (offer == null || offer[1] < System.currentTimeMillis()) {
            source.method_9213(class_2561.method_43470("No pending barrier share offer"));
            return 0;
        }
        // The barrier may have been removed, or left without an owner, during the 60-second
        // window.
        Barrier target = BarrierManager.byId((int) offer[0]);
        if (target == null || target.owner == null) {
            source.method_9213(class_2561.method_43470("That barrier no longer exists"));
            return 0;
        }
        // Both the barrier's type definition and the owner's player object are needed by
        // `BarrierManager.share`. The owner is looked up by UUID among players currently on the
        // server.
        var config = BarrierManager.typeDef(target);
        class_3222 owner = source.method_9211().method_3760().method_14602(target.owner);
        if (config == null || owner == null) {
            source.method_9213(class_2561.method_43470("The barrier's owner must be online"));
            return 0;
        }
        // `BarrierManager.share` performs the co-ownership change; both players are told
        // afterwards.
        BarrierManager.share(target, config, owner, me);
        source.method_9226(() -> class_2561.method_43470("You now co-own barrier #" + target.id
                + " - upkeep is split and your bonuses are shared"), false);
        owner.method_43496(class_2561.method_43470(me.method_5477().getString()
                        + " now co-owns barrier #" + target.id)
                .method_27692(class_124.field_1075));
        return 1;
    }

    /** /barrier corner — mark the next barrier corner (up to 3, same dimension). */
    private static int corner(class_2168 source) {
        // Corners belong to a player's UUID, so other sources are refused.
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("Only players can mark corners"));
            return 0;
        }
        // The dimension is compared as the string form of its id, the same form `sameCornerDim`
        // and zone records use.
        String dim = source.method_9225().method_27983().method_29177().toString();
        String markedIn = PENDING_DIMENSION.get(player.method_5667());
        // Marking in a new dimension discards the old list, so the player starts again from corner
        // 1.
        if (markedIn != null && !markedIn.equals(dim)) {
            PENDING_CORNERS.remove(player.method_5667()); // dimension changed — start over
        }
        PENDING_DIMENSION.put(player.method_5667(), dim);
        List<class_243> corners = PENDING_CORNERS.computeIfAbsent(player.method_5667(), k -> new ArrayList<>());
        // At most three corners are kept; a fourth call fails and does not replace an existing
        // corner.
        if (corners.size() >= 3) {
            source.method_9213(class_2561.method_43470(
                    "You already marked 3 corners - /barrier create <type> or /barrier corner clear"));
            return 0;
        }
        // Stores the exact source position, not a block-aligned one; the chat line only rounds it
        // for display.
        corners.add(source.method_9222());
        int count = corners.size();
        source.method_9226(() -> class_2561.method_43470(String.format("Corner %d/3 marked at %.0f/%.0f/%.0f.%s",
                        count, source.method_9222().field_1352, source.method_9222().field_1351,
                        source.method_9222().field_1350,
                        count == 3 ? " Ready - /barrier create <type>" : ""))
                .method_27692(class_124.field_1075), false);
        // Returns the number of corners now marked, 1 to 3.
        return count;
    }

    /**
     * A non-player source still gets the "cleared" reply and a result of 1, even though nothing
     * was removed.
     */
    private static int cornerClear(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player != null) {
            PENDING_CORNERS.remove(player.method_5667());
            PENDING_DIMENSION.remove(player.method_5667());
        }
        source.method_9226(() -> class_2561.method_43470("Corners cleared"), false);
        return 1;
    }

    /**
     * The radius argument is 0.0 when omitted, and only the non-triangle, non-panel branch uses
     * it.
     */
    private static int create(class_2168 source, String type, double radius) {
        BarriersConfig config = BarriersConfig.get();
        var typeDef = config.types.get(type);
        if (typeDef == null) {
            source.method_9213(class_2561.method_43470("Unknown barrier type '" + type + "' Types: "
                    + String.join(", ", config.types.keySet())));
            return 0;
        }
        class_3218 level = source.method_9225();
        // The player is null for console sources; `canCreate` and `denyReason` receive that null
        // as it is.
        class_3222 player = source.method_44023();
        if (!BarrierManager.canCreate(typeDef, player)) {
            source.method_9213(class_2561.method_43470("Creating a " + BarrierManager.prettyName(type)
                    + " barrier requires one of: " + String.join(", ", typeDef.requiredSkills)));
            return 0;
        }
        // Null means allowed; any string is shown as the refusal.
        String deny = BarrierManager.denyReason(type, typeDef, player);
        if (deny != null) {
            source.method_9213(class_2561.method_43470(deny));
            return 0;
        }
        // Triangle barriers form around the marked corners (/barrier corner ×3) — the
        // magic-circle cast happens at the triangle's centre.
        String shape = typeDef.shape == null ? "sphere" : typeDef.shape.toLowerCase();
        class_243 castCenter;
        double castRadius;
        Supplier<Barrier> creator;
        // Triangles need exactly three corners marked in this dimension; two corners, or three
        // from elsewhere, fail with the hint.
        if ("triangle".equals(shape)) {
            List<class_243> corners = player == null ? null : PENDING_CORNERS.get(player.method_5667());
            if (corners == null || corners.size() != 3 || !sameCornerDim(player, level)) {
                source.method_9213(class_2561.method_43470("'" + type + "' is a triangle barrier - mark 3 corners"
                           + " with /barrier corner first"));
                return 0;
            }
            // The creator may run later, after a cast finishes, so it captures a copy rather than
            // the live list.
            List<class_243> snapshot = new ArrayList<>(corners);
            // Cast centre is the corner average. For example, corners (0,0,0), (6,0,0) and (0,0,6)
            // sum to (6,0,6), which times one third gives (2,0,2).
            castCenter = snapshot.get(0).method_1019(snapshot.get(1)).method_1019(snapshot.get(2))
                    .method_1021(1.0 / 3.0);
            castRadius = typeDef.triangleHeight * 0.5;
            creator = () -> BarrierManager.createTriangle(level, snapshot, type, player);
            // Corners are cleared now, before the barrier exists, so a cast or creation that fails
            // later still needs the corners marked again.
            clearCorners(player);
        } else if ("panel".equals(shape)) {
            // Two marked corners = a panel between them (the /barrier panel command takes exact coordinates).
            List<class_243> corners = player == null ? null : PENDING_CORNERS.get(player.method_5667());
            // Two or more corners pass, so a player who marked three gets a panel from the first
            // two.
            if (corners == null || corners.size() < 2 || !sameCornerDim(player, level)) {
                source.method_9213(class_2561.method_43470("'" + type + "' is a panel barrier - mark 2 corners"
                        + " with /barrier corner (or use /barrier panel)"));
                return 0;
            }
            class_243 c1 = corners.get(0);
            class_243 c2 = corners.get(1);
            // The cast centre is the midpoint. The radius is the distance from corner 1 to it,
            // which is half the corner gap: (0,0,0) and (8,0,6) give a centre of (4,0,3) and a
            // radius of 5.
            castCenter = c1.method_1019(c2).method_1021(0.5);
            castRadius = c1.method_1020(castCenter).method_1033();
            creator = () -> BarrierManager.createPanel(level, c1, c2, type, player);
            clearCorners(player);
        } else {
            class_243 center = source.method_9222();
            castCenter = center;
            // The circle uses the type's radius when no radius was given. The creator still
            // receives the raw 0.0 and resolves it inside `BarrierManager.create`.
            castRadius = radius > 0.0 ? radius : typeDef.radius;
            creator = () -> BarrierManager.create(level, center, type, radius, player);
        }
        // A cast is used only for magic-circle types, a player caller and `method_56992()` false.
        // Console callers, or players for whom that returns true, create the barrier at once.
        if (typeDef.magicCircle && player != null && !player.method_56992()) {
            CastService.begin(player, castCenter, castRadius, typeDef, creator);
            // Returns 1 rather than an id, because the barrier does not exist yet.
            return 1; // the cast service creates the barrier
        }
        // Only the immediate path reaches here; null covers both degenerate corners and the
        // per-dimension cap, hence the combined message.
        Barrier created = creator.get();
        if (created == null) {
            source.method_9213(class_2561.method_43470("Could not create barrier (degenerate corners or per-dimension limit reached?)"));
            return 0;
        }
        BarrierManager.playFormation(level, created);
        // Upkeep is computed for the created barrier, so the value reported reflects its actual
        // size.
        double upkeep = BarrierManager.upkeepPerSecond(typeDef, created);
        // Integrity is omitted for indestructible barriers (max 0), upkeep when it is 0, and the
        // empowerment list when it is empty.
        source.method_9226(() -> class_2561.method_43470(String.format(
                "Created %s barrier #%d - %s, size %.0f%s%s%s.",
                BarrierManager.prettyName(type), created.id, created.shapeName(), created.radius,
                created.maxIntegrity > 0.0 ? String.format(", integrity %,.0f", created.maxIntegrity) : "",
                upkeep > 0.0 ? String.format(", upkeep %,.1f magicules/s", upkeep) : "",
                created.buffSkills.isEmpty() ? "" : ", empowered by " + String.join(", ", created.buffSkills)))
                .method_27692(class_124.field_1075), true);
        // The new id becomes the command result.
        return created.id;
    }

    /** Did the caster mark their corners in the current dimension? */
    private static boolean sameCornerDim(class_3222 player, class_3218 level) {
        // False for a null player or when no corners were recorded, because then the map returns
        // null and `equals` fails.
        return player != null && level.method_27983().method_29177().toString()
                .equals(PENDING_DIMENSION.get(player.method_5667()));
    }

    /**
     * Removes both entries so no dimension is left behind without its corners.
     */
    private static void clearCorners(class_3222 player) {
        if (player != null) {
            PENDING_CORNERS.remove(player.method_5667());
            PENDING_DIMENSION.remove(player.method_5667());
        }
    }

    /**
     * Places a panel from two explicit coordinates, with no marked corners and no magic-circle
     * cast. The source's player, possibly null, is passed as the owner.
     */
    private static int panelAt(class_2168 source, String type, class_243 c1, class_243 c2) {
        BarriersConfig config = BarriersConfig.get();
        var typeDef = config.types.get(type);
        // `equalsIgnoreCase` returns false for a null shape, so a type without a shape is rejected
        // here.
        if (typeDef == null || !"panel".equalsIgnoreCase(typeDef.shape)) {
            source.method_9213(class_2561.method_43470("'" + type + "' is not a panel barrier type"));
            return 0;
        }
        Barrier created = BarrierManager.createPanel(source.method_9225(), c1, c2, type, source.method_44023());
        if (created == null) {
            source.method_9213(class_2561.method_43470(
                    "Could not form the panel (corners too close on the two face axes?)"));
            return 0;
        }
        BarrierManager.playFormation(source.method_9225(), created);
        source.method_9226(() -> class_2561.method_43470("Placed " + BarrierManager.prettyName(type)
                + " panel barrier #" + created.id), true);
        return created.id;
    }

    /**
     * Looks up the barrier by id across all dimensions, not just the caller's.
     */
    private static int remove(class_2168 source, int id) {
        Barrier barrier = BarrierManager.byId(id);
        if (barrier == null) {
            source.method_9213(class_2561.method_43470("No barrier with id " + id));
            return 0;
        }
        // /barrier remove is for the barrier's owner (or a permission-2 op).
        class_3222 caster = source.method_44023();
        // Ownership is tested with `isOwner`; a permission-level-2 source passes regardless,
        // including a console with no player.
        boolean allowed = (caster != null && barrier.isOwner(caster.method_5667()))
                || source.method_9259(2);
        if (!allowed) {
            source.method_9213(class_2561.method_43470("Only the barrier's owner (or an op) can dispel it"));
            return 0;
        }
        // Uses `dispel`, the same call `removeAll` uses.
        BarrierManager.dispel(barrier);
        source.method_9226(() -> class_2561.method_43470("Barrier #" + id + " dispelled"), true);
        return 1;
    }

    /** Dispels every barrier the caller owns, in every dimension; ops instead sweep every
     *  barrier. Barriers that are already fading are skipped. */
    private static int removeAll(class_2168 source) {
        // For ops the caster stays null and is never dereferenced, because the `op ||` test
        // short-circuits.
        boolean op = source.method_9259(2);
        class_3222 caster = op ? null : source.method_44023();
        // A non-op source without a player owns nothing, so it returns 0 without a message.
        if (!op && caster == null) return 0;
        int dispelled = 0;
        // Iterates over a copy because `dispel` can change the manager's list.
        for (Barrier barrier : List.copyOf(BarrierManager.all())) {
            // Fading barriers are skipped, so they are neither dispelled again nor counted.
            if (BarrierManager.isFading(barrier)) continue; // already unwinding
            if (op || barrier.isOwner(caster.method_5667())) {
                BarrierManager.dispel(barrier);
                dispelled++;
            }
        }
        int total = dispelled;
        // A count of zero is reported as an error, with different text for ops and owners.
        if (dispelled == 0) {
            source.method_9213(class_2561.method_43470(op
                    ? "No barriers to remove."
                    : "You don't own any barriers. (Ops can /barrier remove all globally)"));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Dispelled " + total
                + (op ? " barriers (all dimensions)." : " of your barriers")), true);
        return dispelled;
    }

    /**
     * Looks up the barrier by id. The parser already rejects negative amounts; 0 passes and still
     * prints the integrity line.
     */
    private static int damage(class_2168 source, int id, double amount) {
        Barrier barrier = BarrierManager.byId(id);
        if (barrier == null) {
            source.method_9213(class_2561.method_43470("No barrier with id " + id));
            return 0;
        }
        // A max integrity of 0 or less marks an indestructible barrier, the same rule `describe`
        // and `create` use.
        if (barrier.maxIntegrity <= 0.0) {
            source.method_9213(class_2561.method_43470("Barrier #" + id + " is indestructible."));
            return 0;
        }
        BarrierManager.damage(barrier, amount);
        // Integrity is clamped at 0 for display, since damage can drive it negative, and then
        // passed through `roundHealth`.
        source.method_9226(() -> class_2561.method_43470(String.format("Barrier #%d integrity: %,.0f/%,.0f",
                id, BarrierManager.roundHealth(Math.max(0.0, barrier.integrity)), barrier.maxIntegrity)), true);
        return 1;
    }

    /**
     * Lists every barrier in every dimension and returns how many there are, or 0 when there are
     * none.
     */
    private static int list(class_2168 source) {
        List<Barrier> barriers = BarrierManager.all();
        if (barriers.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No active barriers"), false);
            return 0;
        }
        for (Barrier barrier : barriers) {
            source.method_9226(() -> describe(barrier), false);
        }
        return barriers.size();
    }

    /**
     * Checks only the source's current level and position, and returns how many barriers contain
     * it.
     */
    private static int info(class_2168 source) {
        class_3218 level = source.method_9225();
        List<Barrier> here = BarrierManager.at(level, source.method_9222());
        if (here.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("You are not inside any barrier")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        for (Barrier barrier : here) {
            source.method_9226(() -> describe(barrier), false);
        }
        return here.size();
    }

    /** One chat line per barrier: id, type and shape, then dimension, size, position, integrity, upkeep and owners. */
    private static class_2561 describe(Barrier barrier) {
        // The type definition is null when the barrier's type is gone from the config, for example
        // after a reload. Upkeep then counts as 0 and is left out of the line.
        var type = BarrierManager.typeDef(barrier);
        // The `+` binds inside the else branch, so the layer suffix is added only to finite
        // integrity, for example `1,200/2,000 (layer 2/3)`. Indestructible barriers show just the
        // infinity sign.
        String integrity = barrier.maxIntegrity <= 0.0
                ? "\u221E" : String.format("%,.0f/%,.0f", BarrierManager.roundHealth(Math.max(0.0, barrier.integrity)), barrier.maxIntegrity)
                + (barrier.layerCount > 1 ? String.format(" (layer %d/%d)", barrier.layersRemaining, barrier.layerCount) : "");
        double upkeep = type == null ? 0.0 : BarrierManager.upkeepPerSecond(type, barrier);

        // An empty owner name prints as "-", and the co-owner is joined with " & " only when
        // present.
        String owners = barrier.ownerName.isEmpty() ? "-" : barrier.ownerName;
        if (!barrier.coOwnerName.isEmpty()) owners += " & " + barrier.coOwnerName;
        return class_2561.method_43470(String.format("#%d %s (%s)", barrier.id,
                BarrierManager.prettyName(barrier.type), barrier.shapeName()))
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(String.format("  [%s] size=%.0f @ %.0f/%.0f/%.0f  integrity %s%s  owner %s",
                barrier.dimension, barrier.radius, barrier.x, barrier.y, barrier.z, integrity,
                upkeep > 0.0 ? String.format("  upkeep %,.1f/s", upkeep) : "", owners))
                .method_27692(class_124.field_1080));
    }

    // ---- no-barrier zones ---------------------------------------------------------

    /** Box of +-radius blocks on X and Z around the caster, spanning the level's full build height. */
    private static int zoneAddAround(class_2168 source, String name, int radius) {
        // The caller's position is turned into a block position. X and Z span ±radius around it,
        // so radius 16 at X 100 gives 84 to 116. The vertical range runs from `method_31607()` to
        // `method_31600()` of the level.
        class_3218 level = source.method_9225();
        class_2338 center = class_2338.method_49638(source.method_9222());
        return zoneAdd(source, name, level,
                new class_2338(
                        center.method_10263() - radius, level.method_31607(), center.method_10260() - radius),
                new class_2338(
                        center.method_10263() + radius, level.method_31600(), center.method_10260() + radius));
    }

    /**
     * Both corners are taken as given; the dimension is always the caller's current level.
     */
    private static int zoneAddCorners(class_2168 source, String name,
                                      class_2338 from, class_2338 to) {
        return zoneAdd(source, name, source.method_9225(), from, to);
    }

    /**
     * Adds a zone or replaces one with the same name, recording the caller's current dimension.
     */
    private static int zoneAdd(class_2168 source, String rawName, class_3218 level,
                               class_2338 from, class_2338 to) {
        // Names are trimmed and lower-cased, so "Spawn" and " spawn" refer to the same zone.
        String name = rawName.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            source.method_9213(class_2561.method_43470("Give the zone a name"));
            return 0;
        }
        // Checked before `putZone` so the reply can say whether an existing zone of that name was
        // replaced.
        boolean updated = BarrierManager.zones().stream().anyMatch(z -> z.name.equals(name));
        BarrierZone zone = BarrierZone.of(name, level.method_27983().method_29177().toString(), from, to);
        BarrierManager.putZone(zone);
        source.method_9226(() -> class_2561.method_43470((updated ? "Updated" : "Added")
                + " no-barrier zone '" + name + "' (" + zone.sizeText() + " blocks)")
                .method_27692(class_124.field_1075), true);
        return 1;
    }

    private static int zoneRemove(class_2168 source, String rawName) {
        // Normalised the same way as `zoneAdd`, so any capitalisation removes the zone.
        String name = rawName.trim().toLowerCase(Locale.ROOT);
        if (!BarrierManager.removeZone(name)) {
            source.method_9213(class_2561.method_43470("No no-barrier zone called '" + name + "'"));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Removed no-barrier zone '" + name + "'")
                .method_27692(class_124.field_1075), true);
        return 1;
    }

    /**
     * Prints a header with the count, then one line per zone, and returns the count.
     */
    private static int zoneList(class_2168 source) {
        List<BarrierZone> zones = BarrierManager.zones();
        if (zones.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No no-barrier zones").method_27692(class_124.field_1080), false);
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("No-barrier zones (" + zones.size() + "):")
                .method_27692(class_124.field_1075), false);
        for (BarrierZone zone : zones) {
            source.method_9226(() -> class_2561.method_43470("  " + zone.name + "  " + zone.dimension
                            + "  " + zone.cornersText() + "  (" + zone.sizeText() + ")")
                    .method_27692(class_124.field_1080), false);
        }
        return zones.size();
    }

    /**
     * Matches zones containing the source position in its current level; overlapping zones are all
     * listed.
     */
    private static int zoneHere(class_2168 source) {
        List<BarrierZone> here = BarrierManager.zonesAt(
                source.method_9225(), source.method_9222());
        if (here.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("You are not standing in a no-barrier zone")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        String names = String.join(", ", here.stream().map(z -> z.name).toList());
        source.method_9226(() -> class_2561.method_43470("In no-barrier zone(s): " + names)
                .method_27692(class_124.field_1054), false);
        return here.size();
    }

    /**
     * The order matters: configs are re-read first so every `get()` below returns the new values,
     * and the pulse handler is reset before anchored barriers are re-primed.
     */
    private static int reload(class_2168 source) {
        // Re-read every config file, then resync to clients.
        DravoVik.reloadConfigs();
        BarriersConfig config = BarriersConfig.get();
        AnchorBarriersConfig anchorCfg = AnchorBarriersConfig.get();
        // Resets the pulse handler's state before the anchored barriers below are re-primed or
        // removed.
        BarrierPulseHandler.reset();
        if (source.method_9211() != null) {
            // Re-prime every anchored barrier whose loaded anchor still owns it under the new
            // config; collapse the rest.
            for (Barrier barrier : List.copyOf(BarrierManager.all())) {
                // Only anchored barriers are checked; the others keep running under the new type
                // definitions.
                if (!barrier.anchored) continue;
                // Looks for the level whose id matches the barrier's dimension and where the
                // anchor position passes `method_22340`. If no level qualifies, the barrier is
                // left untouched.
                for (class_3218 level : source.method_9211().method_3738()) {
                    if (!level.method_27983().method_29177().toString().equals(barrier.dimension)
                            || !level.method_22340(class_2338.method_10092(barrier.anchorPos))) {
                        continue;
                    }
                    class_2586 be = level.method_8321(
                            class_2338.method_10092(barrier.anchorPos));
                    // The barrier collapses when anchors are disabled, when the anchor position no
                    // longer holds a `BarrierAnchorBlockEntity`, or when that anchor does not own
                    // this barrier. Otherwise it is re-primed.
                    if (!anchorCfg.enabled || !(be instanceof BarrierAnchorBlockEntity anchor)
                            || !anchor.ownsBarrier(barrier)) {
                        BarrierPulseHandler.removeImmediately(source.method_9211(), barrier,
                                BarrierEvents.RemoveCause.COLLAPSED, true);
                    } else {
                        BarrierPulseHandler.primeAnchoredBarrier(level, barrier);
                    }
                    // Only one level can match a dimension id, so the search stops after it.
                    break;
                }
            }
        }
        // Runs after removals and re-priming so the next sync reflects the barriers' new state.
        BarrierSync.invalidate();
        if (source.method_9211() != null) {
            // Resend the guide config to every online player.
            GuideConfigPayload guide = GuideConfigPayload.snapshot();
            // Each online player gets the same snapshot, taken once after the reload.
            for (class_3222 online : source.method_9211().method_3760().method_14571()) {
                Net.toPlayer(online, guide);
            }
            // Resync the skill and magic TOMLs to clients.
            ManasConfigNetwork.syncToClients(BarrierSkillConfig.class);
            ManasConfigNetwork.syncToClients(BarrierMagicConfig.class);
        }
        // The summary lists the type names read from the freshly reloaded barrier config.
        source.method_9226(() -> class_2561.method_43470("Reloaded dravovik configs ("
                + config.types.size() + " barrier types: " + String.join(", ", config.types.keySet())
                + " + custom_barriers.json + anchor_barriers.json + the skill and magic TOMLs)"), true);
        return 1;
    }
}

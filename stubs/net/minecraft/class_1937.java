// Stand-in for Minecraft's Level (class_1937): one dimension's entities, blocks, block entities and time.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_1922 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 =
            class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", "overworld"));

    /** Sound listeners (where the sound mixin / NeoForge sound event sit); one returning true cancels. */
    @FunctionalInterface
    public interface SoundHook {
        boolean cancel(class_1937 level, @Nullable class_1657 except, double x, double y, double z,
                class_6880<class_3414> sound, class_3419 source, float volume, float pitch);
    }

    public static final List<SoundHook> SOUND_HOOKS = new ArrayList<>();
    /** Entity-join listeners (Architectury EntityEvent.ADD, NeoForge EntityJoinLevelEvent); true cancels the add. */
    public static final List<BiPredicate<class_1297, class_1937>> ENTITY_JOIN_HOOKS = new ArrayList<>();

    private final class_5321<class_1937> dimension;
    /** isClientSide */
    public final boolean field_9236;
    private final class_5819 random = class_5819.method_43047();
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final Map<Integer, class_1297> entitiesById = new HashMap<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final Set<class_2338> signals = new HashSet<>();
    protected long gameTime;

    protected class_1937(class_5321<class_1937> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.field_9236 = clientSide;
    }

    /** A client-side overworld. */
    protected class_1937() {
        this(field_25179, true);
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public boolean method_8608() {
        return field_9236;
    }

    @Nullable
    public MinecraftServer method_8503() {
        return null;
    }

    public long method_8510() {
        return gameTime;
    }

    public class_5819 method_8409() {
        return random;
    }

    public class_8109 method_48963() {
        return class_8109.INSTANCE;
    }

    public int method_31607() {
        // Fixed build limits here. In the game they come from the dimension's type.
        return -64;
    }

    public int method_31600() {
        return 320;
    }

    /** isLoaded: every chunk inside the world's bounds counts as loaded. */
    public boolean method_22340(class_2338 pos) {
        return pos.method_10264() >= method_31607() && pos.method_10264() < method_31600()
                && Math.abs(pos.method_10263()) < 30_000_000 && Math.abs(pos.method_10260()) < 30_000_000;
    }

    // ---- entities ----

    /** addFreshEntity: the join hooks may refuse it. */
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481()) {
            return false;
        }
        for (BiPredicate<class_1297, class_1937> hook : List.copyOf(ENTITY_JOIN_HOOKS)) {
            if (hook.test(entity, this)) {
                return false;
            }
        }
        addEntity(entity);
        return true;
    }

    /** Puts an entity in this level without the join hooks (players, moves between levels). */
    public void addEntity(class_1297 entity) {
        if (entity.method_37908() != this) {
            if (entity.method_37908() != null) {
                entity.method_37908().removeEntity(entity);
            }
            entity.setLevel(this);
        }
        entities.put(entity.method_5667(), entity);
        entitiesById.put(entity.method_5628(), entity);
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5667(), entity);
        entitiesById.remove(entity.method_5628(), entity);
    }

    /** getAllEntities, in the order they were added. */
    public Iterable<class_1297> method_27909() {
        return List.copyOf(entities.values());
    }

    @Nullable
    public class_1297 method_8469(int id) {
        return entitiesById.get(id);
    }

    @Nullable
    class_1297 entity(@Nullable UUID uuid) {
        return uuid == null ? null : entities.get(uuid);
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (e instanceof class_1657 p) {
                players.add(p);
            }
        }
        return players;
    }

    /** getEntitiesOfClass */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities.values()) {
            if (type.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    /** getEntities(except, box, filter) */
    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        return method_8390(class_1297.class, box, e -> e != except && filter.test(e));
    }

    /** hasNearbyAlivePlayer */
    public boolean method_18458(double x, double y, double z, double range) {
        class_243 at = new class_243(x, y, z);
        for (class_1657 p : method_18456()) {
            // A negative range here acts like its positive value. In the game's method a negative
            // range matches a player at any distance.
            if (p.method_5805() && !p.method_7325() && p.method_19538().method_1025(at) < range * range) {
                return true;
            }
        }
        return false;
    }

    // ---- blocks ----

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /** setBlock: the old block's removal hook, a new block entity if the block has one, the new block's place hook. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2338 at = pos.method_10062();
        class_2680 old = method_8320(at);
        if (old == state) {
            return false;
        }
        if (state.method_26215()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        class_2586 kept = blockEntities.get(at);
        if (kept != null && old.method_27852(state.method_26204())) {
            kept.method_31664(state);
        }
        old.method_26204().method_9536(old, this, at, state, false);
        if (state.method_26204() instanceof class_2237 entityBlock && !old.method_27852(state.method_26204())) {
            class_2586 be = entityBlock.method_10123(at, state);
            if (be != null) {
                method_8438(be);
            }
        }
        state.method_26204().method_9615(state, this, at, old, false);
        // Only bit 1 of the flags is read here, for neighbour updates. The game also reads other
        // bits, such as 2, which sends the change to clients.
        if ((flags & 1) != 0) {
            notifyNeighbors(at, state.method_26204());
        }
        return true;
    }

    private void notifyNeighbors(class_2338 pos, class_2248 changed) {
        for (class_2350 dir : class_2350.values()) {
            class_2338 next = pos.method_10093(dir);
            class_2680 there = blocks.get(next);
            if (there != null) {
                there.method_26204().method_9612(there, this, next, changed, pos, false);
            }
        }
    }

    /** A redstone signal at pos, on or off, as a powered neighbour would give (tests and the host use it). */
    public void setSignal(class_2338 pos, boolean on) {
        boolean changed = on ? signals.add(pos.method_10062()) : signals.remove(pos);
        if (changed) {
            notifyNeighbors(pos, method_8320(pos).method_26204());
        }
    }

    /** hasNeighborSignal */
    public boolean method_49803(class_2338 pos) {
        // A signal set at pos itself counts here. The game's method asks only the six neighbours
        // for power.
        if (signals.contains(pos)) {
            return true;
        }
        for (class_2350 dir : class_2350.values()) {
            if (signals.contains(pos.method_10093(dir))) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** setBlockEntity */
    public void method_8438(class_2586 be) {
        be.method_31662(this);
        blockEntities.put(be.method_11016().method_10062(), be);
    }

    /** removeBlockEntity */
    public void method_8544(class_2338 pos) {
        class_2586 be = blockEntities.remove(pos);
        if (be != null) {
            be.method_11012();
        }
    }

    /** Block entities whose block position lies in chunk (cx, cz). */
    Set<class_2338> blockEntitiesIn(int cx, int cz) {
        Set<class_2338> out = new HashSet<>();
        for (class_2338 pos : blockEntities.keySet()) {
            if (pos.method_10263() >> 4 == cx && pos.method_10260() >> 4 == cz) {
                out.add(pos);
            }
        }
        return out;
    }

    /** getHeight: one above the highest non-air block of the column, else the bottom. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored, and every stored block counts. In the game the types
        // differ; for example, one of them skips leaves.
        int top = method_31607();
        for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
            class_2338 p = e.getKey();
            if (p.method_10263() == x && p.method_10260() == z && p.method_10264() + 1 > top) {
                top = p.method_10264() + 1;
            }
        }
        return top;
    }

    /** noCollision: only blocks collide here, each a full cube. */
    public boolean method_8587(@Nullable class_1297 entity, class_238 box) {
        return !anyBlockIn(box, s -> !s.method_26215());
    }

    /** containsAnyLiquid */
    public boolean method_22345(class_238 box) {
        return anyBlockIn(box, s -> !s.method_26227().method_15769());
    }

    private boolean anyBlockIn(class_238 box, Predicate<class_2680> test) {
        int x0 = (int) Math.floor(box.field_1323);
        int y0 = (int) Math.floor(box.field_1322);
        int z0 = (int) Math.floor(box.field_1321);
        int x1 = (int) Math.ceil(box.field_1320);
        int y1 = (int) Math.ceil(box.field_1325);
        int z1 = (int) Math.ceil(box.field_1324);
        long volume = (long) (x1 - x0) * (y1 - y0) * (z1 - z0);
        if (volume > blocks.size()) {
            for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
                class_2338 p = e.getKey();
                if (p.method_10263() >= x0 && p.method_10263() < x1 && p.method_10264() >= y0 && p.method_10264() < y1
                        && p.method_10260() >= z0 && p.method_10260() < z1 && test.test(e.getValue())) {
                    return true;
                }
            }
            return false;
        }
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    class_2680 s = blocks.get(new class_2338(x, y, z));
                    if (s != null && test.test(s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** clip: steps along the ray and stops in the first non-air block. */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.method_17750();
        class_243 to = context.method_17747();
        class_243 delta = to.method_1020(from);
        double length = delta.method_1033();
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_1019(delta.method_1021((double) i / steps));
            class_2338 pos = class_2338.method_49637(p.field_1352, p.field_1351, p.field_1350);
            if (!method_8320(pos).method_26215()) {
                // The face is always up here, and the context's block and fluid modes are not
                // read. The game's clip reports the face the ray enters through.
                return new class_3965(p, class_2350.field_11036, pos, false);
            }
        }
        return class_3965.method_17778(to, class_2350.field_11036, class_2338.method_49637(to.field_1352, to.field_1351, to.field_1350));
    }

    // ---- sounds: sent to the players in range; particles: nothing to draw ----

    public void method_43128(@Nullable class_1657 except, double x, double y, double z, class_3414 sound,
            class_3419 source, float volume, float pitch) {
        playSound(except, x, y, z, class_6880.direct(sound), source, volume, pitch);
    }

    /** Runs the sound hooks; a sound nobody cancels goes, as a sound packet, to the other players in range. */
    public void playSound(@Nullable class_1657 except, double x, double y, double z, class_6880<class_3414> sound,
            class_3419 source, float volume, float pitch) {
        for (SoundHook hook : SOUND_HOOKS) {
            if (hook.cancel(this, except, x, y, z, sound, source, volume, pitch)) {
                return;
            }
        }
        // A variable-range sound reaches 16 blocks, further when louder than 1.
        double range = 16.0 * Math.max(1.0F, volume);
        class_2767 packet = new class_2767(sound, source, x, y, z, volume, pitch, random.method_43055());
        class_243 at = new class_243(x, y, z);
        for (class_1657 p : method_18456()) {
            if (p != except && p instanceof class_3222 sp && p.method_19538().method_1025(at) <= range * range) {
                sp.field_13987.method_14364(packet);
            }
        }
    }

    // ---- the blocks and block entities a world save keeps in its chunks ----

    class_2487 writeBlocks() {
        class_2499 list = new class_2499();
        for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
            class_2487 entry = new class_2487();
            entry.method_10544("pos", e.getKey().method_10063());
            entry.method_10582("block", String.valueOf(class_7923.field_41175.method_10221(e.getValue().method_26204())));
            class_2487 props = new class_2487();
            e.getValue().values().forEach((p, v) -> props.method_10582(p.method_11899(), v.name()));
            entry.method_10566("props", props);
            class_2586 be = blockEntities.get(e.getKey());
            if (be != null) entry.method_10566("be", be.method_38244(class_26.REGISTRIES));
            list.add(entry);
        }
        class_2487 tag = new class_2487();
        tag.method_10566("blocks", list);
        return tag;
    }

    /** Loads saved blocks as chunk loading does (no place hooks), and each block entity from its tag. */
    void readBlocks(class_2487 tag) {
        class_2499 list = tag.method_10554("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            class_2338 pos = class_2338.method_10092(entry.method_10537("pos"));
            class_2248 block = class_7923.field_41175.method_10223(class_2960.method_60654(entry.method_10558("block")));
            if (block == null) continue;
            class_2680 state = block.method_9564();
            for (class_2754<?> p : List.copyOf(state.values().keySet())) {
                state = withNamed(state, p, entry.method_10562("props").method_10558(p.method_11899()));
            }
            blocks.put(pos, state);
            if (block instanceof class_2237 entityBlock && entry.method_10545("be")) {
                class_2586 be = entityBlock.method_10123(pos, state);
                if (be == null) continue;
                be.method_58690(entry.method_10562("be"), class_26.REGISTRIES);
                method_8438(be);
            }
        }
    }

    private static <T extends Enum<T>> class_2680 withNamed(class_2680 state, class_2754<T> property, String name) {
        for (T value : property.method_11902().getEnumConstants()) {
            if (value.name().equals(name)) return state.method_11657(property, value);
        }
        return state;
    }

    // ---- ticking ----

    /** One game tick of this level: time, entities, block entities with tickers. */
    public void tick() {
        gameTime++;
        for (class_1297 e : List.copyOf(entities.values())) {
            if (!e.method_31481()) {
                e.levelTick();
            }
        }
        for (Map.Entry<class_2338, class_2586> e : List.copyOf(blockEntities.entrySet())) {
            class_2680 state = method_8320(e.getKey());
            if (state.method_26204() instanceof class_2237 block) {
                tickBlockEntity(block, state, e.getValue());
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(class_2237 block, class_2680 state, class_2586 be) {
        // The ticker is looked up again on every tick here. The game looks it up when the block
        // entity is set and keeps it until the block changes.
        class_5558 ticker = block.method_31645(this, state, be.method_11017());
        if (ticker != null) {
            ticker.tick(this, be.method_11016(), state, be);
        }
    }
}

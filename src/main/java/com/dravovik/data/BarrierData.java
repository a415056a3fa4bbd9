/*
 * Keeps the mod's world-wide saved state and converts it to and from a tag compound. get fetches
 * the instance through FACTORY, which builds a fresh object with the private constructor or
 * rebuilds one with load; method_75 writes it back. Between the two, callers reach the collections
 * through accessor methods that create empty per-player entries on first use and return the live
 * objects. Edits made through those objects are what the next method_75 call writes. Loading wraps
 * each entry in its own try, so one unreadable record does not stop the others from loading.
 */
package com.dravovik.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * World-persisted barrier state: barriers, per-player designer slots, saved
 * design banks, zones and ally lists.
 */
public class BarrierData extends class_18 {

    /**
     * Key under which get stores and looks up this state.
     */
    private static final String DATA_NAME = "dravovik_barriers";

    /**
     * Fresh worlds get an empty instance from the private constructor; stored data is rebuilt with
     * load.
     */
    public static final class_18.class_8645<BarrierData> FACTORY =
            new class_18.class_8645<>(BarrierData::new, BarrierData::load, null);

    final List<Barrier> barriers = new ArrayList<>();
    /**
     * Next barrier id to hand out. Ids start at 1 because 0 marks an empty slot in
     * CustomSlots.activeIds.
     */
    int nextId = 1;

    /** Per-player designer state: one design and one active barrier per slot. */
    public static class CustomSlots {
        /** Saved designs, one per slot (3 slots). */
        public final CustomPreset[] designs = {new CustomPreset(), new CustomPreset(), new CustomPreset()};
        /** Barrier id currently active in each slot (0 = none). */
        public final int[] activeIds = new int[3];

    }
    /**
     * Custom and admin designer slots share the CustomSlots shape but live in separate maps, so
     * one player can hold three of each without overlap.
     */
    final Map<UUID, CustomSlots> customSlots = new HashMap<>();
    final Map<UUID, CustomSlots> adminSlots = new HashMap<>();

    /** Saved barrier designs, per player and separately for Custom/Admin. */
    public record BankEntry(String name, CustomPreset preset) {}
    final Map<UUID, List<BankEntry>> bank = new HashMap<>();
    final Map<UUID, List<BankEntry>> adminBank = new HashMap<>();
    /**
     * Creates and stores an empty list on first call. The returned list is live, so adding or
     * removing entries changes what saveBank writes.
     */
    public List<BankEntry> bankFor(UUID player, boolean admin) {
        return (admin ? adminBank : bank).computeIfAbsent(player, id -> new ArrayList<>());
    }

    /** Owner -> ordered (member UUID -> member name) ally list. */
    final Map<UUID, LinkedHashMap<UUID, String>> allies = new HashMap<>();

    /** Per-player Custom-designer state, created on demand. */
    public CustomSlots customSlotsFor(UUID player) {
        return customSlots.computeIfAbsent(player, id -> new CustomSlots());
    }

    /**
     * Same lookup as customSlotsFor when admin is false; when it is true, it uses the separate
     * admin map. A slot entry created here is saved even if it is never edited, because saveSlots
     * does not skip defaults.
     */
    public CustomSlots slotsFor(UUID player, boolean admin) {
        return (admin ? adminSlots : customSlots).computeIfAbsent(player, id -> new CustomSlots());
    }

    /** Zones keyed by name. */
    final Map<String, BarrierZone> zones = new LinkedHashMap<>();

    /**
     * Returns the live map, so callers add and remove zones directly.
     */
    public Map<String, BarrierZone> zones() { return zones; }

    /** The owner's ally list (name keyed by UUID, preserving add order). */
    public LinkedHashMap<UUID, String> alliesOf(UUID player) {
        return allies.computeIfAbsent(player, id -> new LinkedHashMap<>());
    }

    private BarrierData() {}

    /**
     * Looks up the state under DATA_NAME in the state manager of the world that method_30002
     * returns, building it through FACTORY when absent.
     */
    public static BarrierData get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(FACTORY, DATA_NAME);
    }

    public static BarrierData load(class_2487 tag, class_7225.class_7874 registries) {
        BarrierData data = new BarrierData();
        // Any stored value below 1 is raised to 1, so a new id can never collide with the 0 that
        // means "none".
        data.nextId = Math.max(1, tag.method_10550("nextId"));
        class_2499 list = tag.method_10554("barriers", 10);
        for (int i = 0; i < list.size(); i++) {
            // A barrier that throws while loading is dropped alone; the rest of the list still
            // loads.
            try {
                data.barriers.add(Barrier.load(list.method_10602(i)));
            } catch (Exception e) {
                // Skip a corrupt barrier rather than failing to load the world.
            }
        }
        // Custom and admin data use the same readers under different keys, mirroring the writes in
        // method_75.
        loadSlots(tag.method_10554("customSlots", 10), data.customSlots);
        loadSlots(tag.method_10554("adminSlots", 10), data.adminSlots);
        loadBank(tag.method_10554("bank", 10), data.bank);
        loadBank(tag.method_10554("adminBank", 10), data.adminBank);
        class_2499 zl = tag.method_10554("zones", 10);
        for (int i = 0; i < zl.size(); i++) {
            try {
                BarrierZone z = BarrierZone.load(zl.method_10602(i));
                // Zones with blank names are dropped. With duplicate names, the later entry
                // replaces the earlier one.
                if (!z.name.isBlank()) data.zones.put(z.name, z);
            } catch (Exception ignored) {}
        }
        class_2499 al = tag.method_10554("allies", 10);
        for (int i = 0; i < al.size(); i++) {
            // If any member of an owner fails to read, that owner's whole ally list is skipped.
            // Members otherwise keep their stored order through the LinkedHashMap.
            try {
                class_2487 e = al.method_10602(i);
                LinkedHashMap<UUID, String> m = new LinkedHashMap<>();
                class_2499 ml = e.method_10554("members", 10);
                for (int j = 0; j < ml.size(); j++) {
                    class_2487 mm = ml.method_10602(j);
                    m.put(mm.method_25926("id"), mm.method_10558("name"));
                }
                data.allies.put(e.method_25926("owner"), m);
            } catch (Exception ignored) {}
        }
        return data;
    }

    // ---------------- designer slots and design bank (de)serialization ----------------

    private static void loadSlots(class_2499 list, Map<UUID, CustomSlots> into) {
        for (int i = 0; i < list.size(); i++) {
            try {
                class_2487 e = list.method_10602(i);
                CustomSlots s = new CustomSlots();
                // A missing designN key leaves that slot's fresh default preset in place, but
                // activeN is still read for every slot.
                for (int k = 0; k < s.designs.length; k++) {
                    if (e.method_10545("design" + k)) s.designs[k] = CustomPreset.load(e.method_10562("design" + k));
                    s.activeIds[k] = e.method_10550("active" + k);
                }
                // If two entries carry the same player id, the later one wins.
                into.put(e.method_25926("id"), s);
            } catch (Exception ignored) {}
        }
    }

    private static void loadBank(class_2499 list, Map<UUID, List<BankEntry>> into) {
        for (int i = 0; i < list.size(); i++) {
            try {
                class_2487 e = list.method_10602(i);
                List<BankEntry> entries = new ArrayList<>();
                class_2499 el = e.method_10554("entries", 10);
                for (int j = 0; j < el.size(); j++) {
                    class_2487 b = el.method_10602(j);
                    entries.add(new BankEntry(b.method_10558("name"), CustomPreset.load(b.method_10562("preset"))));
                }
                into.put(e.method_25926("id"), entries);
            } catch (Exception ignored) {}
        }
    }

    private static class_2499 saveBank(Map<UUID, List<BankEntry>> from) {
        class_2499 list = new class_2499();
        for (Map.Entry<UUID, List<BankEntry>> en : from.entrySet()) {
            // Empty banks, including those bankFor created only on lookup, are not written.
            if (en.getValue().isEmpty()) continue;
            class_2487 e = new class_2487();
            e.method_25927("id", en.getKey());
            class_2499 el = new class_2499();
            for (BankEntry b : en.getValue()) {
                class_2487 o = new class_2487();
                // A null name is stored as an empty string rather than passed through.
                o.method_10582("name", b.name() == null ? "" : b.name());
                o.method_10566("preset", b.preset().save());
                el.add(o);
            }
            e.method_10566("entries", el);
            list.add(e);
        }
        return list;
    }

    private static class_2499 saveSlots(Map<UUID, CustomSlots> from) {
        class_2499 list = new class_2499();
        for (Map.Entry<UUID, CustomSlots> en : from.entrySet()) {
            class_2487 e = new class_2487();
            e.method_25927("id", en.getKey());
            // Always writes three slots, matching the fixed length of CustomSlots.designs that
            // loadSlots iterates.
            for (int i = 0; i < 3; i++) {
                e.method_10566("design" + i, en.getValue().designs[i].save());
                e.method_10569("active" + i, en.getValue().activeIds[i]);
            }
            list.add(e);
        }
        return list;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // nextId is saved independently of the barrier list, so ids of skipped ephemeral barriers
        // are not handed out again after a reload.
        tag.method_10569("nextId", nextId);
        class_2499 list = new class_2499();
        for (Barrier barrier : barriers) {
            if (barrier.ephemeral) continue; // ephemeral barriers are not persisted
            list.add(barrier.save());
        }
        tag.method_10566("barriers", list);
        tag.method_10566("customSlots", saveSlots(customSlots));
        tag.method_10566("adminSlots", saveSlots(adminSlots));
        tag.method_10566("bank", saveBank(bank));
        tag.method_10566("adminBank", saveBank(adminBank));
        class_2499 zl = new class_2499();
        for (BarrierZone z : zones.values()) zl.add(z.save());
        tag.method_10566("zones", zl);
        class_2499 al = new class_2499();
        for (Map.Entry<UUID, LinkedHashMap<UUID, String>> e : allies.entrySet()) {
            // Owners with no allies are left out, so lists created by alliesOf lookups add
            // nothing.
            if (e.getValue().isEmpty()) continue;
            class_2487 o = new class_2487();
            o.method_25927("owner", e.getKey());
            class_2499 ml = new class_2499();
            for (Map.Entry<UUID, String> m : e.getValue().entrySet()) {
                class_2487 mm = new class_2487();
                mm.method_25927("id", m.getKey());
                mm.method_10582("name", m.getValue() == null ? "" : m.getValue());
                ml.add(mm);
            }
            o.method_10566("members", ml);
            al.add(o);
        }
        tag.method_10566("allies", al);
        return tag;
    }
}

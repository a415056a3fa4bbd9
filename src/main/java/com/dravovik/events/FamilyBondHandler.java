package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

/**
 * Family Bond upkeep: splits each interval's cost evenly across the owners and
 * the friendly allies standing inside (a per-ally floor is kept, so an ally
 * pays only what it can spare; the owners carry whatever remains).
 */
public final class FamilyBondHandler {
    private FamilyBondHandler() {
    }

    /**
     * Charge {@code upkeep} to {@code owners} plus the in-barrier allies.
     * Returns false if there are no shares or the owners together cannot cover
     * their due. Non–Family-Bond barriers ignore the allies: all upkeep lands
     * on the owners.
     */
    public static boolean charge(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
            List<IExistence> owners, double upkeep) {
        if (upkeep <= 0.0) {
            return true;
        }
        // Only Family Bond barriers look for helpers. Other types split the cost among the owners
        // alone.
        List<class_1309> helpers = type.familyBond ? helpers(level, barrier, type) : List.of();
        int shares = owners.size() + helpers.size();
        if (shares <= 0) {
            return false;
        }
        // Upkeep 30 with two owners and one helper gives a share of 10 each, so the owners start
        // with 20 due.
        double share = upkeep / shares;
        double ownerDue = share * owners.size();
        double floorPercent = Math.max(0.0, Math.min(1.0,
                CustomBarriersConfig.get().uniques.familyBond.allyFloorPercent));
        // Allies are charged only once the owners are known to cover the rest.
        Map<IExistence, Double> payments = new LinkedHashMap<>();
        for (class_1309 helper : helpers) {
            IExistence existence = TensuraStorages.getExistenceFrom(helper);
            if (existence == null) {
                ownerDue += share; // undrawable ally pays nothing
                continue;
            }
            // The floor is a fraction of the ally's maximum. Max 100 at 0.25 keeps 25. An ally
            // holding 32 pays 7, and the missing 3 moves to the owners.
            double floor = EnergyHelper.getMaxMagicule(helper) * floorPercent;
            double payable = Math.max(0.0, existence.getMagicule() - floor);
            double paid = Math.min(payable, share);
            if (paid > 0.0) {
                payments.put(existence, paid);
            }
            ownerDue += share - paid; // the ally's shortfall falls on the owners
        }
        // Verify the owners together can cover their due before drawing any.
        double available = owners.stream().mapToDouble(IExistence::getMagicule).sum();
        if (available < ownerDue) {
            return false;
        }
        payments.forEach((payer, paid) -> {
            payer.setMagicule(payer.getMagicule() - paid);
            payer.markDirty();
        });
        double perOwner = ownerDue / owners.size();
        double remainder = 0.0; // leftover from an owner too poor to cover their share
        for (IExistence existence : owners) {
            double due = perOwner + remainder;
            double paid = Math.min(existence.getMagicule(), due);
            existence.setMagicule(existence.getMagicule() - paid);
            remainder = due - paid; // carried onto the next owner
        }
        return true;
    }

    /** In-barrier sharers: friendly, with an existence, not the owner, capped. */
    private static List<class_1309> helpers(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type) {
        CustomBarriersConfig.Uniques.FamilyBond cfg = CustomBarriersConfig.get().uniques.familyBond;
        // A cap of zero or less turns sharing off.
        int cap = Math.max(0, cfg.maxAllies);
        if (cap <= 0) {
            return List.of();
        }
        List<class_1309> candidates = new ArrayList<>();
        for (class_1309 entity : UniqueFieldSupport.occupants(level, barrier)) {
            if (barrier.isOwner(entity.method_5667())) {
                continue;
            }
            if (!UniqueFieldSupport.isFriendly(barrier, type, entity)) {
                continue;
            }
            if (TensuraStorages.getExistenceFrom(entity) == null) {
                continue; // nothing to power the bond with
            }
            candidates.add(entity);
        }
        // Nearest first; player-preference just floats players above mobs.
        if (candidates.size() <= cap && !cfg.preferPlayers) {
            return candidates;
        }
        Comparator<class_1309> order = Comparator
                .comparing((class_1309 e) -> (cfg.preferPlayers && e instanceof class_1657) ? 0 : 1)
                .thenComparingDouble(e -> e.method_19538().method_1025(barrier.center()));
        candidates.sort(order);
        // Players come first when preferred, then the rest by distance to the centre, cut to the
        // cap.
        return candidates.subList(0, Math.min(cap, candidates.size()));
    }
}

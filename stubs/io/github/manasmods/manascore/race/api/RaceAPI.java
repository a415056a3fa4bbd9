// Stand-in for ManasCore's RaceAPI: the race held per entity.
package io.github.manasmods.manascore.race.api;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_2378;

public final class RaceAPI {
    private static final class_5321<class_2378<ManasRace>> KEY =
            class_5321.method_29180(class_2960.method_60655("manascore", "races"));
    private static final Map<class_1309, RaceStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private RaceAPI() {
    }

    public static class_5321<class_2378<ManasRace>> getRaceRegistryKey() {
        return KEY;
    }

    public static RaceStorage getRaceFrom(class_1309 entity) {
        return STORAGES.computeIfAbsent(entity, e -> new RaceStorage());
    }

    public static final class RaceStorage {
        private ManasRaceInstance race;

        public Optional<ManasRaceInstance> getRace() {
            return Optional.ofNullable(race);
        }

        public void setRace(ManasRaceInstance race) {
            this.race = race;
        }
    }
}

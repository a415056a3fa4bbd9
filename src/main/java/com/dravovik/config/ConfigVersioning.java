package com.dravovik.config;

import com.dravovik.DravoVik;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps an older config file readable by a newer jar by filling in the fields it does not have, and
 * keeps a copy of a file written by another version.
 */
public final class ConfigVersioning {

    /** The schema version this jar writes. */
    public static final String CURRENT = "3.0.0";

    private ConfigVersioning() {}

    /**
     * Fill every non-primitive field the loaded object left null with the value the defaults object
     * holds, recursing into nested config objects.
     */
    public static void fillDefaults(Object loaded, Object defaults) {
        // Objects of different classes are left as they are, so a field is never set from an
        // unrelated type.
        if (loaded == null || defaults == null || loaded.getClass() != defaults.getClass()) {
            return;
        }
        for (Field field : loaded.getClass().getFields()) {
            int mods = field.getModifiers();
            // Primitives cannot be null, so there is nothing to fill. Static and final fields are
            // not per-file data.
            if (Modifier.isStatic(mods) || Modifier.isFinal(mods) || field.getType().isPrimitive()) {
                continue;
            }
            try {
                Object mine = field.get(loaded);
                Object theirs = field.get(defaults);
                if (mine == null) {
                    if (theirs != null) {
                        // Assigns the defaults object's value by reference, not a copy.
                        field.set(loaded, theirs);
                    }
                } else if (theirs != null && isOurs(field.getType())) {
                    // Only nested config classes are recursed into; collections and maps are left as read.
                    fillDefaults(mine, theirs);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A failed fill must not stop the config from loading.
            }
        }
    }

    /**
     * Matches by package prefix, so nested classes such as BarriersConfig$BarrierType count as
     * ours.
     */
    private static boolean isOurs(Class<?> type) {
        return type.getName().startsWith("com.dravovik.config.");
    }

    /**
     * Keep a copy of the file, named for the version it came from. An existing backup for that
     * version is kept as it is.
     */
    public static void backup(Path file, String fromVersion) {
        if (fromVersion == null || fromVersion.isBlank() || !Files.exists(file)) {
            return;
        }
        // For example, barriers.json from version 2.1.0 gives barriers.json.2.1.0.bak.
        Path copy = file.resolveSibling(file.getFileName() + "." + fromVersion + ".bak");
        // The first backup from each version is kept and never overwritten.
        if (Files.exists(copy)) {
            return;
        }
        try {
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            DravoVik.LOGGER.warn(
                    "[DravoVik] Could not back up {}: {}", file, e.getMessage());
        }
    }

    /**
     * Fills missing fields, backs up a file written by another version and returns the current version.
     *
     * @param storedVersion what the file itself said
     */
    public static String upgrade(Path file, Object loaded, Object defaults, String storedVersion) {
        fillDefaults(loaded, defaults);
        // A null stored version also differs from CURRENT; backup then returns without copying.
        if (!CURRENT.equals(storedVersion)) {
            // Only a file written by another version gets backed up.
            backup(file, storedVersion);
        }
        // Always returned, whether or not a backup was made.
        return CURRENT;
    }
}

/*
 * Holds the latest set of mate UUIDs, replaced whole by accept or clear; isMate copies the
 * volatile field to a local so both its checks use one set.
 */
package com.dravovik.client;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;

/** The latest received set of veil mate UUIDs. */
public final class ClientVeilMates
{
    private ClientVeilMates() {}

    private static volatile Set<UUID> mates = Set.of();

    public static void accept(Set<UUID> incoming)
    {
        mates = incoming;
    }

    public static boolean isMate(class_1297 entity)
    {
        Set<UUID> current = mates;
        return !current.isEmpty() && current.contains(entity.method_5667());
    }

    public static void clear()
    {
        mates = Set.of();
    }
}

// Stand-in for Minecraft's ServerChunkCache (class_3215): chunk tickets (kept, queryable) and loaded chunks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_3215 {
    /** One region ticket held on a chunk. */
    public record Ticket(class_3230<?> type, class_1923 chunk, int distance, Object key) {
    }

    private final class_3218 level;
    private final List<Ticket> tickets = new ArrayList<>();

    class_3215(class_3218 level) {
        this.level = level;
    }

    /** addRegionTicket: an equal ticket already held is not added twice. */
    public <T> void method_17297(class_3230<T> type, class_1923 chunk, int distance, T key) {
        Ticket ticket = new Ticket(type, chunk, distance, key);
        if (!tickets.contains(ticket)) tickets.add(ticket);
    }

    /** removeRegionTicket: drops one matching ticket. */
    public <T> void method_17300(class_3230<T> type, class_1923 chunk, int distance, T key) {
        tickets.remove(new Ticket(type, chunk, distance, key));
    }

    /** The tickets held now, oldest first. */
    public List<Ticket> tickets() {
        return List.copyOf(tickets);
    }

    /** getChunkNow: every chunk is there in the stand-in. */
    @Nullable
    public class_2818 method_21730(int x, int z) {
        return new class_2818(level, new class_1923(x, z));
    }
}

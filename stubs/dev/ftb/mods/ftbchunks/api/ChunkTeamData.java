// Stand-in for FTB Chunks' ChunkTeamData: a claiming team's members and allies, as a run or test sets them.
package dev.ftb.mods.ftbchunks.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class ChunkTeamData {
    private final Set<UUID> members = new HashSet<>();
    private final Set<UUID> allies = new HashSet<>();

    public Set<UUID> members() {
        return members;
    }

    public Set<UUID> allies() {
        return allies;
    }

    public boolean isTeamMember(UUID player) {
        return members.contains(player);
    }

    public boolean isAlly(UUID player) {
        return allies.contains(player);
    }
}

// Stand-in for FTB Chunks' ClaimedChunk: a chunk held by a team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public record ClaimedChunk(ChunkDimPos pos, ChunkTeamData teamData) {
    public ChunkTeamData getTeamData() {
        return teamData;
    }
}

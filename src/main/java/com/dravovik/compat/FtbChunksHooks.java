package com.dravovik.compat;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Isolated FTB Chunks references, so this class is only loaded once the mod is known to be
 * present. {@code available()} touches the API early so a missing or changed API fails there.
 */
final class FtbChunksHooks {

    private FtbChunksHooks() {}

    static void available() {
        FTBChunksAPI.api();
    }

    static boolean isForeignClaim(class_3218 level, class_2338 pos, class_3222 player) {
        // Until the claim manager is loaded there is no claim data, so the position counts as
        // unclaimed.
        if (!FTBChunksAPI.api().isManagerLoaded()) return false;

        ClaimedChunk chunk = FTBChunksAPI.api().getManager()
                .getChunk(new ChunkDimPos(level.method_27983(), pos.method_10263() >> 4, pos.method_10260() >> 4));
        if (chunk == null) return false;

        ChunkTeamData team = chunk.getTeamData();
        if (team == null) return false;
        // Foreign only when the player is neither a member of the owning team nor an ally.
        return !team.isTeamMember(player.method_5667()) && !team.isAlly(player.method_5667());
    }
}

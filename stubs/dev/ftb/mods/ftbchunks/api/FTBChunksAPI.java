// Stand-in for FTB Chunks' FTBChunksAPI: the claim manager, holding the claims a run or test makes.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps claims in one shared in-memory map, with no saving, teams or permission checks.
 */
public final class FTBChunksAPI {
    private static final API API = new API();

    private FTBChunksAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();
        /**
         * The manager counts as loaded from the start, and setManagerLoaded is a switch that FTB
         * Chunks' own API does not offer.
         */
        private boolean managerLoaded = true;

        public boolean isManagerLoaded() {
            return managerLoaded;
        }

        public void setManagerLoaded(boolean loaded) {
            managerLoaded = loaded;
        }

        public ClaimedChunkManager getManager() {
            return manager;
        }
    }

    public static final class ClaimedChunkManager {
        private final Map<ChunkDimPos, ClaimedChunk> claims = new HashMap<>();

        public ClaimedChunk getChunk(ChunkDimPos pos) {
            return claims.get(pos);
        }

        public ClaimedChunk claim(ChunkDimPos pos, ChunkTeamData team) {
            ClaimedChunk chunk = new ClaimedChunk(pos, team);
            claims.put(pos, chunk);
            return chunk;
        }

        public void unclaim(ChunkDimPos pos) {
            claims.remove(pos);
        }
    }
}

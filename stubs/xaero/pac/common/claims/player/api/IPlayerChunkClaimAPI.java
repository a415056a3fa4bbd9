// Stand-in for Open Parties and Claims' IPlayerChunkClaimAPI: who owns a claimed chunk.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

@FunctionalInterface
public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();
}

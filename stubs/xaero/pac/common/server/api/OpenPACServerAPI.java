// Stand-in for Open Parties and Claims' OpenPACServerAPI: per-server claims and parties that a run or test sets.
package xaero.pac.common.server.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.parties.party.api.IServerPartyAPI;

/**
 * Keeps one claims manager and one party manager per server, made on the first get and held in a
 * weak map; claims are found by dimension and chunk (block x 17 >> 4 gives chunk 1), and parties
 * by scanning their members.
 */
public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();

    private final ClaimsManager claims = new ClaimsManager();
    private final PartyManager parties = new PartyManager();

    private OpenPACServerAPI() {
    }

    public static OpenPACServerAPI get(MinecraftServer server) {
        return server == null ? null : APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public ClaimsManager getServerClaimsManager() {
        return claims;
    }

    public PartyManager getPartyManager() {
        return parties;
    }

    public static final class ClaimsManager {
        private final Map<String, IPlayerChunkClaimAPI> claims = new HashMap<>();

        private static String key(class_2960 dimension, int chunkX, int chunkZ) {
            return dimension + "|" + chunkX + "|" + chunkZ;
        }

        public IPlayerChunkClaimAPI get(class_2960 dimension, class_2338 pos) {
            return claims.get(key(dimension, pos.method_10263() >> 4, pos.method_10260() >> 4));
        }

        public void claim(class_2960 dimension, int chunkX, int chunkZ, UUID owner) {
            claims.put(key(dimension, chunkX, chunkZ), () -> owner);
        }

        public void unclaim(class_2960 dimension, int chunkX, int chunkZ) {
            claims.remove(key(dimension, chunkX, chunkZ));
        }
    }

    public static final class PartyManager {
        private final List<IServerPartyAPI> parties = new ArrayList<>();

        public IServerPartyAPI createParty(UUID owner) {
            IServerPartyAPI party = new IServerPartyAPI(UUID.randomUUID());
            party.members().add(owner);
            parties.add(party);
            return party;
        }

        public IServerPartyAPI getPartyByMember(UUID player) {
            for (IServerPartyAPI party : parties) {
                if (party.getMemberInfo(player) != null) return party;
            }
            return null;
        }
    }
}

package com.dravovik.compat;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.parties.party.api.IServerPartyAPI;

/**
 * Isolated Open Parties and Claims references, mirroring {@link FtbChunksHooks}: if this API
 * changes, claim-aware breaking degrades while the rest keeps working.
 */
final class OpenPacHooks {

    private OpenPacHooks() {}

    /** Touches the API class so a missing API fails here. */
    static void available() {
        // The class literal forces the API class to load; a class name is never empty, so the
        // throw is never reached.
        if (OpenPACServerAPI.class.getName().isEmpty()) throw new IllegalStateException("unreachable");
    }

    static boolean isForeignClaim(class_3218 level, class_2338 pos, class_3222 player) {
        OpenPACServerAPI api = OpenPACServerAPI.get(level.method_8503());
        // Without an API instance for this server there are no claims to consult.
        if (api == null) return false;

        IPlayerChunkClaimAPI claim = api.getServerClaimsManager()
                .get(level.method_27983().method_29177(), pos);
        if (claim == null) return false;

        UUID owner = claim.getPlayerId();
        if (owner == null || owner.equals(player.method_5667())) return false; // no owner, or your own

        // Party lookups use the player's UUID; the owner is checked against the player's party
        // before any alliance.
        IServerPartyAPI party = api.getPartyManager().getPartyByMember(player.method_5667());
        if (party == null) return true; // not in any party, so the claim is someone else's
        if (party.getMemberInfo(owner) != null) return false; // your party owns this ground
        IServerPartyAPI ownerParty = api.getPartyManager().getPartyByMember(owner);
        // The owner is foreign when they have no party or their party is not an ally of the
        // player's.
        return ownerParty == null || !party.isAlly(ownerParty.getId());
    }
}

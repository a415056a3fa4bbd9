// Stand-in for Open Parties and Claims' IServerPartyAPI: a party's id, members and allied parties.
package xaero.pac.common.server.parties.party.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class IServerPartyAPI {
    private final UUID id;
    private final Set<UUID> members = new HashSet<>();
    private final Set<UUID> allyParties = new HashSet<>();

    public IServerPartyAPI(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public Set<UUID> members() {
        return members;
    }

    public Set<UUID> allyParties() {
        return allyParties;
    }

    /** The member's id as its info, or null for a non-member. */
    public UUID getMemberInfo(UUID player) {
        return members.contains(player) ? player : null;
    }

    public boolean isAlly(UUID partyId) {
        return allyParties.contains(partyId);
    }
}

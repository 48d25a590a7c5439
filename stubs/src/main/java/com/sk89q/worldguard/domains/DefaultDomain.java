// Stand-in for the WorldGuard API (com.sk89q.worldguard.domains.DefaultDomain): a set of players by UUID.
package com.sk89q.worldguard.domains;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDomain {

    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public void addPlayer(UUID uuid) {
        players.add(uuid);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    public boolean contains(UUID uuid) {
        return players.contains(uuid);
    }

    public Set<UUID> getUniqueIds() {
        return Set.copyOf(players);
    }
}

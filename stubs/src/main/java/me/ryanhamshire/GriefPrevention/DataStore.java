// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.DataStore): each player's data, made on first use.
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DataStore {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    public PlayerData getPlayerData(UUID playerId) {
        return players.computeIfAbsent(playerId, id -> new PlayerData());
    }
}

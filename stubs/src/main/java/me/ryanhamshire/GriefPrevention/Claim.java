// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.Claim): one claim's permission per player.
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Claim {

    final Map<String, ClaimPermission> permissions = new ConcurrentHashMap<>();

    /** Sets the player's permission on this claim, replacing the one they had. */
    public void setPermission(String playerId, ClaimPermission permission) {
        permissions.put(playerId.toLowerCase(), permission);
    }

    public void dropPermission(String playerId) {
        permissions.remove(playerId.toLowerCase());
    }

    /** The player's permission on this claim, or null. */
    public ClaimPermission getPermission(String playerId) {
        return permissions.get(playerId.toLowerCase());
    }
}

// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null for a player this server has never seen. */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();
}

// Stand-in for the Bukkit API (org.bukkit.Keyed): something identified by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}

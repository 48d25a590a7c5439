// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority): how strongly a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Only Normal here; Bukkit also has Lowest, Low, High and Highest.
     */
    Normal
}

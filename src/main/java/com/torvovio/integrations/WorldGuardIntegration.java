/*
 * Adds or removes a friend as a member of every WorldGuard region an owner owns, across all loaded
 * worlds, when the config flag enables it. The public methods check the flag and hand the work to
 * the plugin's global scheduler, and mutateRegions walks worlds and regions. isSharedGroup answers
 * case-insensitively against a configured group list. reload re-reads both settings.
 */
package com.torvovio.integrations;

import com.torvovio.FriendsPlugin;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class WorldGuardIntegration {

    private final FriendsPlugin plugin;
    private boolean enabled;
    private List<String> sharedGroups;

    public WorldGuardIntegration(FriendsPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        enabled = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.worldguard.enabled", false);
        sharedGroups = plugin.getConfigManager().getConfig()
            .getStringList("integrations.worldguard.shared-groups");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSharedGroup(String groupName) {
        if (groupName == null || sharedGroups == null) return false;
        // Comparison ignores case, so "Friends" matches a configured "friends".
        return sharedGroups.stream().anyMatch(g -> g.equalsIgnoreCase(groupName));
    }

    /**
     * Adds {@code friend} to every WorldGuard region, in every loaded world, that {@code owner} owns.
     * The region manager is looked up from {@link WorldGuard}'s container for each world.
     *
     * <p>The actual region mutation is dispatched via {@link FriendsPlugin#getScheduler()}.
     */
    public void addMemberToRegions(UUID owner, UUID friend) {
        if (!enabled) return;

        // The caller returns at once; regions change later, when the scheduled task runs.
        plugin.getScheduler().global(() -> mutateRegions(owner, friend, true));
    }

    /** Symmetric to {@link #addMemberToRegions}; same threading rules apply. */
    public void removeMemberFromRegions(UUID owner, UUID friend) {
        if (!enabled) return;

        plugin.getScheduler().global(() -> mutateRegions(owner, friend, false));
    }

    private void mutateRegions(UUID owner, UUID friend, boolean add) {
        try {
            for (World bukkitWorld : Bukkit.getWorlds()) {
                RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer()
                        .get(BukkitAdapter.adapt(bukkitWorld));
                // Worlds without a region manager are skipped.
                if (rm == null) continue;
                for (ProtectedRegion region : rm.getRegions().values()) {
                    // Only regions listing the owner among their owners change; being a member of
                    // a region is not enough.
                    if (!region.getOwners().contains(owner)) continue;
                    if (add) region.getMembers().addPlayer(friend);
                    else     region.getMembers().removePlayer(friend);
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("WorldGuard region sync failed: " + t.getMessage());
        }
    }

    public void reload() {
        loadConfig();
    }
}

/*
 * Turns a player's LuckPerms primary group into party-size and friend caps read from config. The
 * constructor obtains the LuckPerms API; if that throws, the integration stays disabled and the
 * maps stay empty. loadConfig overwrites enabled from the config flag and refills two maps keyed
 * by lowercase group name. Party limits fall back to party.max-size, and friend limits fall back
 * to the "default" group and then -1. reload only re-reads config and keeps the API handle from
 * construction.
 */
package com.torvovio.integrations;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class LuckPermsIntegration {

    /**
     * Returned for friend limits written as unlimited, infinite or the string -1, meaning no
     * practical cap.
     */
    private static final int UNLIMITED = Integer.MAX_VALUE;

    private final FriendsPlugin plugin;
    /**
     * Stays null when the provider lookup throws; isEnabled and both getters check it.
     */
    private LuckPerms luckperms;
    private boolean enabled;
    private boolean friendLimitsEnabled;
    private final Map<String, Integer> partySizeLimits;
    private final Map<String, Integer> friendLimits;

    public LuckPermsIntegration(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.partySizeLimits = new HashMap<>();
        this.friendLimits = new HashMap<>();

        try {
            this.luckperms = LuckPermsProvider.get();
            this.enabled = true;
            // Runs only after the API handle is obtained, and may set enabled back to false from
            // config.
            loadConfig();
        } catch (Exception e) {
            this.enabled = false;
            plugin.getLogger().warning("Failed to initialize LuckPerms integration: " + e.getMessage());
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.luck-perms.enabled", false);

        // When disabled the maps keep their previous contents, but every getter checks enabled
        // first, so they are not read.
        if (!enabled) return;

        partySizeLimits.clear();
        ConfigurationSection partySection = plugin.getConfigManager().getConfig()
            .getConfigurationSection("integrations.luck-perms.party-size-limits");

        if (partySection != null) {
            for (String group : partySection.getKeys(false)) {
                // Groups are lowercased to match the lowercased primary group; a value that is not
                // an integer falls back to DEFAULT_PARTY_SIZE.
                partySizeLimits.put(group.toLowerCase(), partySection.getInt(group, Constants.DEFAULT_PARTY_SIZE));
            }
        }

        friendLimits.clear();
        friendLimitsEnabled = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.luck-perms.friend-limits.enabled", false);

        ConfigurationSection friendSection = plugin.getConfigManager().getConfig()
            .getConfigurationSection("integrations.luck-perms.friend-limits.groups");

        if (friendSection != null) {
            for (String group : friendSection.getKeys(false)) {
                // The raw object is read so that string values such as "unlimited" are accepted
                // alongside numbers.
                Object rawValue = friendSection.get(group);
                int limit = parseLimit(rawValue);
                friendLimits.put(group.toLowerCase(), limit);
            }
        }
    }

    /**
     * Numbers are taken as they are before any string check. Strings are trimmed and lowercased,
     * so "Unlimited" gives UNLIMITED, "25" gives 25, and "abc" gives DEFAULT_FRIEND_LIMIT.
     */
    private int parseLimit(Object rawValue) {
        if (rawValue == null) return Constants.DEFAULT_FRIEND_LIMIT;
        if (rawValue instanceof Number) return ((Number) rawValue).intValue();

        String value = rawValue.toString().trim().toLowerCase();
        if (value.equals("unlimited") || value.equals("-1") || value.equals("infinite")) return UNLIMITED;

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Constants.DEFAULT_FRIEND_LIMIT;
        }
    }

    public int getPlayerPartyLimit(Player player) {
        // Read on every call, so a config change applies without reload.
        int defaultLimit = plugin.getConfigManager().getConfig().getInt("party.max-size", Constants.DEFAULT_PARTY_SIZE);

        if (!enabled || luckperms == null) {
            return defaultLimit;
        }

        // LuckPerms returns null for a user it has not loaded, and then the configured default
        // applies.
        User user = luckperms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return defaultLimit;

        String primaryGroup = user.getPrimaryGroup().toLowerCase();
        // Example: primary group "VIP" becomes "vip"; with vip: 8 configured the limit is 8,
        // otherwise it is party.max-size.
        return partySizeLimits.getOrDefault(primaryGroup, defaultLimit);
    }

    /**
     * Friend cap from LuckPerms using {@link User#getPrimaryGroup()} (same idea as
     * {@link #getPlayerPartyLimit}). Uses key {@code default} when the primary group has no entry. Returns {@code -1}
     * when friend limits are off or no value applies.
     */
    public int getPlayerFriendLimit(UUID playerUUID) {
        if (!enabled || luckperms == null || !friendLimitsEnabled) {
            return -1;
        }

        User user = luckperms.getUserManager().getUser(playerUUID);
        if (user == null) {
            return -1;
        }

        String primary = user.getPrimaryGroup().toLowerCase();
        Integer limit = friendLimits.get(primary);
        if (limit != null) {
            return limit;
        }
        // A "default" entry covers every group without its own entry.
        Integer fallback = friendLimits.get("default");
        return fallback != null ? fallback : -1;
    }

    public boolean isFriendLimitsEnabled() {
        // Requires both config flags and the API handle, matching the checks in
        // getPlayerFriendLimit.
        return enabled && friendLimitsEnabled && luckperms != null;
    }

    public boolean isEnabled() {
        return enabled && luckperms != null;
    }

    public void reload() {
        loadConfig();
    }
}

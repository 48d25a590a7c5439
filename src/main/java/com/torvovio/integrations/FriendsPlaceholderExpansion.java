/*
 * Serves friend data to PlaceholderAPI under the "friends" identifier, reading only from the
 * plugin's placeholder cache. onRequest lowercases the parameter and handles three prefixed forms
 * (has_friend_, streak_with_, level_with_) by parsing cached strings. Any other parameter is used
 * directly as the cache key. If nothing is cached for an online player, it starts a refresh and
 * returns an empty string, so the value can appear on a later request.
 */
package com.torvovio.integrations;

import com.torvovio.FriendsPlugin;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class FriendsPlaceholderExpansion extends PlaceholderExpansion {

    private final FriendsPlugin plugin;

    public FriendsPlaceholderExpansion(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "friends";
    }

    @Override
    public @NotNull String getAuthor() {
        // Lists several authors in one string, joined with ", ".
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // With no player there is no cache entry to read, so the result is empty rather than any
        // per-placeholder default.
        if (player == null) return "";

        UUID uuid = player.getUniqueId();
        // Lowercasing once makes prefixes, cache keys and extracted target names case-insensitive.
        String lower = params.toLowerCase();

        if (lower.startsWith("has_friend_")) {
            String target = lower.substring("has_friend_".length());
            String namesStr = plugin.getPlaceholderCache().get(uuid, "friends_names");
            // With no cached name list, every has_friend_ check answers "false".
            if (namesStr == null) return "false";
            // namesStr is delimited with commas: ",name1,name2,"
            return String.valueOf(namesStr.contains("," + target.toLowerCase() + ","));
        }

        if (lower.startsWith("streak_with_")) {
            String target = lower.substring("streak_with_".length());
            // Looks the target up in the cached streak pairs, answering "0" when the target is
            // absent or nothing is cached.
            return lookup(plugin.getPlaceholderCache().get(uuid, "streaks_map"), target.toLowerCase(), "0");
        }

        if (lower.startsWith("level_with_")) {
            String target = lower.substring("level_with_".length());
            // Same lookup on the level pairs, but an absent target answers "1".
            return lookup(plugin.getPlaceholderCache().get(uuid, "levels_map"), target.toLowerCase(), "1");
        }

        // The lowercased parameter itself is the cache key, so any key the cache holds is
        // reachable without extra code here.
        String value = plugin.getPlaceholderCache().get(uuid, lower);
        if (value != null) return value;

        // Refreshes only when the player is online and has no cache entry at all; a player with an
        // entry that lacks this key is not refreshed. The empty result is returned either way.
        if (player.isOnline() && !plugin.getPlaceholderCache().has(uuid)) {
            // Cold cache for an online player — refresh it.
            plugin.getPlaceholderCache().refresh(uuid);
        }
        return "";
    }

    /**
     * Parses comma-separated name:value pairs and returns the value for an exact, case-sensitive
     * name match. Example: "alice:3,bob:7" with target "bob" gives "7". The value is split off at
     * the last colon, and a pair with no colon or an empty name is skipped.
     */
    private String lookup(String mapStr, String target, String defaultValue) {
        if (mapStr == null || mapStr.isEmpty()) return defaultValue;
        for (String pair : mapStr.split(",")) {
            int sep = pair.lastIndexOf(':');
            if (sep <= 0) continue;
            String name = pair.substring(0, sep);
            if (name.equals(target)) return pair.substring(sep + 1);
        }
        return defaultValue;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Always delegate to onRequest which reads the cache.
        return onRequest(player, params);
    }
}

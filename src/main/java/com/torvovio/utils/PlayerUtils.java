/*
 * Resolves player names to UUIDs and back on the plugin's async task manager. It checks in-memory
 * caches first, then the server's online and offline player records, and for names a remote UUID
 * fetcher last. Both caches are filled together by cachePlayer, so a hit in either direction
 * agrees with the other.
 */
package com.torvovio.utils;

import com.torvovio.FriendsPlugin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerUtils {
    
    private final FriendsPlugin plugin;
    /**
     * Keyed by lower-cased name so lookups ignore case; nameCache keeps the casing last seen.
     */
    private final ConcurrentHashMap<String, UUID> uuidCache;
    private final ConcurrentHashMap<UUID, String> nameCache;
    
    public PlayerUtils(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.uuidCache = new ConcurrentHashMap<>();
        this.nameCache = new ConcurrentHashMap<>();
    }
    
    public CompletableFuture<UUID> getUUID(String name) {
        return plugin.getAsyncTaskManager().runAsync(() -> {
            String lowerName = name.toLowerCase();
            
            if (uuidCache.containsKey(lowerName)) {
                return uuidCache.get(lowerName);
            }
            
            // The cache check used the lower-cased name, but the server lookups use the name as
            // given.
            org.bukkit.entity.Player onlinePlayer = org.bukkit.Bukkit.getPlayerExact(name);
            if (onlinePlayer != null) {
                UUID uuid = onlinePlayer.getUniqueId();
                cachePlayer(name, uuid);
                return uuid;
            }
            
            org.bukkit.OfflinePlayer offlinePlayer = org.bukkit.Bukkit.getOfflinePlayer(name);
            if (offlinePlayer.hasPlayedBefore()) {
                UUID uuid = offlinePlayer.getUniqueId();
                cachePlayer(name, uuid);
                return uuid;
            }
            
            // join blocks this worker thread until the fetcher finishes; a null result is returned
            // without caching, so the next call tries again.
            UUID uuid = plugin.getUUIDFetcher().getUUID(name).join();
            if (uuid != null) {
                cachePlayer(name, uuid);
            }
            return uuid;
        });
    }
    
    public CompletableFuture<String> getName(UUID uuid) {
        return plugin.getAsyncTaskManager().runAsync(() -> {
            if (nameCache.containsKey(uuid)) {
                return nameCache.get(uuid);
            }
            
            org.bukkit.entity.Player onlinePlayer = org.bukkit.Bukkit.getPlayer(uuid);
            if (onlinePlayer != null) {
                String name = onlinePlayer.getName();
                cachePlayer(name, uuid);
                return name;
            }
            
            org.bukkit.OfflinePlayer offlinePlayer = org.bukkit.Bukkit.getOfflinePlayer(uuid);
            String name = offlinePlayer.getName();
            if (name != null) {
                cachePlayer(name, uuid);
                return name;
            }
            
            // The fallback is not cached, so a later call repeats the server lookup.
            return "Unknown";
        });
    }
    
    /**
     * Null arguments are ignored, so neither map is given a half pair.
     */
    public void cachePlayer(String name, UUID uuid) {
        if (name == null || uuid == null) {
            return;
        }
        
        uuidCache.put(name.toLowerCase(), uuid);
        nameCache.put(uuid, name);
    }
    
    /**
     * Clears both maps, so later lookups fall back to the server or fetcher until entries are
     * cached again.
     */
    public void clearCache() {
        uuidCache.clear();
        nameCache.clear();
    }
    
    public boolean isOnline(UUID uuid) {
        return org.bukkit.Bukkit.getPlayer(uuid) != null;
    }
    
    public org.bukkit.entity.Player getPlayer(UUID uuid) {
        return org.bukkit.Bukkit.getPlayer(uuid);
    }
    
    public org.bukkit.OfflinePlayer getOfflinePlayer(UUID uuid) {
        return org.bukkit.Bukkit.getOfflinePlayer(uuid);
    }
    
    /**
     * Online players give their display name; otherwise the stored offline name, which can be null
     * when the server has none.
     */
    public String formatPlayerName(UUID uuid) {
        org.bukkit.entity.Player player = getPlayer(uuid);
        if (player != null) {
            return player.getDisplayName();
        }
        
        org.bukkit.OfflinePlayer offlinePlayer = getOfflinePlayer(uuid);
        return offlinePlayer.getName();
    }
    
    public boolean hasPlayedBefore(UUID uuid) {
        return getOfflinePlayer(uuid).hasPlayedBefore();
    }
}

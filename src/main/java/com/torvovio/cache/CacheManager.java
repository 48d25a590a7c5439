/*
 * Keeps in-memory caches for a player's friends, friend requests, mail, name-to-UUID lookups,
 * parties and action cooldowns. The list caches are Caffeine caches that are read only with
 * getIfPresent, so a miss returns null, their loaders never run here, and callers fill them
 * through the update methods. Name lookups fall back to the plugin's player utilities and store
 * any UUID they find. Parties and cooldowns sit in plain concurrent maps with no size bound or
 * expiry of their own; cleanupExpiredCooldowns and clearAllCaches trim them.
 */
package com.torvovio.cache;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendRequest;
import com.torvovio.models.Mail;
import com.torvovio.models.Party;
import com.torvovio.utils.Constants;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    private final FriendsPlugin plugin;

    private final LoadingCache<UUID, List<Friend>> friendsCache;
    private final LoadingCache<UUID, List<FriendRequest>> requestsCache;
    private final LoadingCache<UUID, List<Mail>> mailCache;
    private final LoadingCache<String, UUID> uuidCache;
    
    private final ConcurrentHashMap<UUID, Party> partyCache;
    private final ConcurrentHashMap<String, Long> cooldownCache;

    public CacheManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        
        // Entries drop five minutes after their last put, whether or not they were read; the
        // request and mail caches below expire after two and three minutes.
        this.friendsCache = Caffeine.newBuilder()
            .maximumSize(Constants.DEFAULT_CACHE_SIZE)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(uuid -> new ArrayList<>());
            
        this.requestsCache = Caffeine.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(2, TimeUnit.MINUTES)
            .build(uuid -> new ArrayList<>());
            
        this.mailCache = Caffeine.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(3, TimeUnit.MINUTES)
            .build(uuid -> new ArrayList<>());
            
        this.uuidCache = Caffeine.newBuilder()
            .maximumSize(2000)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build(name -> null);
            
        this.partyCache = new ConcurrentHashMap<>();
        this.cooldownCache = new ConcurrentHashMap<>();
    }

    /**
     * Returns null, not an empty list, when the player has no entry or it has expired, so callers
     * must check for null.
     */
    public List<Friend> getFriends(UUID uuid) {
        return friendsCache.getIfPresent(uuid);
    }
    
    public void invalidateFriends(UUID uuid) {
        friendsCache.invalidate(uuid);
    }
    
    public void updateFriends(UUID uuid, List<Friend> friends) {
        friendsCache.put(uuid, friends);
    }

    public List<FriendRequest> getRequests(UUID uuid) {
        return requestsCache.getIfPresent(uuid);
    }
    
    public void invalidateRequests(UUID uuid) {
        requestsCache.invalidate(uuid);
    }
    
    public void updateRequests(UUID uuid, List<FriendRequest> requests) {
        requestsCache.put(uuid, requests);
    }

    public List<Mail> getMail(UUID uuid) {
        return mailCache.getIfPresent(uuid);
    }
    
    public void invalidateMail(UUID uuid) {
        mailCache.invalidate(uuid);
    }
    
    public void updateMail(UUID uuid, List<Mail> mail) {
        mailCache.put(uuid, mail);
    }

    /**
     * Looks in the cache by lowercased name first, so lookups ignore case, and returns an already
     * completed future on a hit. On a miss the player utilities do the lookup. A non-null result
     * is stored under the lowercased name. A null result is not stored, so the next call looks it
     * up again. Any failure is logged and turned into a null result instead of a failed future.
     */
    public CompletableFuture<UUID> getUUID(String name) {
        UUID cached = uuidCache.getIfPresent(name.toLowerCase());
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        
        return plugin.getPlayerUtils().getUUID(name)
            .thenApply(uuid -> {
                if (uuid != null) {
                    cacheUUID(name, uuid);
                }
                return uuid;
            })
            .exceptionally(e -> {
                plugin.getLogger().warning("Failed to fetch UUID for " + name);
                return null;
            });
    }
    
    public void cacheUUID(String name, UUID uuid) {
        uuidCache.put(name.toLowerCase(), uuid);
    }

    /**
     * Parties are keyed by their leader's UUID, so only the leader's UUID finds a party here; a
     * member's UUID returns null.
     */
    public Party getParty(UUID leaderUUID) {
        return partyCache.get(leaderUUID);
    }
    
    public void cacheParty(Party party) {
        partyCache.put(party.getLeader(), party);
    }
    
    public void removeParty(UUID leaderUUID) {
        partyCache.remove(leaderUUID);
    }

    /**
     * The key joins the UUID and action as "uuid:action", giving each action its own cooldown per
     * player. The stored value is an absolute expiry in milliseconds, and the cooldown holds up to
     * and including that instant: set at 1000 with a duration of 500, it reads true at 1500 and
     * false at 1501.
     */
    public boolean hasCooldown(UUID uuid, String action) {
        String key = uuid + ":" + action;
        Long expiry = cooldownCache.get(key);
        if (expiry == null) return false;
        
        if (System.currentTimeMillis() > expiry) {
            return false;
        }
        
        return true;
    }
    
    public void setCooldown(UUID uuid, String action, long durationMillis) {
        String key = uuid + ":" + action;
        cooldownCache.put(key, System.currentTimeMillis() + durationMillis);
    }

    public void clearAllCaches() {
        friendsCache.invalidateAll();
        requestsCache.invalidateAll();
        mailCache.invalidateAll();
        uuidCache.invalidateAll();
        partyCache.clear();
        cooldownCache.clear();
    }

    /**
     * Removes only entries whose expiry is before now, matching hasCooldown, which still treats an
     * expiry equal to now as active; expired entries stay in the map until this runs.
     */
    public void cleanupExpiredCooldowns() {
        long now = System.currentTimeMillis();
        cooldownCache.entrySet().removeIf(entry -> entry.getValue() < now);
    }
}

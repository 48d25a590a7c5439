package com.torvovio.models;

import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * One side of a friendship as loaded from the friends table; online state and name are looked
 * up live, the rest is what the query filled in.
 */
public class Friend {
    
    private final UUID uuid;
    private final long since;
    private String nickname;
    private boolean favorite;
    private boolean bestFriend;
    private String group;
    private String note;
    /**
     * Epoch millis from player_settings; 0 when no row was recorded.
     */
    private long lastSeen;
    private String server;
    private String statusMessage;
    
    /**
     * The other fields stay null, false or 0 until their setters run.
     */
    public Friend(UUID uuid, long since) {
        this.uuid = uuid;
        this.since = since;
    }
    
    public UUID getUUID() {
        return uuid;
    }
    
    /**
     * Epoch millis when the friendship began.
     */
    public long getFriendSince() {
        return since;
    }
    
    /**
     * Falls back to "Unknown", as PlayerUtils.getName does, for a player this server never saw.
     */
    public String getName() {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name != null ? name : "Unknown";
    }
    
    public String getDisplayName() {
        // An empty nickname counts as none, so the real name shows.
        return nickname != null && !nickname.isEmpty() ? nickname : getName();
    }
    
    /**
     * Online means on this server only.
     */
    public boolean isOnline() {
        return Bukkit.getPlayer(uuid) != null;
    }
    
    /**
     * Rounds down to the largest whole unit, as /friend seen does: "now", "never" or e.g. "3h ago".
     */
    public String getLastSeenFormatted() {
        // Being online wins over any recorded lastSeen.
        if (isOnline()) return "now";
        // 0, meaning no row, or anything negative shows as "never".
        if (lastSeen <= 0) return "never";
        // Whole seconds, e.g. lastSeen 10,000,000 ms ago gives 10000 s.
        long s = (System.currentTimeMillis() - lastSeen) / 1000;
        // Each step is integer division: 10000 s gives "2h ago", 59 s gives "59s ago", 86400 s
        // gives "1d ago".
        return (s < 60 ? s + "s" : s < 3600 ? s / 60 + "m" : s < 86400 ? s / 3600 + "h" : s / 86400 + "d") + " ago";
    }
    
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
    
    public String getNickname() {
        return nickname;
    }
    
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public boolean isFavorite() {
        return favorite;
    }
    
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
    
    public boolean isBestFriend() {
        return bestFriend;
    }
    
    public void setBestFriend(boolean bestFriend) {
        this.bestFriend = bestFriend;
    }
    
    public String getGroup() {
        return group;
    }
    
    public void setGroup(String group) {
        this.group = group;
    }
    
    public String getNote() {
        return note;
    }
    
    public void setNote(String note) {
        this.note = note;
    }
    
    public String getServer() {
        return server;
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }
    
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}

/*
 * Holds one gift as read from friend_gifts: sender, receiver, message, send time, the claimed and
 * expired flags, and the item as YAML text. serializeItem turns an ItemStack into that text under
 * the key item, and getItem reads it back. getTimeAgo turns the send time into a rounded-down
 * phrase.
 */
package com.torvovio.models;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * A gift row from friend_gifts; the item is kept as the YAML text serializeItem wrote.
 */
public class Gift {
    
    private final int id;
    private final UUID senderUUID;
    private final UUID receiverUUID;
    private final String itemData;
    private final String message;
    private final long sentTime;
    /**
     * The two flags are the only mutable state; every other field is fixed at construction.
     */
    private boolean claimed;
    private boolean expired;
    
    public Gift(int id, UUID senderUUID, UUID receiverUUID, String itemData, String message, long sentTime) {
        this.id = id;
        this.senderUUID = senderUUID;
        this.receiverUUID = receiverUUID;
        this.itemData = itemData;
        this.message = message;
        this.sentTime = sentTime;
    }
    
    /**
     * ItemStack is ConfigurationSerializable, so the YAML text carries its full serialized form.
     * This output is what itemData is expected to hold.
     */
    public static String serializeItem(ItemStack item) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("item", item);
        return config.saveToString();
    }
    
    /**
     * Returns null when the stored text no longer decodes.
     */
    public ItemStack getItem() {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(itemData);
        } catch (InvalidConfigurationException e) {
            return null;
        }
        // Also returns null when the text parses but has no item key, or the value there is not an
        // item stack.
        return config.getItemStack("item");
    }
    
    public int getId() {
        return id;
    }
    
    public UUID getSenderUUID() {
        return senderUUID;
    }
    
    public UUID getReceiverUUID() {
        return receiverUUID;
    }
    
    /**
     * May be null for a sender this server has never seen.
     */
    public String getSenderName() {
        return Bukkit.getOfflinePlayer(senderUUID).getName();
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * Rounds down like the friend request menu: "5 minutes ago", "1 hour ago", "2 days ago".
     */
    public String getTimeAgo() {
        // Counts whole minutes since sending, rounded down. For example, 150 minutes gives hours 2
        // and "2 hours ago", and 59 seconds gives "0 minutes ago".
        long minutes = (System.currentTimeMillis() - sentTime) / (1000 * 60);
        if (minutes < 60) return minutes + " minute" + (minutes == 1 ? "" : "s") + " ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
        long days = hours / 24;
        return days + " day" + (days == 1 ? "" : "s") + " ago";
    }
    
    public boolean isClaimed() {
        return claimed;
    }
    
    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }
    
    public boolean isExpired() {
        return expired;
    }
    
    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}

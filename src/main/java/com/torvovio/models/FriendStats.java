/*
 * Mutable per-player counters for friends, gifts and messages, plus the longest friendship and
 * first friend date. Every value starts at zero, and setters overwrite it without checks.
 * getLongestFriendshipFormatted reads longestFriendship as milliseconds and turns it into a rough
 * label.
 */
package com.torvovio.models;

import java.util.UUID;

/**
 * Cached snapshot of a player's friend stats.
 */
public class FriendStats {

    private final UUID playerUUID;
    private int totalFriends;
    private int giftsSent;
    private int giftsReceived;
    private int messagesSent;
    /**
     * Duration in milliseconds, since the formatter divides it by the millis in one day; 0 means
     * no value and formats as "N/A".
     */
    private long longestFriendship;
    /** Time (millis) the player befriended their first player; 0 if none. */
    private long firstFriendDate;

    public FriendStats(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.totalFriends = 0;
        this.giftsSent = 0;
        this.giftsReceived = 0;
        this.messagesSent = 0;
        this.longestFriendship = 0;
        this.firstFriendDate = 0;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public int getTotalFriends() {
        return totalFriends;
    }

    public void setTotalFriends(int totalFriends) {
        this.totalFriends = totalFriends;
    }

    public int getGiftsSent() {
        return giftsSent;
    }

    public void setGiftsSent(int giftsSent) {
        this.giftsSent = giftsSent;
    }

    public int getGiftsReceived() {
        return giftsReceived;
    }

    public void setGiftsReceived(int giftsReceived) {
        this.giftsReceived = giftsReceived;
    }

    public int getMessagesSent() {
        return messagesSent;
    }

    public void setMessagesSent(int messagesSent) {
        this.messagesSent = messagesSent;
    }

    public long getLongestFriendship() {
        return longestFriendship;
    }

    public void setLongestFriendship(long longestFriendship) {
        this.longestFriendship = longestFriendship;
    }

    public long getFirstFriendDate() {
        return firstFriendDate;
    }

    public void setFirstFriendDate(long firstFriendDate) {
        this.firstFriendDate = firstFriendDate;
    }

    /**
     * @return longest friendship duration as a compact, friendly string
     */
    public String getLongestFriendshipFormatted() {
        if (longestFriendship == 0) {
            return "N/A";
        }
        // Integer division truncates: 36 hours (129,600,000 ms) gives days = 1 and prints "1 day".
        long days = longestFriendship / (1000L * 60 * 60 * 24);
        // Any nonzero value under one full day falls here, including negative ones.
        if (days < 1) {
            return "< 1 day";
        }
        if (days == 1) {
            return "1 day";
        }
        if (days < 30) {
            return days + " days";
        }
        // Months count as 30 days and years as 12 of those months, or 360 days. For example, 100
        // days gives 3 months and "3 months", while 800 days gives 26 months, then 2 years and "2
        // years".
        long months = days / 30;
        if (months < 12) {
            return months + " months";
        }
        long years = months / 12;
        return years + " years";
    }
}

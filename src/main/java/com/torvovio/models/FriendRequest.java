/*
 * Keeps a fixed sender, receiver and send time plus an optional, changeable message, and works out
 * the request's age from the current clock. getTimeSince and isExpired compare against
 * System.currentTimeMillis, so sentTime must be in epoch milliseconds.
 */
package com.torvovio.models;

import java.util.UUID;

/**
 * Represents a friend request between two players
 */
public class FriendRequest {
    
    private final UUID senderUUID;
    private final UUID receiverUUID;
    private final long sentTime;
    /**
     * Not set by the constructor, so it stays null until setMessage is called.
     */
    private String message;
    
    public FriendRequest(UUID senderUUID, UUID receiverUUID, long sentTime) {
        if (senderUUID == null || receiverUUID == null) {
            throw new IllegalArgumentException("UUIDs cannot be null");
        }
        this.senderUUID = senderUUID;
        this.receiverUUID = receiverUUID;
        this.sentTime = sentTime;
    }
    
    public UUID getSenderUUID() {
        return senderUUID;
    }
    
    public UUID getReceiverUUID() {
        return receiverUUID;
    }
    
    public long getSentTime() {
        return sentTime;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Gets the elapsed time since request was sent
     */
    public long getTimeSince() {
        return System.currentTimeMillis() - sentTime;
    }
    
    /**
     * Checks if the request has expired
     */
    public boolean isExpired(long maxAgeMillis) {
        // The comparison is strict, so a request exactly maxAgeMillis old is not expired: sent
        // 5000 ms ago with a limit of 5000 gives false.
        return getTimeSince() > maxAgeMillis;
    }
}

/*
 * Bukkit event carrying the UUIDs of the player who sent a friend request and the player who
 * receives it. The static HandlerList is shared by every instance and exposed through both
 * getHandlers and getHandlerList.
 */
package com.torvovio.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FriendRequestEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final UUID senderUUID;
    private final UUID receiverUUID;
    
    public FriendRequestEvent(UUID senderUUID, UUID receiverUUID) {
        this.senderUUID = senderUUID;
        this.receiverUUID = receiverUUID;
    }
    
    public UUID getSenderUUID() {
        return senderUUID;
    }
    
    public UUID getReceiverUUID() {
        return receiverUUID;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

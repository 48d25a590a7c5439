/*
 * Bukkit event carrying the UUIDs of a player and the friend removed from them. One static
 * HandlerList, shared by every instance, is returned by both getHandlers and getHandlerList for
 * Bukkit's listener registration.
 */
package com.torvovio.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FriendRemovedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final UUID playerUUID;
    private final UUID friendUUID;
    
    public FriendRemovedEvent(UUID playerUUID, UUID friendUUID) {
        this.playerUUID = playerUUID;
        this.friendUUID = friendUUID;
    }
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public UUID getFriendUUID() {
        return friendUUID;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

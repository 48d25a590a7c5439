/*
 * A Bukkit event carrying a private message's sender UUID, receiver UUID and text. Bukkit finds
 * the static HANDLERS list through getHandlerList when listeners register.
 */
package com.torvovio.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired for a private message, identifying sender and receiver by UUID, with the message text.
 */
public class PrivateMessageEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final UUID senderUUID;
    private final UUID receiverUUID;
    private final String message;
    
    public PrivateMessageEvent(UUID senderUUID, UUID receiverUUID, String message) {
        this.senderUUID = senderUUID;
        this.receiverUUID = receiverUUID;
        this.message = message;
    }
    
    public UUID getSenderUUID() {
        return senderUUID;
    }
    
    public UUID getReceiverUUID() {
        return receiverUUID;
    }
    
    public String getMessage() {
        return message;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    /**
     * Bukkit requires this static method on each event class. getHandlers returns the same list
     * for any instance.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Bukkit event carrying a party's id and the UUID of the player who left it. The static
 * HandlerList is shared by every instance and returned by both getHandlers and getHandlerList for
 * listener registration.
 */
package com.torvovio.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PartyLeaveEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final UUID partyId;
    private final UUID playerId;
    
    public PartyLeaveEvent(UUID partyId, UUID playerId) {
        this.partyId = partyId;
        this.playerId = playerId;
    }
    
    public UUID getPartyId() {
        return partyId;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

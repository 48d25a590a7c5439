package com.torvovio.events;

import com.torvovio.models.Party;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a party is removed, so listeners still see its full member list.
 */
public class PartyDisbandEvent extends Event {
    /**
     * Shared by all instances; getHandlers and getHandlerList must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Party party;
    
    public PartyDisbandEvent(Party party) {
        // Synchronous, as built by the default Event constructor, so it must be fired on the main
        // thread.
        this.party = party;
    }
    
    public Party getParty() {
        return party;
    }
    
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    
    /**
     * Bukkit finds handlers through this static method, so it must share the instance returned by
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

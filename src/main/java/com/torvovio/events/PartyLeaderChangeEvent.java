/*
 * A Bukkit event reporting a party's leader change, carrying the party id and the old and new
 * leader UUIDs as given to the constructor, with no checks.
 */
package com.torvovio.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PartyLeaderChangeEvent extends Event {

    /**
     * One list shared by every instance; getHandlers and getHandlerList both return it so Bukkit
     * can register and call listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID partyId;
    private final UUID oldLeader;
    private final UUID newLeader;

    public PartyLeaderChangeEvent(UUID partyId, UUID oldLeader, UUID newLeader) {
        this.partyId = partyId;
        this.oldLeader = oldLeader;
        this.newLeader = newLeader;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getOldLeader() {
        return oldLeader;
    }

    public UUID getNewLeader() {
        return newLeader;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by name when registering listeners for this event class.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

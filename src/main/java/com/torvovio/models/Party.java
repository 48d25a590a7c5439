package com.torvovio.models;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

/**
 * A party held in memory by PartyManager; invites are never stored.
 */
public class Party {
    
    /**
     * Fixed at construction; the two-argument constructor keeps a given id, the one-argument one
     * draws a random one.
     */
    private final UUID partyId;
    private UUID leader;
    /**
     * In join order with the leader included; copy-on-write because async tasks iterate it while
     * commands change it.
     */
    private final CopyOnWriteArrayList<UUID> members = new CopyOnWriteArrayList<>();
    /**
     * A set, so inviting the same player twice keeps one entry.
     */
    private final Set<UUID> invites = ConcurrentHashMap.newKeySet();
    
    public Party(UUID leader) {
        this(UUID.randomUUID(), leader);
    }
    
    public Party(UUID partyId, UUID leader) {
        this.partyId = partyId;
        this.leader = leader;
        members.add(leader);
    }
    
    public UUID getPartyId() {
        return partyId;
    }
    
    public UUID getLeader() {
        return leader;
    }
    
    /**
     * Parties store no name, so the leader's stands in; null while the leader's name is unknown.
     */
    public String getName() {
        String leaderName = Bukkit.getOfflinePlayer(leader).getName();
        return leaderName != null ? leaderName + "'s Party" : null;
    }
    
    public List<UUID> getMembers() {
        // Returns the live list, not a copy, so changes made through it change the party.
        return members;
    }
    
    public int getSize() {
        return members.size();
    }
    
    /**
     * Joining uses up the player's invite.
     */
    public void addMember(UUID playerId) {
        invites.remove(playerId);
        // addIfAbsent keeps a second join from listing the player twice.
        members.addIfAbsent(playerId);
    }
    
    public void removeMember(UUID playerId) {
        members.remove(playerId);
    }
    
    public boolean isMember(UUID playerId) {
        return members.contains(playerId);
    }
    
    public void invite(UUID playerId) {
        invites.add(playerId);
    }
    
    public boolean isInvited(UUID playerId) {
        return invites.contains(playerId);
    }
    
    public void removeInvite(UUID playerId) {
        invites.remove(playerId);
    }
    
    /**
     * The old leader stays a member; fails when the new leader is not in the party.
     */
    public boolean transferLeadership(UUID newLeader) {
        if (!members.contains(newLeader)) {
            return false;
        }
        // Member order stays as it was; only the leader field moves.
        leader = newLeader;
        return true;
    }
}

/*
 * Mirrors party membership into GriefPrevention claim permissions: each non-leader member is given
 * a permission on every claim the party leader owns, and loses it on leaving or disband.
 * trustedPlayers records, per leader, which members were last granted, so syncPartyTrust grants
 * only newcomers and drops those no longer present. Party join, leave and disband events drive the
 * updates, and each handler returns early while the integration is disabled. Config flags choose
 * the permission level. reload re-reads the flags, forgets the record and resyncs every party.
 */
package com.torvovio.integrations;

import com.torvovio.FriendsPlugin;
import com.torvovio.events.PartyDisbandEvent;
import com.torvovio.events.PartyJoinEvent;
import com.torvovio.events.PartyLeaveEvent;
import com.torvovio.models.Party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import me.ryanhamshire.GriefPrevention.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class GriefPreventionIntegration implements Listener {

    private final FriendsPlugin plugin;
    private final GriefPrevention griefPrevention;
    /**
     * Leader UUID mapped to the members last granted trust on that leader's claims; the leader is
     * never in the list.
     */
    private final Map<UUID, List<UUID>> trustedPlayers;
    private boolean enabled;
    private boolean sharedBuilding;
    private boolean sharedContainers;
    private boolean sharedInteractions;
    private boolean sharedEntities;

    public GriefPreventionIntegration(FriendsPlugin plugin) {
        this.plugin = plugin;
        // May be null; syncPartyTrust and the leave and disband handlers check it and its
        // dataStore before touching claims.
        this.griefPrevention = GriefPrevention.instance;
        this.trustedPlayers = new HashMap<>();

        loadConfig();

        // Registered even while disabled: each handler checks enabled, and a reload may turn it on.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (enabled) {
            // Trust for parties that already exist is applied once here, before any party event
            // arrives.
            syncExistingParties();
        }
    }

    private void loadConfig() {
        enabled = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.grief-prevention.enabled", false);
        sharedBuilding = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.grief-prevention.shared-building", true);
        sharedContainers = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.grief-prevention.shared-containers", true);
        sharedInteractions = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.grief-prevention.shared-interactions", true);
        sharedEntities = plugin.getConfigManager().getConfig()
            .getBoolean("integrations.grief-prevention.shared-entities", true);
    }

    private void syncExistingParties() {
        for (Party party : plugin.getPartyManager().getAllParties()) {
            syncPartyTrust(party);
        }
    }

    private void syncPartyTrust(Party party) {
        if (griefPrevention == null || griefPrevention.dataStore == null) {
            return; // Don't even add the player to this.trustedPlayers if we couldn't sync
        }

        UUID leaderId = party.getLeader();
        List<UUID> members = new ArrayList<>(party.getMembers());
        // The leader owns the claims, so only the other members are trusted on them.
        members.remove(leaderId);

        // A party with only its leader records nothing and changes no claim.
        if (members.isEmpty()) return;

        // The previous list is read before being overwritten, so it can be diffed against the new
        // one. Example: previously [A, B], now [B, C], so C is granted, A is dropped and B is left
        // as is.
        List<UUID> previouslyTrusted = this.trustedPlayers.getOrDefault(leaderId, new ArrayList<>());
        // The new list is recorded before claims are looked up, so it is stored even when the
        // leader has no player data or claims.
        this.trustedPlayers.put(leaderId, members);

        PlayerData leaderData = griefPrevention.dataStore.getPlayerData(leaderId);
        if (leaderData == null || leaderData.getClaims() == null) return;

        for (Claim claim : leaderData.getClaims()) {
            for (UUID memberId : members) {
                if (!previouslyTrusted.contains(memberId)) {
                    grantTrust(claim, memberId);
                }
            }
            
            // Revoke trust for players who are no longer members
            for (UUID previousMemberId : previouslyTrusted) {
                if (!members.contains(previousMemberId)) {
                    removeTrust(claim, previousMemberId);
                }
            }
        }
    }

    private void grantTrust(Claim claim, UUID playerId) {
        // A claim keeps one permission per player, so only the widest configured one is set.
        if (sharedBuilding) {
            claim.setPermission(playerId.toString(), ClaimPermission.Build);
        } else if (sharedContainers) {
            claim.setPermission(playerId.toString(), ClaimPermission.Inventory);
        } else if (sharedInteractions || sharedEntities) {
            // Access is used only when building and container sharing are both off; with all four
            // flags off, no permission is set.
            claim.setPermission(playerId.toString(), ClaimPermission.Access);
        }
    }

    private void removeTrust(Claim claim, UUID playerId) {
        // Drops only this player's permissions on the claim.
        claim.dropPermission(playerId.toString());
    }

    @EventHandler
    public void onPartyJoin(PartyJoinEvent event) {
        if (!enabled) return;
        java.util.Optional<Party> optParty = plugin.getPartyManager().getPartyById(event.getPartyId());
        // A party id that no longer resolves leaves the claims untouched.
        if (optParty.isEmpty()) return;
        syncPartyTrust(optParty.get());
    }

    @EventHandler
    public void onPartyLeave(PartyLeaveEvent event) {
        if (!enabled || griefPrevention == null || griefPrevention.dataStore == null) return;
        
        Party party = plugin.getPartyManager().getPartyById(event.getPartyId()).orElse(null);
        if (party == null) return;

        UUID leaderId = party.getLeader();
        UUID leavingMemberId = event.getPlayerId();

        // The leaving player is removed from the record and dropped from every claim directly. The
        // resync below then works from the updated record and the party's current members.
        List<UUID> members = trustedPlayers.getOrDefault(leaderId, new ArrayList<>());
        members.remove(leavingMemberId);
        trustedPlayers.put(leaderId, members);

        PlayerData leaderData = griefPrevention.dataStore.getPlayerData(leaderId);
        if (leaderData != null && leaderData.getClaims() != null) {
            for (Claim claim : leaderData.getClaims()) {
                removeTrust(claim, leavingMemberId);
            }
        }
        
        // Resyncs to grant or revoke any other difference between the party and the record.
        syncPartyTrust(party);
    }

    @EventHandler
    public void onPartyDisband(PartyDisbandEvent event) {
        if (!enabled || griefPrevention == null || griefPrevention.dataStore == null) return;
        
        Party party = event.getParty();
        UUID leaderId = party.getLeader();
        // Members come from the event's party rather than from the record, so every non-leader
        // member is dropped from every claim.
        List<UUID> members = new ArrayList<>(party.getMembers());
        members.remove(leaderId);

        PlayerData leaderData = griefPrevention.dataStore.getPlayerData(leaderId);
        if (leaderData != null && leaderData.getClaims() != null) {
            for (Claim claim : leaderData.getClaims()) {
                for (UUID memberId : members) {
                    removeTrust(claim, memberId);
                }
            }
        }
        
        // Forgets the leader so a later party with the same leader starts from an empty record.
        trustedPlayers.remove(leaderId);
    }

    public void reload() {
        loadConfig();
        // With the record cleared, the sync treats every member as new and grants again under the
        // freshly loaded flags.
        trustedPlayers.clear();
        if (enabled) syncExistingParties();
    }
}

/*
 * Holds every party in memory and mirrors changes to the party_data and party_members tables. Two
 * maps work together: parties keyed by party id, and playerParties from each member to their party
 * id. getParty walks them in two steps. Methods that change membership update both maps and then
 * queue a save or delete through the async database runner, so the database trails memory. Events
 * fire after the in-memory change they report. The exception is the disband event, which fires
 * while the party is still registered.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.events.PartyDisbandEvent;
import com.torvovio.events.PartyInviteEvent;
import com.torvovio.events.PartyJoinEvent;
import com.torvovio.events.PartyLeaderChangeEvent;
import com.torvovio.events.PartyLeaveEvent;
import com.torvovio.models.Party;
import com.torvovio.utils.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PartyManager {

    private final FriendsPlugin plugin;
    private final Map<UUID, Party> parties;
    /**
     * Each member's UUID mapped to their party id. It is kept in step with the member sets so
     * getParty needs only two lookups.
     */
    private final Map<UUID, UUID> playerParties;

    public PartyManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.parties = new ConcurrentHashMap<>();
        this.playerParties = new ConcurrentHashMap<>();
    }

    /**
     * Runs on the database runner and fills both maps as rows are read, so they are populated some
     * time after this returns. Parties and their leaders come from party_data. Member rows are
     * then attached, skipping rows for unknown party ids and the leader's own row, since the
     * leader was already mapped from party_data.
     */
    public void loadParties() {
        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection()) {
                String partyQuery = "SELECT party_id, leader_uuid FROM party_data";
                try (PreparedStatement stmt = conn.prepareStatement(partyQuery);
                     ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID partyId = UUID.fromString(rs.getString("party_id"));
                        UUID leaderId = UUID.fromString(rs.getString("leader_uuid"));
                        Party party = new Party(partyId, leaderId);
                        parties.put(partyId, party);
                        playerParties.put(leaderId, partyId);
                    }
                }

                // With no parties, no member row could match, so the second query is skipped.
                if (!parties.isEmpty()) {
                    String memberQuery = "SELECT party_id, member_uuid FROM party_members";
                    try (PreparedStatement memberStmt = conn.prepareStatement(memberQuery);
                         ResultSet memberRs = memberStmt.executeQuery()) {
                        while (memberRs.next()) {
                            UUID partyId = UUID.fromString(memberRs.getString("party_id"));
                            UUID memberId = UUID.fromString(memberRs.getString("member_uuid"));
                            Party party = parties.get(partyId);
                            if (party != null && !memberId.equals(party.getLeader())) {
                                party.addMember(memberId);
                                playerParties.put(memberId, partyId);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading parties from database", e);
            }
            return null;
        });
    }

    /**
     * Rewrites one party in a single transaction: upsert the party row, delete all its member
     * rows, then batch-insert the current members. The Party object is read when the task runs,
     * not when it is queued, so the saved state is whatever it holds at that moment.
     */
    private void saveParty(Party party) {
        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection()) {
                boolean autoCommit = conn.getAutoCommit();
                try {
                    conn.setAutoCommit(false);

                    String upsertParty;
                    // SQLite and the other dialect use different upsert syntax. The third
                    // parameter repeats the leader for the update branch.
                    if (plugin.getDatabaseManager().getConnectionPool().getDbType().equals("sqlite")) {
                        upsertParty = "INSERT INTO party_data (party_id, leader_uuid) VALUES (?, ?) " +
                                    "ON CONFLICT(party_id) DO UPDATE SET leader_uuid = ?";
                    } else {
                        upsertParty = "INSERT INTO party_data (party_id, leader_uuid) VALUES (?, ?) " +
                                    "ON DUPLICATE KEY UPDATE leader_uuid = ?";
                    }

                    try (PreparedStatement stmt = conn.prepareStatement(upsertParty)) {
                        stmt.setString(1, party.getPartyId().toString());
                        stmt.setString(2, party.getLeader().toString());
                        stmt.setString(3, party.getLeader().toString());
                        stmt.executeUpdate();
                    }

                    // Delete-then-insert replaces the member list wholesale, so removed members
                    // disappear without tracking what changed.
                    String deleteMembers = "DELETE FROM party_members WHERE party_id = ?";
                    try (PreparedStatement stmt = conn.prepareStatement(deleteMembers)) {
                        stmt.setString(1, party.getPartyId().toString());
                        stmt.executeUpdate();
                    }

                    String insertMember = "INSERT INTO party_members (party_id, member_uuid) VALUES (?, ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(insertMember)) {
                        for (UUID memberId : party.getMembers()) {
                            stmt.setString(1, party.getPartyId().toString());
                            stmt.setString(2, memberId.toString());
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }

                    // The writes take effect only here. Any SQLException above rolls them back
                    // together, so the party row and member rows change as a unit.
                    conn.commit();
                } catch (SQLException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to rollback party save", ex);
                    }
                    plugin.getLogger().log(Level.SEVERE, "Error saving party", e);
                } finally {
                    try {
                        // Restores the connection's original auto-commit setting before
                        // try-with-resources closes it.
                        conn.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to reset autoCommit", e);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to get connection for party save", e);
            }
            return null;
        });
    }

    private void deletePartyFromDb(UUID partyId) {
        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection()) {
                // Member rows are removed before the party row.
                String deleteMembers = "DELETE FROM party_members WHERE party_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(deleteMembers)) {
                    stmt.setString(1, partyId.toString());
                    stmt.executeUpdate();
                }

                String deleteParty = "DELETE FROM party_data WHERE party_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(deleteParty)) {
                    stmt.setString(1, partyId.toString());
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error deleting party from database", e);
            }
            return null;
        });
    }

    /**
     * Returns null and changes nothing when the leader already belongs to a party. Otherwise the
     * new party is registered in both maps before the save is queued.
     */
    public Party createParty(UUID leaderId) {
        if (getParty(leaderId).isPresent()) {
            return null;
        }

        Party party = new Party(leaderId);
        parties.put(party.getPartyId(), party);
        playerParties.put(leaderId, party.getPartyId());
        saveParty(party);
        return party;
    }

    public boolean disbandParty(UUID partyId) {
        Party party = parties.get(partyId);
        if (party == null) {
            return false;
        }

        // Fired before any removal, so listeners can still look up the party and its members.
        PartyDisbandEvent event = new PartyDisbandEvent(party);
        Bukkit.getPluginManager().callEvent(event);

        for (UUID memberId : party.getMembers()) {
            playerParties.remove(memberId);
        }

        parties.remove(partyId);
        deletePartyFromDb(partyId);

        // Clearing the party's effect levels is on by default. With it off, the levels stay stored
        // under the disbanded party's id.
        boolean resetEffects = plugin.getConfigManager().getConfig()
            .getBoolean("party.effects.shop.reset-on-disband", true);
        if (resetEffects) {
            plugin.getDatabaseManager().clearPartyEffects(partyId);
        }

        return true;
    }

    /**
     * Records the invite on the party without saving it, so invites live only in memory. join
     * waits for the settings lookup, so this returns only after that completes.
     */
    public boolean invitePlayer(UUID partyId, UUID playerId) {
        Party party = parties.get(partyId);
        // A player who turned party invites off in the privacy settings is never invited.
        if (party == null || getParty(playerId).isPresent()
                || !plugin.getSettingsManager().getSettings(playerId).join().isPartyInvitesEnabled()) {
            return false;
        }

        // The limit is the config value, replaced by the leader's LuckPerms limit when the leader
        // is online and the integration is enabled. With a limit of 4, a party already holding 4
        // members is refused.
        int maxSize = plugin.getConfigManager().getConfig().getInt("party.max-size", Constants.DEFAULT_PARTY_SIZE);

        Player leader = Bukkit.getPlayer(party.getLeader());
        if (leader != null && plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isEnabled()) {
            maxSize = plugin.getLuckPermsIntegration().getPlayerPartyLimit(leader);
        }

        if (party.getMembers().size() >= maxSize) {
            return false;
        }

        party.invite(playerId);

        PartyInviteEvent event = new PartyInviteEvent(partyId, playerId);
        Bukkit.getPluginManager().callEvent(event);

        return true;
    }

    /**
     * Repeats the size check because the party may have filled between invite and accept. The map
     * and the save are updated before the join event fires.
     */
    public boolean acceptInvite(UUID playerId, UUID partyId) {
        Party party = parties.get(partyId);
        if (party == null || !party.isInvited(playerId) || getParty(playerId).isPresent()) {
            return false;
        }

        int maxSize = plugin.getConfigManager().getConfig().getInt("party.max-size", Constants.DEFAULT_PARTY_SIZE);

        Player leader = Bukkit.getPlayer(party.getLeader());
        if (leader != null && plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isEnabled()) {
            maxSize = plugin.getLuckPermsIntegration().getPlayerPartyLimit(leader);
        }

        if (party.getMembers().size() >= maxSize) {
            return false;
        }

        party.addMember(playerId);
        playerParties.put(playerId, partyId);
        saveParty(party);

        PartyJoinEvent event = new PartyJoinEvent(partyId, playerId);
        Bukkit.getPluginManager().callEvent(event);

        return true;
    }

    public boolean leaveParty(UUID playerId) {
        Optional<Party> partyOpt = getParty(playerId);
        if (!partyOpt.isPresent()) {
            return false;
        }

        Party party = partyOpt.get();

        // A leaving leader hands over to the first other member in getMembers iteration order. The
        // leader-change event fires before the old leader is removed, and the leave event follows.
        if (party.getLeader().equals(playerId)) {
            if (party.getMembers().size() > 1) {
                UUID newLeader = party.getMembers().stream()
                    .filter(id -> !id.equals(playerId))
                    .findFirst()
                    .orElse(null);

                if (newLeader != null) {
                    party.transferLeadership(newLeader);
                    Bukkit.getPluginManager().callEvent(new PartyLeaderChangeEvent(party.getPartyId(), playerId, newLeader));
                    party.removeMember(playerId);
                    playerParties.remove(playerId);
                    saveParty(party);

                    PartyLeaveEvent event = new PartyLeaveEvent(party.getPartyId(), playerId);
                    Bukkit.getPluginManager().callEvent(event);

                    return true;
                }
            }

            // Reached when the leader is the only member: the party is disbanded, and
            // disbandParty's result is returned.
            return disbandParty(party.getPartyId());
        }

        party.removeMember(playerId);
        playerParties.remove(playerId);
        saveParty(party);

        PartyLeaveEvent event = new PartyLeaveEvent(party.getPartyId(), playerId);
        Bukkit.getPluginManager().callEvent(event);

        return true;
    }

    public boolean kickPlayer(UUID partyId, UUID playerId) {
        Party party = parties.get(partyId);
        // The leader can't be kicked; leadership has to move first through transferPartyLeadership
        // or leaveParty.
        if (party == null || !party.isMember(playerId) || party.getLeader().equals(playerId)) {
            return false;
        }

        party.removeMember(playerId);
        playerParties.remove(playerId);
        saveParty(party);

        PartyLeaveEvent event = new PartyLeaveEvent(partyId, playerId);
        Bukkit.getPluginManager().callEvent(event);

        return true;
    }

    public Optional<Party> getParty(UUID playerId) {
        UUID partyId = playerParties.get(playerId);
        if (partyId == null) {
            return Optional.empty();
        }
        // ofNullable covers a player still mapped to a party id that is no longer in parties.
        return Optional.ofNullable(parties.get(partyId));
    }

    /** Looks the party up by its own id; getParty takes a member's id. */
    public Optional<Party> getPartyById(UUID partyId) {
        return Optional.ofNullable(parties.get(partyId));
    }

    public Collection<Party> getAllParties() {
        // Live view of the map's values. The effects timer copies it before iterating.
        return parties.values();
    }

    public void broadcastMessageToParty(UUID partyId, String message) {
        Party party = parties.get(partyId);
        if (party == null) {
            return;
        }
        // Each member's message dispatch runs on that member's own entity thread.
        for (UUID memberId : party.getMembers()) {
            Player player = Bukkit.getPlayer(memberId);
            if (player != null && player.isOnline()) {
                plugin.getScheduler().entity(player, () -> player.sendMessage(message));
            }
        }
    }

    public boolean transferPartyLeadership(UUID partyId, UUID newLeaderId) {
        Party party = parties.get(partyId);
        if (party == null || !party.isMember(newLeaderId)) {
            return false;
        }

        UUID oldLeader = party.getLeader();
        // Membership is checked above, but Party decides the transfer itself. The save and the
        // event happen only when it reports success, and the old leader is captured first for the
        // event.
        boolean success = party.transferLeadership(newLeaderId);
        if (success) {
            saveParty(party);
            Bukkit.getPluginManager().callEvent(new PartyLeaderChangeEvent(partyId, oldLeader, newLeaderId));
        }

        return success;
    }

    public Optional<Party> getPartyByLeader(UUID leaderId) {
        // Linear scan over all parties, returning the first match in map iteration order.
        return parties.values().stream()
            .filter(party -> party.getLeader().equals(leaderId))
            .findFirst();
    }

    public int getPartySize(UUID partyId) {
        Party party = parties.get(partyId);
        if (party != null) {
            return party.getMembers().size();
        }
        // Unknown party ids yield 0.
        return 0;
    }

    /**
     * Empties memory only; no database rows are touched.
     */
    public void cleanup() {
        parties.clear();
        playerParties.clear();
    }
}

/*
 * Loads and stores each player's preference flags in the player_settings table, with an in-memory
 * map in front of it. getSettings answers from the map when it can; otherwise it reads the row on
 * the database executor and caches the result. When no row exists, getSettings returns defaults
 * and queues an insert of them through saveSettings. saveSettings updates the map first and then
 * upserts the row asynchronously, picking MySQL or ON CONFLICT syntax from the pool's database
 * type, and clearCache and clearAllCache drop entries so the next getSettings reads the database
 * again.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;
import com.torvovio.models.PlayerSettings;
import com.torvovio.utils.AsyncTaskManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The map holds the same PlayerSettings instances that are handed to callers, so a caller that
 * changes one changes what later getSettings calls return, even before any save.
 */
public class SettingsManager {
    private final FriendsPlugin plugin;
    private final ConnectionPool connectionPool;
    private final AsyncTaskManager taskManager;
    /**
     * Keyed by player UUID. Filled by successful loads and by every saveSettings call, but never
     * by the SQL error path.
     */
    private final Map<UUID, PlayerSettings> settingsCache;

    public SettingsManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.connectionPool = plugin.getDatabaseManager().getConnectionPool();
        this.taskManager = plugin.getAsyncTaskManager();
        this.settingsCache = new ConcurrentHashMap<>();
    }

    /**
     * In every path shown, the future completes with a PlayerSettings: the cached object, the row
     * that was loaded, new defaults for a player with no row, or defaults that are not cached when
     * SQL fails.
     */
    public CompletableFuture<PlayerSettings> getSettings(UUID playerUUID) {
        // Cache hit completes immediately without touching the database. One read, so a clear in
        // between cannot turn a hit into null.
        PlayerSettings cached = settingsCache.get(playerUUID);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return taskManager.runDatabaseAsync(() -> {
            String query = "SELECT * FROM player_settings WHERE player_uuid = ?";
            
            // The connection and statement close automatically when the block ends, whichever
            // branch returns.
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                stmt.setString(1, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    PlayerSettings settings;
                    // Only the first row is read; player_uuid is the conflict key that both
                    // upserts rely on.
                    if (rs.next()) {
                        settings = new PlayerSettings(playerUUID);
                        settings.setFriendRequestsEnabled(rs.getBoolean("friend_requests_enabled"));
                        settings.setPartyInvitesEnabled(rs.getBoolean("party_invites_enabled"));
                        settings.setPrivateMessagesEnabled(rs.getBoolean("private_messages_enabled"));
                        settings.setShowOnlineStatus(rs.getBoolean("show_online_status"));
                        settings.setFriendJoinNotifications(rs.getBoolean("friend_join_notifications"));
                        settings.setFriendLeaveNotifications(rs.getBoolean("friend_leave_notifications"));
                        settings.setRequestNotifications(rs.getBoolean("request_notifications"));
                        settings.setPartyNotifications(rs.getBoolean("party_notifications"));
                        settings.setAutoDeclineRequests(rs.getBoolean("auto_decline_requests"));
                        settings.setPartyChatEnabled(rs.getBoolean("party_chat_enabled"));
                        // If the column can't be read, friend chat defaults to enabled.
                        try {
                            settings.setFriendChatEnabled(rs.getBoolean("friend_chat_enabled"));
                        } catch (SQLException ignored) {
                            settings.setFriendChatEnabled(true);
                        }
                        // A null status becomes the empty string, so a loaded row never gives
                        // callers a null status message.
                        settings.setStatusMessage(rs.getString("status_message") != null ? rs.getString("status_message") : "");
                        
                        // Stored as the enum name and matched case-insensitively by upper-casing.
                        // A null or unknown value leaves whatever default PlayerSettings starts
                        // with.
                        String permission = rs.getString("friend_request_permission");
                        if (permission != null) {
                            try {
                                settings.setFriendRequestPermission(
                                    PlayerSettings.FriendRequestPermission.valueOf(permission.toUpperCase())
                                );
                            } catch (IllegalArgumentException ignored) {
                                // Ignore invalid values
                            }
                        }
                    } else {
                        // For a new player, the in-memory defaults return at once while a separate
                        // async save inserts defaults. createDefaultSettings caches its own
                        // default object, and the put below then replaces it with this one.
                        settings = new PlayerSettings(playerUUID);
                        createDefaultSettings(playerUUID);
                    }
                    
                    settingsCache.put(playerUUID, settings);
                    return settings;
                }
                
            } catch (SQLException e) {
                // The error is logged and defaults are returned without caching, so the next call
                // tries the database again.
                plugin.getLogger().log(Level.SEVERE, "Error loading player settings", e);
                return new PlayerSettings(playerUUID);
            }
        });
    }

    /**
     * The cache is updated before the write is even queued, so reads see the new values at once,
     * even when the write later completes with false.
     */
    public CompletableFuture<Boolean> saveSettings(PlayerSettings settings) {
        settingsCache.put(settings.getPlayerUUID(), settings);

        return taskManager.runDatabaseAsync(() -> {
            // Use database-specific upsert syntax
            String dbType = connectionPool.getDbType();
            String query;
            
            if (dbType.equals("mysql")) {
                query = "INSERT INTO player_settings (player_uuid, friend_requests_enabled, " +
                           "party_invites_enabled, private_messages_enabled, show_online_status, " +
                           "friend_join_notifications, friend_leave_notifications, request_notifications, " +
                           "party_notifications, party_chat_enabled, friend_chat_enabled, friend_request_permission, auto_decline_requests, " +
                           "status_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                           "ON DUPLICATE KEY UPDATE " +
                           "friend_requests_enabled = VALUES(friend_requests_enabled), " +
                           "party_invites_enabled = VALUES(party_invites_enabled), " +
                           "private_messages_enabled = VALUES(private_messages_enabled), " +
                           "show_online_status = VALUES(show_online_status), " +
                           "friend_join_notifications = VALUES(friend_join_notifications), " +
                           "friend_leave_notifications = VALUES(friend_leave_notifications), " +
                           "request_notifications = VALUES(request_notifications), " +
                           "party_notifications = VALUES(party_notifications), " +
                           "party_chat_enabled = VALUES(party_chat_enabled), " +
                           "friend_chat_enabled = VALUES(friend_chat_enabled), " +
                           "friend_request_permission = VALUES(friend_request_permission), " +
                           "auto_decline_requests = VALUES(auto_decline_requests), " +
                           "status_message = VALUES(status_message)";
            } else {
                // Other databases use ON CONFLICT with excluded references
                query = "INSERT INTO player_settings (player_uuid, friend_requests_enabled, " +
                           "party_invites_enabled, private_messages_enabled, show_online_status, " +
                           "friend_join_notifications, friend_leave_notifications, request_notifications, " +
                           "party_notifications, party_chat_enabled, friend_chat_enabled, friend_request_permission, auto_decline_requests, " +
                           "status_message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                           "ON CONFLICT(player_uuid) DO UPDATE SET " +
                           "friend_requests_enabled = excluded.friend_requests_enabled, " +
                           "party_invites_enabled = excluded.party_invites_enabled, " +
                           "private_messages_enabled = excluded.private_messages_enabled, " +
                           "show_online_status = excluded.show_online_status, " +
                           "friend_join_notifications = excluded.friend_join_notifications, " +
                           "friend_leave_notifications = excluded.friend_leave_notifications, " +
                           "request_notifications = excluded.request_notifications, " +
                           "party_notifications = excluded.party_notifications, " +
                           "party_chat_enabled = excluded.party_chat_enabled, " +
                           "friend_chat_enabled = excluded.friend_chat_enabled, " +
                           "friend_request_permission = excluded.friend_request_permission, " +
                           "auto_decline_requests = excluded.auto_decline_requests, " +
                           "status_message = excluded.status_message";
            }
            
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                // The parameter order must match the column list in both queries: the UUID first,
                // then the flags, the permission enum name at 12, auto-decline at 13 and the
                // status message last at 14.
                stmt.setString(1, settings.getPlayerUUID().toString());
                stmt.setBoolean(2, settings.isFriendRequestsEnabled());
                stmt.setBoolean(3, settings.isPartyInvitesEnabled());
                stmt.setBoolean(4, settings.isPrivateMessagesEnabled());
                stmt.setBoolean(5, settings.isShowOnlineStatus());
                stmt.setBoolean(6, settings.isFriendJoinNotifications());
                stmt.setBoolean(7, settings.isFriendLeaveNotifications());
                stmt.setBoolean(8, settings.isRequestNotifications());
                stmt.setBoolean(9, settings.isPartyNotifications());
                stmt.setBoolean(10, settings.isPartyChatEnabled());
                stmt.setBoolean(11, settings.isFriendChatEnabled());
                // Written as the enum name, which getSettings reads back through valueOf.
                stmt.setString(12, settings.getFriendRequestPermission().name());
                stmt.setBoolean(13, settings.isAutoDeclineRequests());
                stmt.setString(14, settings.getStatusMessage());
                
                // Inserts a new row or updates every listed column of the existing row;
                // player_uuid itself is never changed.
                stmt.executeUpdate();
                return true;
                
            } catch (SQLException e) {
                // A failure completes the future with false, not exceptionally, and the cached
                // copy keeps the values that were meant to be saved.
                plugin.getLogger().log(Level.SEVERE, "Error saving player settings", e);
                return false;
            }
        });
    }

    /**
     * Queues the save and returns without waiting for it to finish.
     */
    private void createDefaultSettings(UUID playerUUID) {
        PlayerSettings settings = new PlayerSettings(playerUUID);
        saveSettings(settings);
    }

    /**
     * The next getSettings for this player reloads from the database.
     */
    public void clearCache(UUID playerUUID) {
        settingsCache.remove(playerUUID);
    }

    /**
     * Drops every cached entry; saves already queued still write their rows.
     */
    public void clearAllCache() {
        settingsCache.clear();
    }
}

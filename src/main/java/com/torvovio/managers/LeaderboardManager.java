/*
 * Reads and writes the friend_stats table to build ranked leaderboards, per-player stats and
 * ranks, and to keep message and friend counts current. Every database call runs through the
 * plugin's async task manager on a pooled connection. getLeaderboard keeps the top 100 rows per
 * type in two concurrent maps keyed by the enum name: one holds the rows and the other the time
 * they were stored. Cached rows are served for five minutes, or until clearCache empties both
 * maps. The column each query sorts or filters on comes from LeaderboardType, and the writes pick
 * their upsert syntax from the pool's database type.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.FriendStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class LeaderboardManager {
    
    private final FriendsPlugin plugin;
    /**
     * Ranked rows per leaderboard type name, starting at rank 1; only the database path of
     * getLeaderboard fills this.
     */
    private final Map<String, List<LeaderboardEntry>> cachedLeaderboards;
    /**
     * Millis when each type's rows were stored; a missing key reads as 0, so the first call for a
     * type always goes to the database.
     */
    private final Map<String, Long> lastCacheUpdate;
    /**
     * The age check is a strict less-than, so rows exactly 300000 ms old are reloaded.
     */
    private static final long CACHE_DURATION = 300000; // 5 minutes
    
    public LeaderboardManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.cachedLeaderboards = new ConcurrentHashMap<>();
        this.lastCacheUpdate = new ConcurrentHashMap<>();
    }
    
    /**
     * Returns at most limit entries ranked by the type's column, and limit must not be negative
     * because subList throws on a negative end. A fresh, non-empty cached list is served at once
     * as a subList view of it. An empty cached list counts as a miss and queries again. On
     * SQLException the error is logged, the cache is left as it was, and the future completes with
     * an empty list.
     */
    public CompletableFuture<List<LeaderboardEntry>> getLeaderboard(LeaderboardType type, int limit) {
        // Check cache first; each type keeps its own age
        if (System.currentTimeMillis() - lastCacheUpdate.getOrDefault(type.name(), 0L) < CACHE_DURATION) {
            List<LeaderboardEntry> cached = cachedLeaderboards.get(type.name());
            if (cached != null && !cached.isEmpty()) {
                // With 100 cached rows and limit 10 this returns ranks 1 to 10; with 7 cached rows
                // and limit 10 it returns all 7.
                return CompletableFuture.completedFuture(cached.subList(0, Math.min(limit, cached.size())));
            }
        }
        
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            List<LeaderboardEntry> entries = new ArrayList<>();
            
            String column = type.getColumn();
            // Rows at 0 or below are left out, so inactive players never appear. The column name
            // is concatenated into the SQL because a placeholder can bind only values, not
            // identifiers.
            String query = "SELECT player_uuid, " + column + " FROM friend_stats " +
                          "WHERE " + column + " > 0 ORDER BY " + column + " DESC LIMIT ?";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                // The top 100 rows are always fetched and cached, so a later cached call asking for
                // more than this one still gets up to 100.
                stmt.setInt(1, 100); // Cap at 100
                
                try (ResultSet rs = stmt.executeQuery()) {
                    // Ranks follow row order, so equal values get different ranks here, unlike
                    // getPlayerRank where ties share one.
                    int rank = 1;
                    while (rs.next()) {
                        UUID playerUUID = UUID.fromString(rs.getString("player_uuid"));
                        int value = rs.getInt(column);
                        
                        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
                        // An unseen UUID can give a null name, shown as "Unknown".
                        String name = player.getName() != null ? player.getName() : "Unknown";
                        
                        entries.add(new LeaderboardEntry(rank++, playerUUID, name, value));
                    }
                }
                
                // Cache the result
                cachedLeaderboards.put(type.name(), new ArrayList<>(entries));
                // The time is written after the rows, so a reader that sees the new time also
                // finds rows stored for it.
                lastCacheUpdate.put(type.name(), System.currentTimeMillis());
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading leaderboard", e);
            }
            
            // The cache holds its own copy, so this view of entries does not share the cached
            // list.
            return entries.subList(0, Math.min(limit, entries.size()));
        });
    }
    
    /**
     * Loads one player's stored counters; a player without a row keeps FriendStats defaults. The
     * first friend date and longest friendship from the row are then replaced when the friends
     * table has a friendship for the player.
     */
    public CompletableFuture<FriendStats> getPlayerStats(UUID playerUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            FriendStats stats = new FriendStats(playerUUID);
            
            String query = "SELECT * FROM friend_stats WHERE player_uuid = ?";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                stmt.setString(1, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        stats.setTotalFriends(rs.getInt("total_friends"));
                        stats.setGiftsSent(rs.getInt("gifts_sent"));
                        stats.setGiftsReceived(rs.getInt("gifts_received"));
                        stats.setMessagesSent(rs.getInt("messages_sent"));
                        stats.setLongestFriendship(rs.getLong("longest_friendship"));
                        stats.setFirstFriendDate(rs.getLong("first_friend_date"));
                    }
                }
                
                // The earliest friendship still held gives the first friend date, and the time
                // since it the longest friendship.
                try (PreparedStatement first = conn.prepareStatement(
                        "SELECT since FROM friends WHERE player_uuid = ? ORDER BY since LIMIT 1")) {
                    first.setString(1, playerUUID.toString());
                    try (ResultSet rs = first.executeQuery()) {
                        // With no friendship row, or a NULL since, the values read from
                        // friend_stats stay. A since 10 days ago gives a longest friendship of
                        // about 864000000 ms.
                        Timestamp since = rs.next() ? rs.getTimestamp("since") : null;
                        if (since != null) {
                            stats.setFirstFriendDate(since.getTime());
                            stats.setLongestFriendship(System.currentTimeMillis() - since.getTime());
                        }
                    }
                }
                
            } catch (SQLException e) {
                // On error, whatever was filled before the failure is still returned.
                plugin.getLogger().log(Level.SEVERE, "Error loading player stats", e);
            }
            
            return stats;
        });
    }
    
    /**
     * The rank is 1 plus the number of players with a strictly greater value, so ties share a
     * rank: values 50, 40, 40, 30 give 1, 2, 2, 4. A player without a row is compared against 0 by
     * COALESCE and lands one past all positive rows.
     */
    public CompletableFuture<Integer> getPlayerRank(UUID playerUUID, LeaderboardType type) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String column = type.getColumn();
            String query = "SELECT COUNT(*) + 1 FROM friend_stats " +
                          "WHERE " + column + " > COALESCE((SELECT " + column + " " +
                          "FROM friend_stats WHERE player_uuid = ?), 0)";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                stmt.setString(1, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error getting player rank", e);
            }
            
            // -1 reports a failed query; a successful one always yields at least 1.
            return -1;
        });
    }
    
    /**
     * Stores the absolute count, creating the row if needed; count is bound twice because the
     * update clause has its own placeholder. The returned future is dropped, so failures show only
     * in the log.
     */
    public void updateFriendCount(UUID playerUUID, int count) {
        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String dbType = plugin.getDatabaseManager().getConnectionPool().getDbType();
            String query;
            
            // Any type other than "mysql" gets the ON CONFLICT(player_uuid) form, which needs a
            // unique key on player_uuid just as ON DUPLICATE KEY does.
            if (dbType.equals("mysql")) {
                query = "INSERT INTO friend_stats (player_uuid, total_friends) VALUES (?, ?) " +
                       "ON DUPLICATE KEY UPDATE total_friends = ?";
            } else {
                query = "INSERT INTO friend_stats (player_uuid, total_friends) VALUES (?, ?) " +
                       "ON CONFLICT(player_uuid) DO UPDATE SET total_friends = ?";
            }
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                stmt.setString(1, playerUUID.toString());
                stmt.setInt(2, count);
                stmt.setInt(3, count);
                stmt.executeUpdate();
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error updating friend count", e);
            }
            // The task has no result to hand back, so it returns null.
            return null;
        });
    }
    
    /**
     * The increment happens inside the database, so concurrent calls do not overwrite each other,
     * and a first message creates the row with 1.
     */
    public void incrementMessageCount(UUID playerUUID) {
        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String dbType = plugin.getDatabaseManager().getConnectionPool().getDbType();
            String query;
            
            if (dbType.equals("mysql")) {
                query = "INSERT INTO friend_stats (player_uuid, messages_sent) VALUES (?, 1) " +
                       "ON DUPLICATE KEY UPDATE messages_sent = messages_sent + 1";
            } else {
                query = "INSERT INTO friend_stats (player_uuid, messages_sent) VALUES (?, 1) " +
                       "ON CONFLICT(player_uuid) DO UPDATE SET messages_sent = messages_sent + 1";
            }
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                
                stmt.setString(1, playerUUID.toString());
                stmt.executeUpdate();
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error incrementing message count", e);
            }
            return null;
        });
    }
    
    /**
     * Afterwards the next getLeaderboard for every type queries the database again.
     */
    public void clearCache() {
        cachedLeaderboards.clear();
        lastCacheUpdate.clear();
    }
    
    // Enum for leaderboard types
    public enum LeaderboardType {
        /**
         * Each column name is pasted into SQL text by the query methods, so it must be a real
         * friend_stats column.
         */
        FRIENDS("total_friends", "Most Friends"),
        GIFTS_SENT("gifts_sent", "Most Gifts Sent"),
        GIFTS_RECEIVED("gifts_received", "Most Gifts Received"),
        MESSAGES("messages_sent", "Most Messages");
        
        private final String column;
        private final String displayName;
        
        LeaderboardType(String column, String displayName) {
            this.column = column;
            this.displayName = displayName;
        }
        
        public String getColumn() {
            return column;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    // Leaderboard entry class
    public static class LeaderboardEntry {
        /**
         * Position in the fetched top 100, starting at 1.
         */
        private final int rank;
        private final UUID playerUUID;
        private final String playerName;
        private final int value;
        
        public LeaderboardEntry(int rank, UUID playerUUID, String playerName, int value) {
            this.rank = rank;
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.value = value;
        }
        
        public int getRank() {
            return rank;
        }
        
        public UUID getPlayerUUID() {
            return playerUUID;
        }
        
        public String getPlayerName() {
            return playerName;
        }
        
        public int getValue() {
            return value;
        }
    }
}

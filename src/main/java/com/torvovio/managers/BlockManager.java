/*
 * Blocks, unblocks and looks up player blocks, all returning futures. Blocking goes through the
 * database manager and, only on success, clears both players' cached friends and updates their
 * friend counts. Unblocking and listing run their own SQL against blocked_players on the database
 * task runner, using connections from the shared pool. isBlocked passes straight through to the
 * database manager.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;
import com.torvovio.utils.AsyncTaskManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

public class BlockManager {

    private final FriendsPlugin plugin;
    private final AsyncTaskManager taskManager;
    private final ConnectionPool connectionPool;

    public BlockManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.taskManager = plugin.getAsyncTaskManager();
        this.connectionPool = plugin.getDatabaseManager().getConnectionPool();
    }

    /**
     * The follow-up in thenApply runs only when the write reports success, so a failed block
     * leaves both players' caches and counts as they were. The result passes through unchanged.
     */
    public CompletableFuture<Boolean> blockPlayer(UUID playerUUID, UUID targetUUID) {
        return plugin.getDatabaseManager().blockPlayer(playerUUID, targetUUID, null)
                .thenApply(success -> {
                    if (success) {
                        plugin.getCacheManager().invalidateFriends(playerUUID);
                        plugin.getCacheManager().invalidateFriends(targetUUID);
                        plugin.getFriendManager().updateFriendCounts(playerUUID, targetUUID);
                    }
                    return success;
                });
    }

    /**
     * Removes only the row where playerUUID is the blocker, so a block in the other direction
     * stays. Returns true when at least one row was deleted, and false when no such block existed
     * or the SQL failed (logged as SEVERE).
     */
    public CompletableFuture<Boolean> unblockPlayer(UUID playerUUID, UUID targetUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "DELETE FROM blocked_players WHERE player_uuid = ? AND blocked_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, targetUUID.toString());
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error unblocking player", e);
                return false;
            }
        });
    }

    /**
     * Lists the blocked UUIDs newest first by blocked_time. On an SQLException the error is logged
     * and whatever rows were read so far are returned, so the result is never null but may be
     * empty.
     */
    public CompletableFuture<List<UUID>> getBlockedPlayers(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<UUID> blocked = new ArrayList<>();
            String query = "SELECT blocked_uuid FROM blocked_players WHERE player_uuid = ? ORDER BY blocked_time DESC";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        blocked.add(UUID.fromString(rs.getString("blocked_uuid")));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading blocked players", e);
            }
            return blocked;
        });
    }

    /**
     * The direction follows the argument order given to the database manager.
     */
    public CompletableFuture<Boolean> isBlocked(UUID playerUUID, UUID targetUUID) {
        return plugin.getDatabaseManager().isBlocked(playerUUID, targetUUID);
    }
}

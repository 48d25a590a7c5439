/*
 * Stores each player's wishlist as rows in friend_wishlists, keyed by player UUID and material
 * name. Every read and write runs through the async task manager's database executor and is
 * delivered as a CompletableFuture. addItem normalizes its inputs on the caller's thread, then
 * counts the player's existing rows before its upsert so that a full wishlist is refused. SQL
 * errors are logged and mapped to a neutral result (an empty or partial list, ERROR, false or 0)
 * instead of completing the future exceptionally.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;
import com.torvovio.models.WishlistEntry;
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

import org.bukkit.Material;

/**
 * Manages per-player wishlists - simple Material -> desired amount entries with optional notes.
 */
public class WishlistManager {

    /**
     * OK means the row was inserted or updated, FULL that the player already has MAX_ENTRIES or
     * more rows, INVALID_MATERIAL a null material, and ERROR a SQLException during either the
     * count or the upsert.
     */
    public enum AddResult { OK, FULL, INVALID_MATERIAL, ERROR }

    /** Hard cap on entries per player. */
    private static final int MAX_ENTRIES = 20;

    /** Maximum note length. */
    private static final int MAX_NOTE_LEN = 64;

    private final FriendsPlugin plugin;
    private final ConnectionPool pool;
    private final AsyncTaskManager taskManager;

    /**
     * Reads the connection pool and task manager from the plugin only once, so the plugin's
     * database manager and async task manager must already exist when this constructor runs.
     */
    public WishlistManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.pool = plugin.getDatabaseManager().getConnectionPool();
        this.taskManager = plugin.getAsyncTaskManager();
    }

    public CompletableFuture<List<WishlistEntry>> getWishlist(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<WishlistEntry> list = new ArrayList<>();
            // Newest entries come first by added_at; because every upsert rewrites added_at,
            // updating an entry moves it to the top.
            String q = "SELECT material, amount, note, added_at FROM friend_wishlists " +
                    "WHERE player_uuid = ? ORDER BY added_at DESC";
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {
                ps.setString(1, playerUUID.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        try {
                            // matchMaterial returns null for names this server does not recognise,
                            // so such rows are dropped rather than failing the whole list.
                            Material mat = Material.matchMaterial(rs.getString("material"));
                            if (mat == null) continue;
                            list.add(new WishlistEntry(
                                    mat,
                                    rs.getInt("amount"),
                                    rs.getString("note"),
                                    rs.getLong("added_at")
                            ));
                        } catch (Exception ignored) {
                            // Skip rows that cannot be read
                        }
                    }
                }
            } catch (SQLException e) {
                // The list returned below may be empty or may hold only the rows read before the
                // error.
                plugin.getLogger().log(Level.SEVERE, "Failed to load wishlist", e);
            }
            return list;
        });
    }

    /**
     * Adds an entry for the given material, or updates the amount/note if a row already exists.
     */
    public CompletableFuture<AddResult> addItem(UUID playerUUID, Material material, int amount, String note) {
        if (material == null) return CompletableFuture.completedFuture(AddResult.INVALID_MATERIAL);
        // Clamps amount to the range 1 to 6400 (100 stacks of 64): 0 or -5 become 1, and 10000
        // becomes 6400.
        if (amount < 1) amount = 1;
        if (amount > 64 * 100) amount = 64 * 100;
        // A null note is kept and written as SQL NULL; a longer note keeps only its first 64
        // characters.
        if (note != null && note.length() > MAX_NOTE_LEN) note = note.substring(0, MAX_NOTE_LEN);
        // The lambda needs effectively final copies because amount and note may be reassigned
        // above.
        final int finalAmount = amount;
        final String finalNote = note;

        return taskManager.runDatabaseAsync(() -> {
            // Enforce the cap.
            try (Connection c = pool.getConnection();
                 PreparedStatement count = c.prepareStatement(
                         "SELECT COUNT(*) AS n FROM friend_wishlists WHERE player_uuid = ?")) {
                count.setString(1, playerUUID.toString());
                try (ResultSet rs = count.executeQuery()) {
                    // The check counts all of the player's rows, so at the cap even an update to a
                    // material that is already listed returns FULL.
                    if (rs.next() && rs.getInt("n") >= MAX_ENTRIES) {
                        return AddResult.FULL;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to count wishlist", e);
                return AddResult.ERROR;
            }

            // Upsert: the "amount" / "note" columns update if the player already has this material.
            String q;
            String dbType = pool.getDbType();
            // Both statements depend on a unique key over (player_uuid, material), which the
            // non-mysql branch names explicitly; adding the same material a second time replaces
            // its amount, note and added_at instead of creating a second row.
            if (dbType.equals("mysql")) {
                q = "INSERT INTO friend_wishlists (player_uuid, material, amount, note, added_at) VALUES (?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE amount = VALUES(amount), note = VALUES(note), added_at = VALUES(added_at)";
            } else {
                q = "INSERT INTO friend_wishlists (player_uuid, material, amount, note, added_at) VALUES (?, ?, ?, ?, ?) " +
                        "ON CONFLICT(player_uuid, material) DO UPDATE SET amount = excluded.amount, note = excluded.note, added_at = excluded.added_at";
            }
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, material.name());
                ps.setInt(3, finalAmount);
                ps.setString(4, finalNote);
                // The timestamp is taken on the database thread at write time, in epoch
                // milliseconds.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
                return AddResult.OK;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to add wishlist item", e);
                return AddResult.ERROR;
            }
        });
    }

    public CompletableFuture<Boolean> removeItem(UUID playerUUID, Material material) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "DELETE FROM friend_wishlists WHERE player_uuid = ? AND material = ?")) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, material.name());
                // True only when a matching row existed and was deleted; false also covers a SQL
                // error.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove wishlist item", e);
                return false;
            }
        });
    }

    public CompletableFuture<Integer> clear(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "DELETE FROM friend_wishlists WHERE player_uuid = ?")) {
                ps.setString(1, playerUUID.toString());
                // Returns the number of rows deleted, so the 0 returned on error cannot be told
                // apart from an already empty wishlist.
                return ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to clear wishlist", e);
                return 0;
            }
        });
    }

    public CompletableFuture<Boolean> hasItem(UUID playerUUID, Material material) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "SELECT 1 FROM friend_wishlists WHERE player_uuid = ? AND material = ? LIMIT 1")) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, material.name());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to check wishlist", e);
                // A failed query reports the item as absent.
                return false;
            }
        });
    }
}

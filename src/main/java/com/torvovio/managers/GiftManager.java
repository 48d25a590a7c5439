/*
 * Limits, filters, stores and tracks item gifts between players. Before sending, callers use
 * canSendGift for the per-player cooldown and daily cap and isItemAllowed for the item itself,
 * then markGiftSent to record the send. Those limits live only in memory, and the daily counts are
 * cleared lazily once 24 hours pass since the last reset. sendGift writes a friend_gifts row,
 * bumps both players' stats on the same connection and may award trust points. Receivers list,
 * claim or expire pending gifts, and expireOldGifts marks unclaimed gifts past the configured age.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Gift;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiftManager {

    private final FriendsPlugin plugin;
    /**
     * Sender UUID to epoch milliseconds of their last recorded gift, used for the cooldown.
     */
    private final Map<UUID, Long> lastGiftSent;
    /**
     * Gifts each sender has recorded since lastDayReset; cleared wholesale on reset.
     */
    private final Map<UUID, Integer> dailyGiftCount;
    /**
     * Filled once in the constructor; later config changes are not reread.
     */
    private final Set<Material> blacklistedItems;
    /**
     * Start of the current 24-hour window, counted from construction rather than from a calendar
     * day.
     */
    private long lastDayReset;

    public GiftManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.lastGiftSent = new ConcurrentHashMap<>();
        this.dailyGiftCount = new ConcurrentHashMap<>();
        this.blacklistedItems = new HashSet<>();
        this.lastDayReset = System.currentTimeMillis();
        loadBlacklist();
    }

    /**
     * Built-in materials are added first, then config names, upper-cased so "bedrock" matches
     * BEDROCK.
     */
    private void loadBlacklist() {
        blacklistedItems.add(Material.BEDROCK);
        blacklistedItems.add(Material.BARRIER);
        blacklistedItems.add(Material.COMMAND_BLOCK);
        blacklistedItems.add(Material.CHAIN_COMMAND_BLOCK);
        blacklistedItems.add(Material.REPEATING_COMMAND_BLOCK);
        blacklistedItems.add(Material.COMMAND_BLOCK_MINECART);
        blacklistedItems.add(Material.STRUCTURE_BLOCK);
        blacklistedItems.add(Material.STRUCTURE_VOID);
        blacklistedItems.add(Material.JIGSAW);
        blacklistedItems.add(Material.SPAWNER);
        blacklistedItems.add(Material.DEBUG_STICK);
        blacklistedItems.add(Material.KNOWLEDGE_BOOK);
        blacklistedItems.add(Material.WRITTEN_BOOK);

        List<String> configBlacklist = plugin.getConfigManager().getConfig().getStringList("gifts.blacklist");
        for (String item : configBlacklist) {
            try {
                Material mat = Material.valueOf(item.toUpperCase());
                blacklistedItems.add(mat);
            } catch (IllegalArgumentException ignored) {
                // Unknown material names in the config are skipped
            }
        }
    }

    /**
     * The reset runs first, so a count from an expired window cannot block. A sender who never
     * sent defaults to 0 ms, so the elapsed time is huge and passes. Example: cooldown 60 and last
     * gift 30 s ago gives 30000 < 60000, so false. Only then is the daily count compared with
     * max-daily.
     */
    public boolean canSendGift(Player player) {
        resetDailyCountsIfNeeded();
        int cooldown = plugin.getConfigManager().getConfig().getInt("gifts.cooldown", 60);

        long lastSent = lastGiftSent.getOrDefault(player.getUniqueId(), 0L);
        if (System.currentTimeMillis() - lastSent < cooldown * 1000L) {
            return false;
        }

        int maxDaily = plugin.getConfigManager().getConfig().getInt("gifts.max-daily", 10);
        int sent = dailyGiftCount.getOrDefault(player.getUniqueId(), 0);
        return sent < maxDaily;
    }

    /**
     * Neither canSendGift nor sendGift records anything, so this must be called after a send for
     * the cooldown and daily cap to apply; merge starts a new sender at 1.
     */
    public void markGiftSent(UUID playerUUID) {
        lastGiftSent.put(playerUUID, System.currentTimeMillis());
        dailyGiftCount.merge(playerUUID, 1, Integer::sum);
    }

    /**
     * A sender with no record uses 0 ms, so remaining is negative and the result is 0.
     */
    public int getCooldownRemaining(UUID playerUUID) {
        int cooldown = plugin.getConfigManager().getConfig().getInt("gifts.cooldown", 60);
        long lastSent = lastGiftSent.getOrDefault(playerUUID, 0L);
        long remaining = cooldown * 1000L - (System.currentTimeMillis() - lastSent);
        // Rounds up, as EmoteManager does. For example, 500 ms left reports 1, since canSendGift
        // still refuses.
        return remaining > 0 ? (int) ((remaining + 999) / 1000) : 0;
    }

    /**
     * The result is not clamped; if max-daily is lowered below a player's count, it is negative.
     */
    public int getDailyGiftsRemaining(UUID playerUUID) {
        resetDailyCountsIfNeeded();
        int maxDaily = plugin.getConfigManager().getConfig().getInt("gifts.max-daily", 10);
        int sent = dailyGiftCount.getOrDefault(playerUUID, 0);
        return maxDaily - sent;
    }

    /**
     * Runs only from canSendGift and getDailyGiftsRemaining, so the reset happens on the first
     * such call after 24 hours. It also drops lastGiftSent entries whose cooldown has run out,
     * since those no longer block. Example: cooldown 60 removes an entry from 90 s ago but keeps
     * one from 30 s ago.
     */
    private void resetDailyCountsIfNeeded() {
        long now = System.currentTimeMillis();
        long dayMs = 24L * 60 * 60 * 1000;
        if (now - lastDayReset > dayMs) {
            dailyGiftCount.clear();
            long cooldownMs = plugin.getConfigManager().getConfig().getInt("gifts.cooldown", 60) * 1000L;
            lastGiftSent.entrySet().removeIf(e -> now - e.getValue() > cooldownMs);
            lastDayReset = now;
        }
    }

    /**
     * Checks in order: null or air, the blacklist, the amount against gifts.max-stack-size, then
     * each lore line, matched case-insensitively for "soulbound", "untradeable" or "no trade".
     */
    public boolean isItemAllowed(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        if (blacklistedItems.contains(item.getType())) {
            return false;
        }
        int maxStackSize = plugin.getConfigManager().getConfig().getInt("gifts.max-stack-size", 64);
        if (item.getAmount() > maxStackSize) {
            return false;
        }
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            List<String> lore = item.getItemMeta().getLore();
            if (lore != null) {
                for (String line : lore) {
                    if (line.toLowerCase().contains("soulbound") || 
                        line.toLowerCase().contains("untradeable") ||
                        line.toLowerCase().contains("no trade")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns false without touching the database when the item cannot be serialized. The insert,
     * both stats upserts and the trust award run in order on the database task. Stats errors are
     * logged inside updateStats and do not change the result, while an SQLException from the
     * insert gives false. Trust points are awarded only when a trust manager exists and is
     * enabled.
     */
    public CompletableFuture<Boolean> sendGift(UUID senderUUID, UUID receiverUUID, ItemStack item, String message) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String itemData = Gift.serializeItem(item);
            if (itemData == null) {
                return false;
            }

            String query = "INSERT INTO friend_gifts (sender_uuid, receiver_uuid, item_data, message, sent_time) VALUES (?, ?, ?, ?, ?)";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, senderUUID.toString());
                stmt.setString(2, receiverUUID.toString());
                stmt.setString(3, itemData);
                stmt.setString(4, message);
                stmt.setLong(5, System.currentTimeMillis());

                stmt.executeUpdate();

                updateStats(conn, senderUUID, "gifts_sent");
                updateStats(conn, receiverUUID, "gifts_received");

                if (plugin.getTrustManager() != null && plugin.getTrustManager().isEnabled()) {
                    plugin.getTrustManager().award(senderUUID, receiverUUID, plugin.getTrustManager().pointsFor("gift"));
                }

                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error sending gift", e);
                return false;
            }
        });
    }

    /**
     * Only unclaimed, unexpired gifts for this receiver, newest first. On an SQLException the rows
     * read so far are returned, possibly none.
     */
    public CompletableFuture<List<Gift>> getPendingGifts(UUID receiverUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            List<Gift> gifts = new ArrayList<>();
            String query = "SELECT * FROM friend_gifts WHERE receiver_uuid = ? AND claimed = FALSE AND expired = FALSE ORDER BY sent_time DESC";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, receiverUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Gift gift = new Gift(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("sender_uuid")),
                            UUID.fromString(rs.getString("receiver_uuid")),
                            rs.getString("item_data"),
                            rs.getString("message"),
                            rs.getLong("sent_time")
                        );
                        gift.setClaimed(rs.getBoolean("claimed"));
                        gift.setExpired(rs.getBoolean("expired"));
                        gifts.add(gift);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading pending gifts", e);
            }

            return gifts;
        });
    }

    /**
     * The WHERE clause also requires this receiver and claimed = FALSE. A second claim, or a claim
     * for another player's gift, updates nothing and returns false.
     */
    public CompletableFuture<Boolean> claimGift(int giftId, UUID receiverUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "UPDATE friend_gifts SET claimed = TRUE, claimed_time = ? WHERE id = ? AND receiver_uuid = ? AND claimed = FALSE";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setLong(1, System.currentTimeMillis());
                stmt.setInt(2, giftId);
                stmt.setString(3, receiverUUID.toString());

                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error claiming gift", e);
                return false;
            }
        });
    }

    /**
     * Completes with null when no row has this id or the query fails, so callers must handle null.
     */
    public CompletableFuture<Gift> getGiftById(int giftId) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "SELECT * FROM friend_gifts WHERE id = ?";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setInt(1, giftId);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Gift gift = new Gift(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("sender_uuid")),
                            UUID.fromString(rs.getString("receiver_uuid")),
                            rs.getString("item_data"),
                            rs.getString("message"),
                            rs.getLong("sent_time")
                        );
                        gift.setClaimed(rs.getBoolean("claimed"));
                        gift.setExpired(rs.getBoolean("expired"));
                        return gift;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading gift", e);
            }
            return null;
        });
    }

    /**
     * Completes with 0 both when there are none and when the query fails.
     */
    public CompletableFuture<Integer> getPendingGiftCount(UUID receiverUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "SELECT COUNT(*) FROM friend_gifts WHERE receiver_uuid = ? AND claimed = FALSE AND expired = FALSE";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, receiverUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error counting gifts", e);
            }
            return 0;
        });
    }

    /**
     * Builds an insert-or-increment for a friend_stats column: a new row starts at 1, an existing
     * one adds 1. MySQL uses ON DUPLICATE KEY UPDATE, and any other type uses ON
     * CONFLICT(player_uuid). The column name is joined into the SQL, so only the fixed names from
     * sendGift are passed. It uses the caller's connection and logs failures at WARNING without
     * throwing.
     */
    private void updateStats(Connection conn, UUID playerUUID, String column) {
        String dbType = plugin.getDatabaseManager().getConnectionPool().getDbType();
        String query;
        
        if (dbType.equals("mysql")) {
            query = "INSERT INTO friend_stats (player_uuid, " + column + ") VALUES (?, 1) " +
                    "ON DUPLICATE KEY UPDATE " + column + " = " + column + " + 1";
        } else {
            query = "INSERT INTO friend_stats (player_uuid, " + column + ") VALUES (?, 1) " +
                    "ON CONFLICT(player_uuid) DO UPDATE SET " + column + " = " + column + " + 1";
        }

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, playerUUID.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error updating stats", e);
        }
    }

    /**
     * Changes the gift only while it belongs to this receiver and is still unclaimed and
     * unexpired. Returns true only if a row changed.
     */
    public CompletableFuture<Boolean> expireGift(int giftId, UUID receiverUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "UPDATE friend_gifts SET expired = TRUE WHERE id = ? AND receiver_uuid = ? AND claimed = FALSE AND expired = FALSE";

            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setInt(1, giftId);
                stmt.setString(2, receiverUUID.toString());

                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error expiring gift", e);
                return false;
            }
        });
    }

    /**
     * The cutoff is computed on the calling thread. Example: 7 days gives now minus 604800000 ms.
     * The update runs on the database task, and its future is not returned, so callers cannot wait
     * for it.
     */
    public void expireOldGifts() {
        int expiryDays = plugin.getConfigManager().getConfig().getInt("gifts.expiry-days", 7);
        long expiryTime = System.currentTimeMillis() - (expiryDays * 24L * 60 * 60 * 1000);

        String query = "UPDATE friend_gifts SET expired = TRUE WHERE sent_time < ? AND claimed = FALSE AND expired = FALSE";

        plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setLong(1, expiryTime);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error expiring old gifts", e);
            }
            return null;
        });
    }
}

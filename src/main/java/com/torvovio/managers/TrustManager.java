package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;
import com.torvovio.models.TrustTier;
import com.torvovio.utils.AsyncTaskManager;
import com.torvovio.utils.PairKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Tracks per-friendship trust points and reports each pair's unlocked tier and perks.
 * Points are added through {@link #award(UUID, UUID, int)}.
 */
public class TrustManager {

    private final FriendsPlugin plugin;
    private final ConnectionPool pool;
    private final AsyncTaskManager taskManager;
    /**
     * The tier list is swapped whole on reload and never changed in place, so readers always see
     * either the old list or the new one.
     */
    private List<TrustTier> tiers;

    /** Striped lock guarding the upsert-then-read path, keyed by pair hash. */
    private final Object[] locks = new Object[64];

    public TrustManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.pool = plugin.getDatabaseManager().getConnectionPool();
        this.taskManager = plugin.getAsyncTaskManager();
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
        loadTiers();
    }

    /**
     * Callers pass the pair already ordered by PairKey, so (a, b) and (b, a) share one stripe.
     * floorMod keeps the index in 0..63 even when the hash is negative, e.g. -5 maps to 59.
     */
    private Object lockFor(UUID a, UUID b) {
        int h = (a.hashCode() * 31) + b.hashCode();
        return locks[Math.floorMod(h, locks.length)];
    }

    /** Whether the feature is enabled in the trust config. */
    public boolean isEnabled() {
        return plugin.getConfigManager().getTrustConfig().getBoolean("enabled", true);
    }

    /** Reload tier definitions from the trust config. */
    public void reload() {
        loadTiers();
    }

    private void loadTiers() {
        List<TrustTier> list = new ArrayList<>();
        FileConfiguration cfg = plugin.getConfigManager().getTrustConfig();
        ConfigurationSection sec = cfg.getConfigurationSection("tiers");
        if (sec != null) {
            for (String id : sec.getKeys(false)) {
                ConfigurationSection t = sec.getConfigurationSection(id);
                if (t == null) continue;
                list.add(new TrustTier(
                        id,
                        t.getInt("min", 0),
                        t.getString("color", "&7"),
                        t.getString("display", id),
                        t.getStringList("perks")
                ));
            }
        }
        // Ascending order by min is required: getTierForPoints stops at the first tier above the
        // points, and getNextTier returns the first one above.
        list.sort(Comparator.comparingInt(TrustTier::getMin));
        this.tiers = Collections.unmodifiableList(list);
    }

    public List<TrustTier> getTiers() {
        return tiers;
    }

    /** Returns the highest tier whose min <= points, or null if points are below every tier. */
    public TrustTier getTierForPoints(int points) {
        // With no tiers configured, or points below every min, this stays null.
        TrustTier current = null;
        for (TrustTier t : tiers) {
            if (points >= t.getMin()) {
                current = t;
            } else {
                break;
            }
        }
        return current;
    }

    /** Returns the next tier (one above current) or null at the top. */
    public TrustTier getNextTier(int points) {
        for (TrustTier t : tiers) {
            if (t.getMin() > points) {
                return t;
            }
        }
        return null;
    }

    /** Returns the current trust points between two players. Never null. */
    public CompletableFuture<Integer> getPoints(UUID a, UUID b) {
        // The row key is the ordered pair, so either argument order reads the same row.
        UUID first = PairKey.first(a, b);
        UUID second = PairKey.second(a, b);
        return taskManager.runDatabaseAsync(() -> {
            String q = "SELECT points FROM friend_trust WHERE uuid_a = ? AND uuid_b = ?";
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {
                ps.setString(1, first.toString());
                ps.setString(2, second.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("points");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load trust", e);
            }
            // A missing row and a SQL error both report 0 points.
            return 0;
        });
    }

    /**
     * Awards trust points between the two players.
     * <p>
     * The upsert and the follow-up SELECT run under a per-pair lock (via {@link #lockFor}),
     * so the new value reported to the level manager belongs to this award.
     */
    public CompletableFuture<Boolean> award(UUID a, UUID b, int amount) {
        // A zero amount or a disabled feature completes false without touching the database.
        // Negative amounts still go through.
        if (!isEnabled() || amount == 0) return CompletableFuture.completedFuture(false);
        UUID first = PairKey.first(a, b);
        UUID second = PairKey.second(a, b);
        // The timestamp is taken on the calling thread, before the task is queued.
        long now = System.currentTimeMillis();

        return taskManager.runDatabaseAsync(() -> {
            String dbType = pool.getDbType();
            String query;
            // Any type other than "mysql" gets the ON CONFLICT form, which needs a unique key on
            // (uuid_a, uuid_b).
            if (dbType.equals("mysql")) {
                query = "INSERT INTO friend_trust (uuid_a, uuid_b, points, updated_at) VALUES (?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE points = points + VALUES(points), updated_at = VALUES(updated_at)";
            } else {
                query = "INSERT INTO friend_trust (uuid_a, uuid_b, points, updated_at) VALUES (?, ?, ?, ?) " +
                        "ON CONFLICT(uuid_a, uuid_b) DO UPDATE SET points = points + excluded.points, updated_at = excluded.updated_at";
            }
            // The lock spans both the upsert and the read, and both use one connection, so awards
            // made through this method for the same pair cannot interleave between the two
            // statements.
            synchronized (lockFor(first, second)) {
                try (Connection c = pool.getConnection()) {
                    try (PreparedStatement ps = c.prepareStatement(query)) {
                        ps.setString(1, first.toString());
                        ps.setString(2, second.toString());
                        ps.setInt(3, amount);
                        ps.setLong(4, now);
                        ps.executeUpdate();
                    }
                    return selectPoints(c, first, second);
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to award trust", e);
                    // Integer.MIN_VALUE marks a failure; a stored total may itself be negative.
                    return Integer.MIN_VALUE;
                }
            }
        }).thenApply(newPoints -> {
            // Only the failure marker reports false; a total below zero is still a stored award.
            if (newPoints == Integer.MIN_VALUE) return false;
            if (plugin.getLevelManager() != null) {
                // The old value is derived from the new one: awarding 5 with a result of 12
                // reports 7 -> 12. The original a and b are passed, not the ordered pair.
                plugin.getLevelManager().handleTrustChange(a, b, newPoints - amount, newPoints);
            }
            return true;
        });
    }

    /** SELECT helper reused by {@link #award} after the upsert. Must run on a DB thread. */
    private int selectPoints(Connection c, UUID first, UUID second) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT points FROM friend_trust WHERE uuid_a = ? AND uuid_b = ?")) {
            ps.setString(1, first.toString());
            ps.setString(2, second.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("points");
            }
        }
        // Returns 0 if the row is not found.
        return 0;
    }

    /** Read-only result for a single friendship. */
    public static class TrustEntry {
        private final UUID friendUUID;
        private final int points;

        public TrustEntry(UUID friendUUID, int points) {
            this.friendUUID = friendUUID;
            this.points = points;
        }

        public UUID getFriendUUID() { return friendUUID; }
        public int getPoints() { return points; }
    }

    /** Returns the top 100 trust entries with positive points for playerUUID, highest points first. */
    public CompletableFuture<List<TrustEntry>> getAllTrust(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<TrustEntry> out = new ArrayList<>();
            String q = "SELECT uuid_a, uuid_b, points FROM friend_trust " +
                    "WHERE (uuid_a = ? OR uuid_b = ?) AND points > 0 " +
                    "ORDER BY points DESC LIMIT 100";
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, playerUUID.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID a = UUID.fromString(rs.getString("uuid_a"));
                        UUID b = UUID.fromString(rs.getString("uuid_b"));
                        // The player can be stored in either column, so the friend is whichever
                        // column does not match.
                        UUID friend = a.equals(playerUUID) ? b : a;
                        out.add(new TrustEntry(friend, rs.getInt("points")));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to list trust", e);
            }
            // On a SQL error, the rows read so far are returned and no exception is raised.
            return out;
        });
    }

    /**
     * Whether the player has unlocked the given perk for this pair. Returns true if trust is disabled.
     */
    public CompletableFuture<Boolean> hasPerk(UUID a, UUID b, String perkKey) {
        // With the feature off every perk counts as unlocked, and no query is made.
        if (!isEnabled()) return CompletableFuture.completedFuture(true);
        return getPoints(a, b).thenApply(points -> {
            // Points below the lowest tier give a null tier, so no perk is granted.
            TrustTier tier = getTierForPoints(points);
            return tier != null && tier.hasPerk(perkKey);
        });
    }

    /** Convenience getter for trigger sites that want to pull configured point amounts. */
    public int pointsFor(String source) {
        // A missing key yields 0, which award treats as a no-op.
        return plugin.getConfigManager().getTrustConfig().getInt("points." + source, 0);
    }

}

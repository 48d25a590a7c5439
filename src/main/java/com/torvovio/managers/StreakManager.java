/*
 * Tracks daily streaks between pairs of friends in the friend_streaks table, with one row per pair
 * keyed by uuid_a and uuid_b. sendStreak checks the enable flag, the optional online rule and
 * friendship, loads the row through getStreak, works out the next count from the gap in epoch
 * days, upserts it with saveStreak and only then sends messages, sounds, trust points and
 * milestone rewards. runExpiryCheck scans every row with a positive count. It resets streaks whose
 * last day is two or more days back and warns players near the end of the day, recording
 * warned_day so a pair is not warned again that day. All SQL runs through the async task manager,
 * while player-facing work goes to the plugin scheduler.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;
import com.torvovio.models.Streak;
import com.torvovio.utils.AsyncTaskManager;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.PairKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Friend streak business logic. Days are counted in the server's time zone.
 * The first send of a day increments the count; a send back from the other
 * friend on the same day locks the day in. A broken streak resets to 0 while
 * the longest streak is kept.
 */
public class StreakManager {

    private static final long MS_PER_DAY = 24L * 60L * 60L * 1000L;

    private final FriendsPlugin plugin;
    /**
     * Connection source for every streak query, taken once from the database manager when this
     * object is built.
     */
    private final ConnectionPool pool;
    /**
     * Runs each JDBC block away from the caller; every query in this class goes through
     * runDatabaseAsync.
     */
    private final AsyncTaskManager taskManager;

    /**
     * Reads the pool and task manager right away, so the database manager and the async task
     * manager must already exist when this is constructed.
     */
    public StreakManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.pool = plugin.getDatabaseManager().getConnectionPool();
        this.taskManager = plugin.getAsyncTaskManager();
    }

    /**
     * Read from the streaks config on each call with a default of true; sendStreak and
     * runExpiryCheck both stop early when it is false.
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().getStreaksConfig().getBoolean("enabled", true);
    }

    /**
     * Upper bound on a new count in sendStreak, default 1000; a streak at the cap stays at the cap
     * on later days, and longest stops there too.
     */
    public int getMaxCount() {
        return plugin.getConfigManager().getStreaksConfig().getInt("max-count", 1000);
    }

    /**
     * Epoch day number in the server's default zone, so 1970-01-02 gives 1; last_day stores this
     * value, and sendStreak treats 0 as a pair with no history.
     */
    private long currentDay() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * The Streak is built from the ordered IDs, and its uuidA and uuidB are what saveStreak later
     * writes back, so reads and writes use the same key.
     */
    public CompletableFuture<Streak> getStreak(UUID a, UUID b) {
        final UUID first = PairKey.first(a, b);
        final UUID second = PairKey.second(a, b);

        // Both IDs are put in PairKey order, so (a, b) and (b, a) read the same row. When no row
        // exists, the result is a blank Streak with count 0 and last_day 0. A failed query fails
        // the future, so a send never saves over the stored streak.
        return taskManager.runDatabaseAsync(() -> {
            String q = "SELECT count, longest, last_day, sender_today, " +
                    "warned_day FROM friend_streaks " +
                    "WHERE uuid_a = ? AND uuid_b = ?";

            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {

                ps.setString(1, first.toString());
                ps.setString(2, second.toString());

                try (ResultSet rs = ps.executeQuery()) {
                    Streak s = new Streak(first, second);
                    if (rs.next()) {
                        s.setCount(rs.getInt("count"));
                        s.setLongest(rs.getInt("longest"));
                        s.setLastDay(rs.getLong("last_day"));
                        String sender = rs.getString("sender_today");
                        // A null or empty sender_today leaves the Streak's sender unset, which
                        // sendStreak reads as nobody waiting for a reply today.
                        if (sender != null && !sender.isEmpty()) {
                            s.setSenderToday(UUID.fromString(sender));
                        }
                        s.setWarnedDay(rs.getLong("warned_day"));
                    }
                    return s;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load streak", e);
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Player sends the streak to a friend. Enforces gates, updates count,
     * returns a result describing what happened. Side effects (notifications,
     * sounds, trust points) are applied on success.
     */
    public CompletableFuture<SendResult> sendStreak(Player sender, UUID targetUUID, String targetName) {
        // Top-level gates
        if (!isEnabled()) {
            // Checked before any database work, so a disabled feature costs no query.
            return CompletableFuture.completedFuture(SendResult.disabled());
        }

        final UUID senderUUID = sender.getUniqueId();

        // Only the target's presence is checked; Bukkit.getPlayer returns null for an offline
        // player, so with this option on, a send to an offline friend stops here.
        boolean requireBothOnline = plugin.getConfigManager().getStreaksConfig()
                .getBoolean("require-both-online", false);
        if (requireBothOnline && Bukkit.getPlayer(targetUUID) == null) {
            return CompletableFuture.completedFuture(SendResult.needsTargetOnline());
        }

        // The streak row is read only after the friendship check resolves true.
        return plugin.getFriendManager().areFriends(senderUUID, targetUUID).thenCompose(areFriends -> {
            if (!areFriends) {
                return CompletableFuture.completedFuture(SendResult.notFriends());
            }

            return getStreak(senderUUID, targetUUID).thenCompose(streak -> {
                // today is taken when the row arrives, not when the command ran, so a send that
                // crosses midnight counts for the new day.
                long today = currentDay();
                long delta = today - streak.getLastDay();

                // Already sent today by this person, or already locked in by both
                if (streak.getLastDay() == today
                        && (streak.getSenderToday() == null || senderUUID.equals(streak.getSenderToday()))) {
                    return CompletableFuture.completedFuture(SendResult.alreadySent(streak.getCount()));
                }

                // Compute new state
                int previousCount = streak.getCount();
                // A real previous day is required: a row last touched on day 100 and sent on day
                // 102 gives delta 2 and broken true, while a new pair with last_day 0 is never
                // broken. breakStreak leaves last_day alone, so a streak already reset by the
                // expiry check is still reported as broken on the next send.
                boolean broken = streak.getLastDay() > 0 && delta > 1;
                int newCount;
                if (streak.getLastDay() == today) {
                    // Already updated today - this is the finish move (target sends back)
                    newCount = streak.getCount();
                } else if (delta == 1 || streak.getLastDay() == 0) {
                    // Example: count 5 with last_day yesterday becomes 6, and a new pair goes from
                    // 0 to 1.
                    newCount = streak.getCount() + 1;
                } else {
                    // Broken streak - reset to 1 on fresh send
                    newCount = 1;
                }

                int max = getMaxCount();
                // With max-count 1000 and a stored 1000, the next day's 1001 is clamped back to
                // 1000.
                if (newCount > max) newCount = max;

                // longest only grows, so a restart at 1 keeps the old best.
                int newLongest = Math.max(streak.getLongest(), newCount);
                // A first send records its sender so the other friend can finish the day; the
                // finishing send clears it to null, which the already-sent check treats as done.
                UUID newSender = streak.getLastDay() == today ? null : senderUUID;
                // A first send sets warned_day to 0, so a pair warned earlier that day can be
                // warned again while only one side has sent.
                long newWarned = streak.getLastDay() == today ? streak.getWarnedDay() : 0L;

                int finalNewCount = newCount;
                // isMutual matches the finish branch: last_day is today and a different player is
                // stored as today's sender. It drives the locked-in message, suppresses the
                // target's notice and gates milestone rewards.
                boolean isMutual = streak.getLastDay() == today && streak.getSenderToday() != null
                        && !streak.getSenderToday().equals(senderUUID);

                // Side effects run only once the save returned true; a failed save fails the future.
                return saveStreak(streak.getUuidA(), streak.getUuidB(), finalNewCount, newLongest, today, newSender, newWarned).thenApply(saved -> {
                    if (!saved) throw new CompletionException(new SQLException("Failed to save streak"));
                    // previousCount is the stored count before this send, for example 5 when a
                    // broken streak restarts at 1.
                    SendResult result = SendResult.success(finalNewCount, previousCount, broken, isMutual);
                    applySideEffects(sender, targetUUID, targetName, result);
                    return result;
                });
            });
        });
    }

    /**
     * Upserts the whole row for the pair and reports failure as false instead of failing the
     * future, so callers must check the value the way sendStreak does.
     */
    private CompletableFuture<Boolean> saveStreak(UUID a, UUID b, int count, int longest, long day, UUID sender, long warnedDay) {
        return taskManager.runDatabaseAsync(() -> {
            String dbType = pool.getDbType();
            String query;

            // Any dbType other than exactly "mysql" takes the ON CONFLICT form, which needs a
            // unique or primary key on (uuid_a, uuid_b) to detect the conflict.
            if (dbType.equals("mysql")) {
                query = "INSERT INTO friend_streaks " +
                        "(uuid_a, uuid_b, count, longest, last_day, sender_today, warned_day) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE count=VALUES(count), longest=VALUES(longest), " +
                        "last_day=VALUES(last_day), sender_today=VALUES(sender_today), " +
                        "warned_day=VALUES(warned_day)";
            } else {
                query = "INSERT INTO friend_streaks " +
                        "(uuid_a, uuid_b, count, longest, last_day, sender_today, warned_day) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?) " +
                        "ON CONFLICT(uuid_a, uuid_b) DO UPDATE SET " +
                        "count=excluded.count, longest=excluded.longest, last_day=excluded.last_day, " +
                        "sender_today=excluded.sender_today, " +
                        "warned_day=excluded.warned_day";
            }

            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(query)) {

                ps.setString(1, a.toString());
                ps.setString(2, b.toString());
                ps.setInt(3, count);
                ps.setInt(4, longest);
                ps.setLong(5, day);
                // A null sender is written as SQL NULL, which getStreak reads back as no sender.
                ps.setString(6, sender != null ? sender.toString() : null);
                ps.setLong(7, warnedDay);
                ps.executeUpdate();
                return true;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save streak", e);
                return false;
            }
        });
    }

    private void applySideEffects(Player sender, UUID targetUUID, String targetName, SendResult result) {
        // The guard makes this a no-op for any result that is not a success.
        if (!result.isSuccess()) return;

        FileConfiguration cfg = plugin.getConfigManager().getStreaksConfig();
        // The icon and the config object are read once here and captured by the scheduled tasks
        // below.
        String icon = cfg.getString("icon", "*");

        // Sender side
        plugin.getScheduler().entity(sender, () -> {
            if (result.isBroken()) {
                String header = ColorScheme.error("Your streak with " + targetName + " was broken!");
                sender.sendMessage(header);
                playSound(sender, cfg.getString("sound.break", "ENTITY_VILLAGER_NO"));
            }
            String body = ColorScheme.highlight(icon + " " + result.getNewCount() + " day streak")
                    + ColorScheme.secondary(" with " + targetName);
            sender.sendMessage(body);

            if (result.isMutual()) {
                sender.sendMessage(ColorScheme.success("Streak locked in for today!"));
            }

            playSound(sender, cfg.getString("sound.send", "BLOCK_NOTE_BLOCK_PLING"));

            // Trust points are awarded on every successful send, including the mutual finish,
            // using points.streak-day with a default of 5.
            if (plugin.getTrustManager() != null) {
                plugin.getTrustManager().award(sender.getUniqueId(), targetUUID,
                        plugin.getConfigManager().getTrustConfig().getInt("points.streak-day", 5));
            }
        });

        // Target side (if online and this is not a mutual finish)
        Player target = Bukkit.getPlayer(targetUUID);
        // On a mutual finish the target was the day's first sender, so only the sender is told;
        // otherwise an online target gets the notice and a reply button.
        if (target != null && !result.isMutual()) {
            plugin.getScheduler().entity(target, () -> {
                target.sendMessage(ColorScheme.highlight(icon + " " + sender.getName())
                        + ColorScheme.secondary(" sent you a streak ")
                        + ColorScheme.highlight("(" + result.getNewCount() + " days)"));
                target.spigot().sendMessage(ChatUtils.createStreakReplyButton(sender.getName(), icon));
                playSound(target, cfg.getString("sound.send", "BLOCK_NOTE_BLOCK_PLING"));
            });
        }

        // checkMilestone returns at once unless the result is mutual.
        checkMilestone(sender, targetUUID, targetName, result);
    }

    /**
     * Rewards are keyed by the count as text: with a rewards.7 section, both friends are rewarded
     * on the day a 7 day streak is locked in. Only mutual sends get past the first check.
     */
    private void checkMilestone(Player sender, UUID targetUUID, String targetName, SendResult result) {
        if (!result.isMutual()) return;

        FileConfiguration cfg = plugin.getConfigManager().getStreaksConfig();
        ConfigurationSection rewards = cfg.getConfigurationSection("rewards");
        if (rewards == null) return;

        String key = String.valueOf(result.getNewCount());
        // Both checks are needed, because a plain value under the key passes contains but yields a
        // null section.
        if (!rewards.contains(key)) return;

        ConfigurationSection r = rewards.getConfigurationSection(key);
        if (r == null) return;

        double money = r.getDouble("money", 0);
        List<String> commands = r.getStringList("commands");
        String msg = r.getString("message", "");

        // All reward work runs in one global scheduler task; the target is looked up again there,
        // in case they left meanwhile.
        plugin.getScheduler().global(() -> {
            grantReward(sender, money, commands);
            Player target = Bukkit.getPlayer(targetUUID);
            // An offline target gets no money, commands or message, while the sender's reward does
            // not depend on this check.
            if (target != null) grantReward(target, money, commands);

            if (!msg.isEmpty()) {
                // {player} in the message is always the sender's name, even in the copy shown to
                // the target.
                String formatted = ColorScheme.translateColor(msg.replace("{player}", sender.getName()));
                sender.sendMessage(formatted);
                if (target != null) target.sendMessage(formatted);
            }

            playSound(sender, cfg.getString("sound.milestone", "ENTITY_PLAYER_LEVELUP"));
            if (target != null) {
                playSound(target, cfg.getString("sound.milestone", "ENTITY_PLAYER_LEVELUP"));
            }
        });
    }

    /**
     * Money is deposited only when it is positive and the Vault integration exists and is enabled.
     * Commands run as the console, with {player} replaced by this recipient's name.
     */
    private void grantReward(Player p, double money, List<String> commands) {
        if (money > 0 && plugin.getVaultIntegration() != null && plugin.getVaultIntegration().isEnabled()) {
            plugin.getVaultIntegration().deposit(p, money);
        }
        if (commands != null) {
            for (String cmd : commands) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{player}", p.getName()));
            }
        }
    }

    /**
     * Names are upper-cased before lookup, so block_note_block_pling also works; an empty name, or
     * one matching no Sound constant, plays nothing and raises no error.
     */
    private void playSound(Player p, String name) {
        if (name == null || name.isEmpty()) return;
        try {
            p.playSound(p.getLocation(), Sound.valueOf(name.toUpperCase()), 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Live streak counts with each of this player's friends.
     */
    public CompletableFuture<List<StreakEntry>> getStreaksFor(UUID playerUUID) {
        // Returns at most 50 rows with a positive count, highest first. On SQLException it logs
        // and completes with whatever rows were already read, possibly none, instead of failing.
        return taskManager.runDatabaseAsync(() -> {
            List<StreakEntry> out = new ArrayList<>();
            String q = "SELECT uuid_a, uuid_b, count, longest, last_day, sender_today " +
                    "FROM friend_streaks WHERE (uuid_a = ? OR uuid_b = ?) AND count > 0 " +
                    "ORDER BY count DESC LIMIT 50";

            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q)) {

                ps.setString(1, playerUUID.toString());
                ps.setString(2, playerUUID.toString());

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID a = UUID.fromString(rs.getString("uuid_a"));
                        UUID b = UUID.fromString(rs.getString("uuid_b"));
                        // The player may be in either column, so the friend is whichever ID is not
                        // the player's.
                        UUID friend = a.equals(playerUUID) ? b : a;

                        out.add(new StreakEntry(friend,
                                rs.getInt("count"),
                                rs.getInt("longest"),
                                rs.getLong("last_day"),
                                rs.getString("sender_today")));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to list streaks", e);
            }
            return out;
        });
    }

    /**
     * Reset streaks that have not been sent in over a day,
     * and warn the player who still owes the send.
     */
    public void runExpiryCheck() {
        if (!isEnabled()) return;

        // The day, the threshold and the time until the next local midnight are fixed here, before
        // the async scan, so the whole pass uses one reading of the clock.
        long today = currentDay();
        int warningHours = plugin.getConfigManager().getStreaksConfig().getInt("warning-hours-before", 4);
        // A warning-hours-before of 4 gives 14,400,000 ms.
        long warnThresholdMillis = warningHours * 3600_000L;
        long nowMillis = System.currentTimeMillis();
        long nextResetMillis = LocalDate.now(ZoneId.systemDefault()).plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Example: at 21:00 local time the next midnight is 3 hours away, 10,800,000 ms, which is
        // inside a 4 hour threshold.
        long untilReset = nextResetMillis - nowMillis;

        taskManager.runDatabaseAsync(() -> {
            // Rows already reset to count 0 are skipped, so once breakStreak has stored its reset,
            // that streak is not broken or announced again on later passes.
            String q = "SELECT uuid_a, uuid_b, count, last_day, sender_today, warned_day " +
                    "FROM friend_streaks WHERE count > 0";

            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(q);
                 ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    UUID a = UUID.fromString(rs.getString("uuid_a"));
                    UUID b = UUID.fromString(rs.getString("uuid_b"));
                    int count = rs.getInt("count");
                    long lastDay = rs.getLong("last_day");
                    String sender = rs.getString("sender_today");
                    long warned = rs.getLong("warned_day");

                    // With today as day 100, a last_day of 98 or earlier means day 99 passed
                    // without a send, so the streak breaks; 99 or 100 keeps it alive.
                    if (lastDay < today - 1) {
                        // Missed a full day - break the streak (count resets, longest is kept)
                        // The reset, the notification and the warning mark are each queued as
                        // separate async tasks. They are not ordered relative to this loop or to
                        // each other.
                        breakStreak(a, b, count);
                        notifyBreak(a, b, count);
                    } else {
                        // Check for warning window - either nobody sent today (both could still
                        // send) or one side has sent and the other is about to miss the window
                        boolean oneSent = lastDay == today && sender != null && !sender.isEmpty();
                        // A last_day of yesterday warns on any pass, since nobody has sent today;
                        // a one-sided send today warns only inside the threshold before midnight;
                        // a finished day, with sender null, never warns.
                        boolean warningNeeded = (lastDay == today - 1) || (oneSent && untilReset <= warnThresholdMillis);

                        // Requiring warned below today keeps a pair from being warned twice in one
                        // day once markWarned has stored today.
                        if (warningNeeded && warned < today) {
                            // Only today's sender tells who still owes a send; yesterday's warns both.
                            notifyWarning(a, b, count, lastDay == today ? sender : null);
                            markWarned(a, b, today);
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Streak expiry check failed", e);
            }
            return null;
        });
    }

    /**
     * Resets count, sender and warned_day but keeps longest and last_day. Failures are only
     * logged, so the row keeps its count and the next scan tries again.
     */
    private void breakStreak(UUID a, UUID b, int previous) {
        taskManager.runDatabaseAsync(() -> {
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "UPDATE friend_streaks SET count = 0, sender_today = NULL, warned_day = 0 " +
                                 "WHERE uuid_a = ? AND uuid_b = ?")) {
                ps.setString(1, a.toString());
                ps.setString(2, b.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to break streak", e);
            }
            return null;
        });
    }

    /**
     * Stores the day a warning went out; runExpiryCheck compares it with today to skip repeats.
     */
    private void markWarned(UUID a, UUID b, long day) {
        taskManager.runDatabaseAsync(() -> {
            try (Connection c = pool.getConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "UPDATE friend_streaks SET warned_day = ? WHERE uuid_a = ? AND uuid_b = ?")) {
                ps.setLong(1, day);
                ps.setString(2, a.toString());
                ps.setString(3, b.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to mark warned", e);
            }
            return null;
        });
    }

    private void notifyBreak(UUID a, UUID b, int previous) {
        notifyEnd(a, b, previous);
    }

    /**
     * Only online players are messaged, each naming the other member; that name falls back to the
     * offline player record and then to Unknown.
     */
    private void notifyEnd(UUID a, UUID b, int previous) {
        FileConfiguration cfg = plugin.getConfigManager().getStreaksConfig();
        Player pa = Bukkit.getPlayer(a);
        Player pb = Bukkit.getPlayer(b);

        String aName = pa != null ? pa.getName() : Bukkit.getOfflinePlayer(a).getName();
        String bName = pb != null ? pb.getName() : Bukkit.getOfflinePlayer(b).getName();
        if (aName == null) aName = "Unknown";
        if (bName == null) bName = "Unknown";

        if (pa != null) {
            String n = bName;
            plugin.getScheduler().entity(pa, () -> {
                pa.sendMessage(ColorScheme.error("Your " + previous + " day streak with " + n + " ended."));
                playSound(pa, cfg.getString("sound.break", "ENTITY_VILLAGER_NO"));
            });
        }
        if (pb != null) {
            String n = aName;
            plugin.getScheduler().entity(pb, () -> {
                pb.sendMessage(ColorScheme.error("Your " + previous + " day streak with " + n + " ended."));
                playSound(pb, cfg.getString("sound.break", "ENTITY_VILLAGER_NO"));
            });
        }
    }

    private void notifyWarning(UUID a, UUID b, int count, String sender) {
        FileConfiguration cfg = plugin.getConfigManager().getStreaksConfig();
        String icon = cfg.getString("icon", "*");

        // Whoever has not sent yet is the one being warned; null warns both
        UUID needsTo = null;
        // Example: if a sent today, needsTo is b, so only b is warned even when both are online.
        if (sender != null && !sender.isEmpty()) {
            UUID sUUID = UUID.fromString(sender);
            needsTo = sUUID.equals(a) ? b : a;
        }

        Player pa = Bukkit.getPlayer(a);
        Player pb = Bukkit.getPlayer(b);

        // Each call covers one side, with the roles swapped in the second, and does nothing for a
        // side that is offline.
        sendWarning(pa, pb, needsTo, count, icon, a, b);
        sendWarning(pb, pa, needsTo, count, icon, b, a);
    }

    private void sendWarning(Player self, Player other, UUID needsTo, int count, String icon,
                             UUID selfUUID, UUID otherUUID) {
        // An offline self is skipped; the other player's name comes from the online player, then
        // the offline record, then Unknown.
        if (self == null) return;
        String otherName = other != null ? other.getName() : Bukkit.getOfflinePlayer(otherUUID).getName();
        if (otherName == null) otherName = "Unknown";

        // Warn only the player who still owes a send, or both when neither has sent
        if (needsTo == null || needsTo.equals(selfUUID)) {
            String n = otherName;
            plugin.getScheduler().entity(self, () -> {
                self.sendMessage(ColorScheme.error(icon + " Streak warning")
                        + ColorScheme.secondary(" - your " + count + " day streak with " + n
                        + " expires soon."));
                self.spigot().sendMessage(ChatUtils.createStreakSendButton(n, icon));
            });
        }
    }

    // --- Value holders ---

    public static class SendResult {
        /**
         * Instances come only from the factories below, and each sets exactly one of the five
         * outcome flags; the counts mean something only for success and alreadySent.
         */
        private final boolean success;
        private final boolean alreadySent;
        private final boolean notFriends;
        private final boolean disabled;
        private final boolean needsTargetOnline;
        private final int newCount;
        private final int previousCount;
        private final boolean broken;
        private final boolean mutual;

        private SendResult(boolean success, boolean alreadySent, boolean notFriends,
                           boolean disabled, boolean needsTargetOnline,
                           int newCount, int previousCount, boolean broken, boolean mutual) {
            this.success = success;
            this.alreadySent = alreadySent;
            this.notFriends = notFriends;
            this.disabled = disabled;
            this.needsTargetOnline = needsTargetOnline;
            this.newCount = newCount;
            this.previousCount = previousCount;
            this.broken = broken;
            this.mutual = mutual;
        }

        public static SendResult success(int count, int previous, boolean broken, boolean mutual) {
            return new SendResult(true, false, false, false, false, count, previous, broken, mutual);
        }

        public static SendResult alreadySent(int count) {
            // Nothing changed, so the stored count is reported as both the new and the previous
            // count.
            return new SendResult(false, true, false, false, false, count, count, false, false);
        }

        public static SendResult notFriends() {
            return new SendResult(false, false, true, false, false, 0, 0, false, false);
        }

        public static SendResult disabled() {
            return new SendResult(false, false, false, true, false, 0, 0, false, false);
        }

        public static SendResult needsTargetOnline() {
            return new SendResult(false, false, false, false, true, 0, 0, false, false);
        }

        public boolean isSuccess() { return success; }
        public boolean isAlreadySent() { return alreadySent; }
        public boolean isNotFriends() { return notFriends; }
        public boolean isDisabled() { return disabled; }
        public boolean isNeedsTargetOnline() { return needsTargetOnline; }
        public int getNewCount() { return newCount; }
        public int getPreviousCount() { return previousCount; }
        public boolean isBroken() { return broken; }
        public boolean isMutual() { return mutual; }
    }

    /**
     * Read-only view of one streak from one player's side, as built by getStreaksFor; friendUUID
     * is the other member, and senderToday is the raw stored string, possibly null.
     */
    public static class StreakEntry {
        private final UUID friendUUID;
        private final int count;
        private final int longest;
        private final long lastDay;
        private final String senderToday;

        public StreakEntry(UUID friendUUID, int count, int longest, long lastDay, String senderToday) {
            this.friendUUID = friendUUID;
            this.count = count;
            this.longest = longest;
            this.lastDay = lastDay;
            this.senderToday = senderToday;
        }

        public UUID getFriendUUID() { return friendUUID; }
        public int getCount() { return count; }
        public int getLongest() { return longest; }
        public long getLastDay() { return lastDay; }
        public String getSenderToday() { return senderToday; }
    }
}

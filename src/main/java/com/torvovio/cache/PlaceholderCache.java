/*
 * Builds and holds a per-player snapshot of placeholder values as strings, keyed by player UUID
 * and then by placeholder key. After start, a repeating async task rebuilds the snapshot for every
 * online player, and refresh rebuilds one player on demand; get and has only read what the last
 * build stored. Each build gathers values section by section from the plugin's managers, waits on
 * their futures with a short timeout, and publishes the finished map with one put. stop cancels
 * the task, marks the cache inactive and drops all snapshots.
 */
package com.torvovio.cache;

import com.torvovio.FriendsPlugin;
import com.torvovio.managers.LeaderboardManager;
import com.torvovio.managers.LevelManager;
import com.torvovio.managers.StreakManager;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendStats;
import com.torvovio.models.Party;
import com.torvovio.models.PlayerSettings;
import com.torvovio.utils.ColorScheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaceholderCache {

    private final FriendsPlugin plugin;
    /**
     * Async build tasks write this map and get reads it, hence a concurrent map; each inner map is
     * replaced whole and is not edited after it is stored.
     */
    private final Map<UUID, Map<String, String>> data = new ConcurrentHashMap<>();
    private final int refreshSeconds;
    /**
     * Stops start from scheduling a second task and makes refresh a no-op after stop; it is
     * volatile so a change made on one thread is seen on the others.
     */
    private volatile boolean active = false;
    private ScheduledFuture<?> task;

    public PlaceholderCache(FriendsPlugin plugin) {
        this.plugin = plugin;
        // Values below five are raised to five, so a configured 2 becomes a 5-second period; a
        // missing key gives 20.
        this.refreshSeconds = Math.max(5, plugin.getConfigManager().getConfig().getInt("placeholders.refresh-seconds", 20));
    }

    public void start() {
        if (active) return;
        active = true;

        // The first run comes after two seconds, then one every refreshSeconds seconds.
        task = plugin.getAsyncTaskManager().runAsyncRepeating(() -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                build(p.getUniqueId());
            }
        }, 2, refreshSeconds, TimeUnit.SECONDS);
    }

    public void stop() {
        // The repeating task is cancelled, and refresh does nothing while inactive.
        if (task != null) task.cancel(false);
        active = false;
        data.clear();
    }

    public void refresh(UUID uuid) {
        if (!active || uuid == null) return;
        plugin.getAsyncTaskManager().runAsync(() -> build(uuid));
    }

    public void remove(UUID uuid) {
        if (uuid != null) data.remove(uuid);
    }

    /**
     * Returns null both when the player has no snapshot yet and when the snapshot lacks the key,
     * for example level keys while levels are disabled.
     */
    public String get(UUID uuid, String key) {
        Map<String, String> snap = data.get(uuid);
        return snap == null ? null : snap.get(key);
    }

    public boolean has(UUID uuid) {
        return data.containsKey(uuid);
    }

    /**
     * The fresh map is stored only at the end, so readers see either the old snapshot or the
     * complete new one, never a half-built one. Each section catches its own exceptions, so a
     * failure leaves that section's later keys out without stopping the other sections. Each await
     * can block for up to three seconds, and with up to thirteen awaits one build can hold its
     * thread for about 39 seconds in the worst case.
     */
    private void build(UUID uuid) {
        Map<String, String> m = new HashMap<>();
        buildFriends(uuid, m);
        buildGifts(uuid, m);
        buildStats(uuid, m);
        buildMail(uuid, m);
        buildStreaks(uuid, m);
        buildLevels(uuid, m);
        buildParty(uuid, m);
        buildMisc(uuid, m);
        data.put(uuid, m);
    }

    private void buildFriends(UUID uuid, Map<String, String> m) {
        try {
            int count = plugin.getFriendManager().getFriendCount(uuid);
            int max = plugin.getFriendManager().getMaxFriends(uuid);
            put(m, count, "count", "total", "friends_count", "friends_total");
            // Integer.MAX_VALUE means no limit and shows as ∞ for both max and slots; otherwise
            // slots never drop below zero, so 12 friends with a max of 10 show 0.
            String maxStr = max == Integer.MAX_VALUE ? "∞" : String.valueOf(max);
            m.put("max", maxStr);
            m.put("friends_max", maxStr);
            String slotsStr = max == Integer.MAX_VALUE ? "∞" : String.valueOf(Math.max(0, max - count));
            m.put("slots", slotsStr);
            m.put("slots_remaining", slotsStr);
            m.put("friends_slots", slotsStr);

            List<Friend> friends = await(plugin.getFriendManager().getFriends(uuid), new ArrayList<>());
            int online = 0, best = 0, favorites = 0;
            List<String> onlineNames = new ArrayList<>();
            // Starts with a comma and ends each name with one, giving ",a,b," for two friends and
            // "," for none, so a lowercased name wrapped in commas matches only a whole name.
            StringBuilder names = new StringBuilder(",");
            for (Friend f : friends) {
                if (f.isOnline()) {
                    online++;
                    onlineNames.add(f.getName());
                }
                if (f.isBestFriend()) best++;
                if (f.isFavorite()) favorites++;
                names.append(f.getName().toLowerCase()).append(",");
            }
            put(m, online, "online", "friends_online");
            // Offline is derived, not counted, so every friend not reported online counts as
            // offline.
            put(m, friends.size() - online, "offline", "friends_offline");
            put(m, best, "best_friends", "friends_best");
            put(m, favorites, "favorites", "friends_favorites");
            m.put("online_names", String.join(", ", onlineNames));
            m.put("friends_names", names.toString());

            int pending = await(plugin.getFriendManager().getPendingRequests(uuid), new ArrayList<>()).size();
            put(m, pending, "requests", "pending", "friends_requests");
        } catch (Exception ignored) {
        }
    }

    private void buildGifts(UUID uuid, Map<String, String> m) {
        try {
            put(m, await(plugin.getGiftManager().getPendingGiftCount(uuid), 0), "gifts", "gifts_pending");
            put(m, plugin.getGiftManager().getDailyGiftsRemaining(uuid), "gifts_daily_remaining");
            put(m, plugin.getGiftManager().getCooldownRemaining(uuid), "gifts_cooldown");
        } catch (Exception ignored) {
        }
    }

    private void buildStats(UUID uuid, Map<String, String> m) {
        try {
            // A null result, whether from the manager or a timeout, leaves out the per-stat keys,
            // but the rank keys below are still set.
            FriendStats s = await(plugin.getLeaderboardManager().getPlayerStats(uuid), null);
            if (s != null) {
                put(m, s.getGiftsSent(), "gifts_sent");
                put(m, s.getGiftsReceived(), "gifts_received");
                put(m, s.getGiftsSent() + s.getGiftsReceived(), "gifts_total");
                put(m, s.getMessagesSent(), "messages_sent");
                m.put("longest_friendship", s.getLongestFriendshipFormatted());
            }
            m.put("rank_friends", rankStr(uuid, LeaderboardManager.LeaderboardType.FRIENDS));
            m.put("rank_gifts", rankStr(uuid, LeaderboardManager.LeaderboardType.GIFTS_SENT));
            m.put("rank_messages", rankStr(uuid, LeaderboardManager.LeaderboardType.MESSAGES));
        } catch (Exception ignored) {
        }
    }

    private void buildMail(UUID uuid, Map<String, String> m) {
        try {
            int total = await(plugin.getMailManager().getPlayerMail(uuid), new ArrayList<>()).size();
            int unread = await(plugin.getMailManager().getUnreadMail(uuid), new ArrayList<>()).size();
            put(m, total, "mail", "mail_total");
            put(m, unread, "mail_unread");
            // Clamped at zero in case the unread count from its separate query exceeds the total.
            put(m, Math.max(0, total - unread), "mail_read");
        } catch (Exception ignored) {
        }
    }

    private void buildStreaks(UUID uuid, Map<String, String> m) {
        try {
            List<StreakManager.StreakEntry> streaks = await(plugin.getStreakManager().getStreaksFor(uuid), new ArrayList<>());
            int longest = 0, current = 0, totalDays = 0;
            StringBuilder map = new StringBuilder();
            // longest takes the highest all-time streak and current the highest running count
            // across friends, while totalDays sums the running counts: counts 3 and 5 with
            // longests 7 and 5 give 7, 5 and 8.
            for (StreakManager.StreakEntry e : streaks) {
                longest = Math.max(longest, e.getLongest());
                current = Math.max(current, e.getCount());
                totalDays += e.getCount();
                String name = plugin.getPlayerUtils().formatPlayerName(e.getFriendUUID());
                // A friend whose name can't be formatted is left out of the "name:count" list but
                // still counted in the totals and in streak_count; kept names have colour codes
                // stripped and are lowercased.
                if (name != null) {
                    if (map.length() > 0) map.append(",");
                    map.append(ColorScheme.stripColor(name).toLowerCase()).append(":").append(e.getCount());
                }
            }
            put(m, streaks.size(), "streak_count", "active_streaks", "streaks_active");
            put(m, longest, "longest_streak", "streak_longest");
            put(m, current, "current_streak", "streak_current");
            put(m, totalDays, "total_streak_days", "streak_total_days");
            m.put("streaks_map", map.toString());
        } catch (Exception ignored) {
        }
    }

    private void buildLevels(UUID uuid, Map<String, String> m) {
        try {
            LevelManager levels = plugin.getLevelManager();
            // When the manager is absent or levels are off, no level keys are written, so get
            // returns null for them.
            if (levels == null || !levels.isEnabled()) return;
            int top = 0, total = 0;
            StringBuilder map = new StringBuilder();
            for (LevelManager.Entry e : await(levels.getLevelsFor(uuid), new ArrayList<>())) {
                int lvl = e.getLevel().getLevel();
                top = Math.max(top, lvl);
                total += lvl;
                String name = plugin.getPlayerUtils().formatPlayerName(e.getFriendUUID());
                if (name != null) {
                    if (map.length() > 0) map.append(",");
                    map.append(ColorScheme.stripColor(name).toLowerCase()).append(":").append(lvl);
                }
            }
            put(m, top, "top_level", "friends_top_level");
            put(m, total, "total_levels", "friends_total_levels");
            m.put("levels_map", map.toString());
        } catch (Exception ignored) {
        }
    }

    private void buildParty(UUID uuid, Map<String, String> m) {
        try {
            Optional<Party> opt = plugin.getPartyManager().getParty(uuid);
            m.put("in_party", String.valueOf(opt.isPresent()));
            if (opt.isPresent()) {
                Party p = opt.get();
                m.put("party_name", p.getName() != null ? ColorScheme.stripColor(p.getName()) : "");
                put(m, p.getMembers().size(), "party_size", "party_members");
                int onlineMembers = 0;
                // Counts members that currently have a player object on this server.
                for (UUID id : p.getMembers()) if (Bukkit.getPlayer(id) != null) onlineMembers++;
                put(m, onlineMembers, "party_online");
                String leader = plugin.getPlayerUtils().formatPlayerName(p.getLeader());
                m.put("party_leader", leader != null ? ColorScheme.stripColor(leader) : "");
                m.put("is_party_leader", String.valueOf(p.getLeader().equals(uuid)));
            } else {
                m.put("party_name", "");
                m.put("party_size", "0");
                m.put("party_online", "0");
                m.put("party_leader", "");
                m.put("is_party_leader", "false");
            }
        } catch (Exception ignored) {
        }
    }

    private void buildMisc(UUID uuid, Map<String, String> m) {
        try {
            m.put("messaging_enabled", String.valueOf(plugin.getMessageManager().hasMessagingEnabled(uuid)));
            boolean friendChat = false;
            // chat_enabled reflects the stored setting and falls back to false when settings can't
            // be loaded, while in_friendchat comes from the friend chat manager's own state, so
            // the two can differ.
            PlayerSettings settings = await(plugin.getSettingsManager().getSettings(uuid), null);
            if (settings != null) friendChat = settings.isFriendChatEnabled();
            m.put("chat_enabled", String.valueOf(friendChat));
            m.put("friendchat_enabled", String.valueOf(friendChat));
            boolean inChat = plugin.getFriendChatManager().isEnabled(uuid);
            m.put("in_friendchat", String.valueOf(inChat));
            m.put("friendchat_active", String.valueOf(inChat));
            put(m, await(plugin.getWishlistManager().getWishlist(uuid), new ArrayList<>()).size(), "wishlist", "wishlist_count");
            m.put("status", Bukkit.getPlayer(uuid) != null ? "online" : "offline");
        } catch (Exception ignored) {
        }
    }

    /**
     * A rank of zero or below, including the zero fallback on timeout or failure, shows as "-".
     */
    private String rankStr(UUID uuid, LeaderboardManager.LeaderboardType type) {
        int rank = await(plugin.getLeaderboardManager().getPlayerRank(uuid, type), 0);
        return rank > 0 ? String.valueOf(rank) : "-";
    }

    /**
     * Writes one string under several alias keys so every alias reads the same value.
     */
    private void put(Map<String, String> m, int value, String... keys) {
        String v = String.valueOf(value);
        for (String k : keys) m.put(k, v);
    }

    /**
     * Blocks the calling thread for at most three seconds; a timeout, interruption, failure or
     * cancellation all yield the fallback, while a future that completes with null returns null,
     * not the fallback.
     */
    private <T> T await(CompletableFuture<T> future, T fallback) {
        try {
            return future.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return fallback;
        }
    }
}

/*
 * Turns a pair's trust points into a friendship level on a curve read from the levels config. It
 * also announces level-ups with per-level rewards, and periodically awards playtime points to
 * online friend pairs. compute maps a point total to the level, the progress into it and the
 * points needed for the next. handleTrustChange compares old and new totals and, on a level gain,
 * schedules announce on the global scheduler. announce messages both players and runs milestone
 * rewards for every level crossed. start schedules awardPlaytime on the async task manager and
 * stop cancels it, while reload re-reads the curve.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendLevel;
import com.torvovio.utils.AsyncTaskManager;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.PairKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class LevelManager {

    private final FriendsPlugin plugin;
    private final AsyncTaskManager taskManager;

    /**
     * Curve parameters set by reload: base is at least 1, step at least 0 and maxLevel at least 1.
     */
    private int base;
    private int step;
    private int maxLevel;
    /**
     * Handle of the repeating playtime job; null while it is not running.
     */
    private ScheduledFuture<?> playtimeTask;

    public LevelManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.taskManager = plugin.getAsyncTaskManager();
        // The curve must be loaded before any compute call, so reload runs here.
        reload();
    }

    /**
     * Levels depend on trust points, so a missing or disabled trust manager disables them too.
     */
    public boolean isEnabled() {
        return cfg().getBoolean("enabled", true) && plugin.getTrustManager() != null
                && plugin.getTrustManager().isEnabled();
    }

    public void reload() {
        FileConfiguration c = cfg();
        this.base = Math.max(1, c.getInt("curve.base", 100));
        this.step = Math.max(0, c.getInt("curve.step", 75));
        this.maxLevel = Math.max(1, c.getInt("max-level", 50));
    }

    private FileConfiguration cfg() {
        return plugin.getConfigManager().getLevelsConfig();
    }

    /**
     * Total points to reach a level, with n = level - 1: n*base + step*n(n-1)/2, computed in long.
     * With base 100 and step 75, level 2 needs 100, level 3 needs 275 and level 4 needs 525.
     */
    private long cumulative(int level) {
        if (level <= 1) {
            return 0;
        }
        long n = level - 1L;
        return n * base + step * (n * (n - 1L) / 2L);
    }

    /**
     * Climbs from level 1 while the next level's total fits, stopping at maxLevel. With the
     * default curve, 300 points give level 3, since 275 ≤ 300 < 525. Negative points stay at level
     * 1.
     */
    public int levelForPoints(int points) {
        int level = 1;
        while (level < maxLevel && cumulative(level + 1) <= points) {
            level++;
        }
        return level;
    }

    /**
     * With defaults, 300 points give level 3 with 25 points into it and 250 needed for level 4. At
     * maxLevel, needed is 0, the flag is true and into counts points past the maxLevel threshold.
     */
    public FriendLevel compute(int points) {
        int level = levelForPoints(points);
        if (level >= maxLevel) {
            // When maxLevel is 1, any points land here, including negative ones, which are clamped
            // to 0.
            int into = (int) Math.max(0, points - cumulative(maxLevel));
            return new FriendLevel(points, maxLevel, into, 0, true);
        }
        int into = (int) (points - cumulative(level));
        int needed = (int) (cumulative(level + 1) - cumulative(level));
        return new FriendLevel(points, level, into, needed, false);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public String name() {
        return cfg().getString("name", "Friendship Level");
    }

    public CompletableFuture<FriendLevel> getLevel(UUID a, UUID b) {
        return plugin.getTrustManager().getPoints(a, b).thenApply(this::compute);
    }

    public CompletableFuture<List<Entry>> getLevelsFor(UUID uuid) {
        return plugin.getTrustManager().getAllTrust(uuid).thenApply(list -> {
            List<Entry> out = new ArrayList<>();
            for (TrustManager.TrustEntry e : list) {
                out.add(new Entry(e.getFriendUUID(), compute(e.getPoints())));
            }
            return out;
        });
    }

    /**
     * Builds slots '|' marks, switching from the filled to the empty color at index filled. A
     * progress of 0.5 with 20 slots fills 10. When filled reaches slots, the empty color is never
     * appended.
     */
    public String progressBar(FriendLevel level) {
        int slots = Math.max(4, cfg().getInt("bar-length", 20));
        int filled = (int) Math.round(level.getProgress() * slots);
        String fc = ColorScheme.translateColor(cfg().getString("bar-filled-color", "&d"));
        String ec = ColorScheme.translateColor(cfg().getString("bar-empty-color", "&8"));
        StringBuilder sb = new StringBuilder(fc);
        for (int i = 0; i < slots; i++) {
            if (i == filled) {
                sb.append(ec);
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /**
     * Only gains that cross a level boundary announce anything; drops, equal totals and gains
     * within one level return early.
     */
    public void handleTrustChange(UUID a, UUID b, int oldPoints, int newPoints) {
        if (!isEnabled() || newPoints <= oldPoints) {
            return;
        }
        int oldLevel = levelForPoints(oldPoints);
        int newLevel = levelForPoints(newPoints);
        if (newLevel <= oldLevel) {
            return;
        }
        plugin.getScheduler().global(() -> announce(a, b, oldLevel, newLevel));
    }

    private void announce(UUID a, UUID b, int oldLevel, int newLevel) {
        Player pa = Bukkit.getPlayer(a);
        Player pb = Bukkit.getPlayer(b);
        // An offline partner's name comes from nameOf, so the online player's message still names
        // them.
        String aName = pa != null ? pa.getName() : nameOf(a);
        String bName = pb != null ? pb.getName() : nameOf(b);
        String sound = cfg().getString("sound.levelup", "ENTITY_PLAYER_LEVELUP");

        if (pa != null) {
            pa.sendMessage(ColorScheme.success("✦ ") + ColorScheme.highlight("Friendship Level " + newLevel)
                    + ColorScheme.secondary(" with " + bName + "!"));
            playSound(pa, sound);
        }
        if (pb != null) {
            pb.sendMessage(ColorScheme.success("✦ ") + ColorScheme.highlight("Friendship Level " + newLevel)
                    + ColorScheme.secondary(" with " + aName + "!"));
            playSound(pb, sound);
        }

        // Every crossed level grants its milestone, not just the last one: going from 2 to 5 runs
        // rewards 3, 4 and 5 for each online player.
        for (int lvl = oldLevel + 1; lvl <= newLevel; lvl++) {
            grantMilestone(lvl, pa, bName);
            grantMilestone(lvl, pb, aName);
        }
    }

    /**
     * Rewards sit under rewards.<level>; an offline player or a missing section grants nothing.
     */
    private void grantMilestone(int level, Player player, String other) {
        if (player == null) {
            return;
        }
        ConfigurationSection rewards = cfg().getConfigurationSection("rewards");
        if (rewards == null) {
            return;
        }
        ConfigurationSection r = rewards.getConfigurationSection(String.valueOf(level));
        if (r == null) {
            return;
        }

        double money = r.getDouble("money", 0);
        if (money > 0 && plugin.getVaultIntegration() != null && plugin.getVaultIntegration().isEnabled()) {
            plugin.getVaultIntegration().deposit(player, money);
        }

        for (String cmd : r.getStringList("commands")) {
            // Commands run as the console, with {player} set to the receiver and {friend} set to
            // the other player.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    cmd.replace("{player}", player.getName()).replace("{friend}", other));
        }

        String msg = r.getString("message", "");
        if (!msg.isEmpty()) {
            // Here {player} is replaced by the friend's name, not the receiver's as in the
            // commands.
            player.sendMessage(ColorScheme.translateColor(
                    msg.replace("{player}", other).replace("{level}", String.valueOf(level))));
        }
    }

    public void start() {
        if (!isEnabled() || !cfg().getBoolean("playtime.enabled", true)) {
            return;
        }
        // The interval, at least 1 minute, is also the initial delay.
        int minutes = Math.max(1, cfg().getInt("playtime.interval-minutes", 5));
        playtimeTask = taskManager.runAsyncRepeating(this::awardPlaytime, minutes, minutes, TimeUnit.MINUTES);
    }

    public void stop() {
        if (playtimeTask != null) {
            // cancel(false) lets a pass already running finish.
            playtimeTask.cancel(false);
            playtimeTask = null;
        }
    }

    /**
     * Awards the configured playtime points to online friend pairs in one pass; nothing happens
     * when levels are off or the points are 0 or less.
     */
    private void awardPlaytime() {
        if (!isEnabled()) {
            return;
        }
        int points = plugin.getTrustManager().pointsFor("playtime");
        if (points <= 0) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID self = p.getUniqueId();
            List<Friend> friends;
            try {
                // Waits up to 3 seconds per player; a timeout or failure skips that player for
                // this pass.
                friends = plugin.getFriendManager().getOnlineFriends(self).get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                continue;
            }
            for (Friend f : friends) {
                if (!f.isOnline()) {
                    continue;
                }
                UUID first = PairKey.first(self, f.getUUID());
                UUID second = PairKey.second(self, f.getUUID());
                // seen holds the key built from PairKey.first and PairKey.second, and award runs
                // only when that key is new in this pass.
                if (seen.add(first + "|" + second)) {
                    plugin.getTrustManager().award(self, f.getUUID(), points);
                }
            }
        }
    }

    private String nameOf(UUID id) {
        String n = plugin.getPlayerUtils().formatPlayerName(id);
        // Color codes are stripped for plain text, with "a friend" when no name is found.
        return n != null ? ColorScheme.stripColor(n) : "a friend";
    }

    private void playSound(Player p, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        try {
            // An unknown sound name makes Sound.valueOf throw IllegalArgumentException, which is
            // swallowed, so a bad config value just plays nothing.
            p.playSound(p.getLocation(), Sound.valueOf(name.toUpperCase()), 1f, 1f);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static class Entry {
        /**
         * Pairs a friend's UUID with the level computed from that pair's trust points.
         */
        private final UUID friendUUID;
        private final FriendLevel level;

        public Entry(UUID friendUUID, FriendLevel level) {
            this.friendUUID = friendUUID;
            this.level = level;
        }

        public UUID getFriendUUID() {
            return friendUUID;
        }

        public FriendLevel getLevel() {
            return level;
        }
    }
}

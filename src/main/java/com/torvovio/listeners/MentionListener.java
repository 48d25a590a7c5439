/*
 * Detects player names in chat messages and notifies each mentioned player with a sound and a
 * configured chat line. The chat handler collects lowercase candidate words, then hands them to
 * the global scheduler, where online players are matched against them. A concurrent map shared
 * across calls holds each target's last ping time for a cooldown. A match may need a friendship
 * check, then the target's sound-effects setting, before the sound and message run on the target's
 * entity scheduler.
 */
package com.torvovio.listeners;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.Compat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Pings a player when their name appears in a chat message.
 * Rate-limited per target so a spammed name can't turn into a notification cannon.
 */
public class MentionListener implements Listener {
    /**
     * Candidate name tokens; find() splits longer runs, so a 20-character run yields a
     * 16-character match and then a 4-character one.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final int MAX_PER_MESSAGE = 5;
    private static final long PER_TARGET_MS = 2000;

    private final FriendsPlugin plugin;
    private final Map<UUID, Long> lastPing = new ConcurrentHashMap<>();

    public MentionListener(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getConfigManager().getConfig().getBoolean("mentions.enabled", true)) return;

        Set<String> words = new HashSet<>();
        Matcher m = WORD.matcher(event.getMessage());
        while (m.find()) words.add(m.group().toLowerCase(Locale.ROOT));
        if (words.isEmpty()) return;

        Player sender = event.getPlayer();
        // The word set is built here and only read by scan, which runs later on the global
        // scheduler.
        plugin.getScheduler().global(() -> scan(sender, words));
    }

    private void scan(Player sender, Set<String> words) {
        boolean friendsOnly = plugin.getConfigManager().getConfig().getBoolean("mentions.friends-only", true);
        String sound = plugin.getConfigManager().getConfig().getString("mentions.sound", "block.note_block.pling");

        long now = System.currentTimeMillis();
        int pings = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(sender.getUniqueId())) continue;
            if (!words.contains(online.getName().toLowerCase(Locale.ROOT))) continue;
            // The counter rises before the cooldown check, so a target still on cooldown uses a
            // slot; the sixth matching name ends the loop.
            if (pings++ >= MAX_PER_MESSAGE) break;

            Long last = lastPing.get(online.getUniqueId());
            // Example: pinged at 1000 ms, a mention at 2500 is skipped (1500 < 2000), one at 3000
            // pings.
            if (last != null && now - last < PER_TARGET_MS) continue;
            // The cooldown is recorded before the friendship check, so a mention from a non-friend
            // also restarts it.
            lastPing.put(online.getUniqueId(), now);

            if (!friendsOnly) {
                ping(online, sender, sound);
                continue;
            }
            plugin.getFriendManager().areFriends(online.getUniqueId(), sender.getUniqueId())
                    .thenAccept(friends -> {
                        if (friends) ping(online, sender, sound);
                    });
        }
    }

    private void ping(Player target, Player sender, String soundKey) {
        // honour the player's "sound effects" toggle
        plugin.getSettingsManager().getSettings(target.getUniqueId()).thenAccept(settings -> {
            // Missing settings count as sounds enabled.
            if (settings != null && !settings.isSoundEffectsEnabled()) return;
            plugin.getScheduler().entity(target, () -> {
                // The target may have left during the asynchronous lookups.
                if (!target.isOnline()) return;
                Compat.play(target, soundKey, 1.0f, 1.5f);
                String message = plugin.getConfigManager().getMessage("messages.friend.mention.format")
                        .replace("{player}", sender.getName());
                // A blank format suppresses only the text; the sound has already played.
                if (!message.trim().isEmpty()) target.sendMessage(message);
            });
        });
    }
}

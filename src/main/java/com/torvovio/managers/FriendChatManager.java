/*
 * Sends friend-chat messages and tracks which players have friend-chat mode switched on. broadcast
 * strips colour codes from the player's text, adds a fixed coloured prefix, echoes it to the
 * sender and then delivers it to each online friend. A friend receives it only if their own
 * settings have friend chat enabled. All message sends go through each player's entity scheduler.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.utils.ColorScheme;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class FriendChatManager {

    private final FriendsPlugin plugin;
    /**
     * Only true is ever stored; disabling removes the entry, so absence means off.
     */
    private final Map<UUID, Boolean> activeMode;

    public FriendChatManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.activeMode = new ConcurrentHashMap<>();
    }

    public boolean isEnabled(UUID playerUUID) {
        return activeMode.getOrDefault(playerUUID, false);
    }

    public void setEnabled(UUID playerUUID, boolean enabled) {
        if (enabled) {
            activeMode.put(playerUUID, true);
        } else {
            activeMode.remove(playerUUID);
        }
    }

    public void clear(UUID playerUUID) {
        activeMode.remove(playerUUID);
    }

    public void broadcast(Player sender, String message) {
        // Colour codes typed by the player are removed first, so only the prefix's colours survive
        // translation.
        String safe = ColorScheme.stripColor(message);
        String formatted = ColorScheme.translateColor("&a[Friends] &e" + sender.getName() + "&7: &f" + safe);

        // The sender always gets their own echo, plus a no-friends notice when the list is null or
        // empty, in which case delivery stops there.
        plugin.getFriendManager().getOnlineFriends(sender.getUniqueId()).thenAccept(friends -> {
            plugin.getScheduler().entity(sender, () -> {
                sender.sendMessage(formatted);
                if (friends == null || friends.isEmpty()) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("messages.friend.chat.no-friends-online"));
                }
            });

            if (friends == null || friends.isEmpty()) {
                return;
            }

            for (Friend friend : friends) {
                Player target = Bukkit.getPlayer(friend.getUUID());
                // Friends reported online are looked up again and skipped if they have since left.
                if (target == null || !target.isOnline()) {
                    continue;
                }

                // Each friend's settings load separately and delivery waits for them, so friends
                // may receive the message in any order.
                plugin.getSettingsManager().getSettings(target.getUniqueId()).thenAccept(settings -> {
                    if (settings.isFriendChatEnabled()) {
                        plugin.getScheduler().entity(target, () -> target.sendMessage(formatted));
                    }
                });
            }
        });
    }
}

package com.torvovio.listeners;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.models.Party;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads and drops per-player state on join and quit, records which server a player is on, tells
 * friends about joins and leaves, and routes chat while friend-chat or party-chat mode is on.
 */
public class PlayerListeners implements Listener {

    private final FriendsPlugin plugin;

    public PlayerListeners(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Lists cached while the player was on another server may be stale
        plugin.getFriendManager().clearCache(uuid);
        // Done on join so message state is ready before the player sends or receives anything.
        plugin.getMessageManager().prime(uuid);
        plugin.getMailManager().notifyUnreadMail(uuid);
        // Friends' caches are cleared only after the new server is written, so a reload picks it
        // up.
        plugin.getDatabaseManager().updateCurrentServer(uuid, serverName()).thenRun(() -> clearFriendsCaches(uuid));
        // Runs without waiting for the server write above.
        notifyFriends(player, true);
    }

    /**
     * The leave notice is started before the caches are dropped, so a cached lookup still finds
     * the player's settings and friends.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The friends' caches are cleared only once the server entry is cleared.
        plugin.getDatabaseManager().clearCurrentServer(uuid, serverName()).thenRun(() -> clearFriendsCaches(uuid));
        notifyFriends(player, false);

        plugin.getFriendManager().clearCache(uuid);
        plugin.getMessageManager().clearCache(uuid);
        plugin.getSettingsManager().clearCache(uuid);
        plugin.getFriendChatManager().clear(uuid);
        plugin.getPartyCompass().remove(uuid);
        plugin.getPlaceholderCache().remove(uuid);
        // Party chat mode ends on quit, so it does not carry over to the next join.
        plugin.getPartyCommand().setChatMode(uuid, false);
    }

    /**
     * Skips lines already cancelled, such as answers to a chat prompt. A party-chat player who is
     * no longer in a party talks in public chat.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Friend chat is checked first, so a player with both modes on talks in friend chat.
        if (plugin.getFriendChatManager().isEnabled(uuid)) {
            event.setCancelled(true);
            plugin.getFriendChatManager().broadcast(player, event.getMessage());
        } else if (plugin.getPartyCommand().isChatModeEnabled(uuid)) {
            Optional<Party> party = plugin.getPartyManager().getParty(uuid);
            if (party.isPresent()) {
                event.setCancelled(true);
                plugin.getPartyCommand().sendPartyMessage(player, party.get(), event.getMessage());
            }
        }
    }

    /**
     * Nothing is sent when the player hides their online status. Each online friend is told only
     * if their own join (or leave) notification setting is on.
     */
    private void notifyFriends(Player player, boolean joined) {
        UUID uuid = player.getUniqueId();
        // Built once, before the async steps, with {player} filled in.
        String message = plugin.getConfigManager().getMessage(joined ? "messages.friend.join-notification" : "messages.friend.leave-notification")
                .replace("{player}", player.getName());
        plugin.getSettingsManager().getSettings(uuid).thenAccept(own -> {
            // The player's own setting is checked before any friend is looked up.
            if (!own.isShowOnlineStatus()) return;
            plugin.getFriendManager().getOnlineFriends(uuid).thenAccept(friends -> {
                for (Friend friend : friends) {
                    Player target = Bukkit.getPlayer(friend.getUUID());
                    // Only friends on this server can be messaged here; the others are skipped.
                    if (target == null) continue;
                    plugin.getSettingsManager().getSettings(friend.getUUID()).thenAccept(settings -> {
                        if (joined ? settings.isFriendJoinNotifications() : settings.isFriendLeaveNotifications()) {
                            // The callback's thread is not known, so the message is sent on the
                            // target's own scheduler thread.
                            plugin.getScheduler().entity(target, () -> target.sendMessage(message));
                        }
                    });
                }
            });
        });
    }

    /** Friends' cached lists hold the player's server, which has just been written anew. */
    private void clearFriendsCaches(UUID uuid) {
        // Read from the database rather than the cache, since the cache may be the stale part.
        plugin.getDatabaseManager().getFriends(uuid).thenAccept(friends ->
                friends.forEach(friend -> plugin.getCacheManager().invalidateFriends(friend.getUUID())));
    }

    /** The name this server is known by on the proxy, from config.yml network.server-name. */
    private String serverName() {
        // "server" when network.server-name is unset.
        return plugin.getConfigManager().getConfig().getString("network.server-name", "server");
    }
}

/*
 * Delivers private messages between players and tracks who to reply to. When the receiver is
 * online here, both sides are messaged locally; otherwise the message is forwarded through the
 * network manager. Two concurrent maps keep per-player state in memory: the last conversation
 * partner, and whether the player accepts private messages, which counts as true until prime loads
 * the stored setting or a toggle writes it. sendMessage runs synchronous checks, then an async
 * block lookup whose callback picks the online or offline path. Player output goes through the
 * plugin scheduler's entity tasks, and the event goes through its global task.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.events.PrivateMessageEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class MessageManager {

    private final FriendsPlugin plugin;
    /**
     * Maps each player to their last conversation partner, which replyMessage reads. Online
     * delivery records both directions.
     */
    private final Map<UUID, UUID> lastMessaged;
    /**
     * In-memory copy of the private-message preference. A missing entry means enabled, as
     * hasMessagingEnabled shows.
     */
    private final Map<UUID, Boolean> messagingEnabled;

    public MessageManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.lastMessaged = new ConcurrentHashMap<>();
        this.messagingEnabled = new ConcurrentHashMap<>();
    }

    /**
     * Loads the stored preference asynchronously. Until the future completes, the player is
     * treated as accepting messages.
     */
    public void prime(UUID playerUUID) {
        plugin.getSettingsManager().getSettings(playerUUID)
            .thenAccept(s -> messagingEnabled.put(playerUUID, s.isPrivateMessagesEnabled()));
    }

    /**
     * Returns true as soon as the block lookup starts, before anyone knows whether the receiver
     * blocked the sender or whether delivery worked. False only comes from rate limiting, an
     * offline sender, or a receiver whose in-memory flag is off.
     */
    public boolean sendMessage(UUID senderUUID, UUID receiverUUID, String message) {
        if (!plugin.getRateLimiter().tryConsume(senderUUID, "message_send")) {
            Player sender = Bukkit.getPlayer(senderUUID);
            if (sender != null) {
                sender.sendMessage(com.torvovio.utils.ColorScheme.error("You are sending messages too quickly!"));
            }
            return false;
        }
        Player sender = Bukkit.getPlayer(senderUUID);
        Player receiver = Bukkit.getPlayer(receiverUUID);
        
        if (sender == null) return false;
        
        if (!hasMessagingEnabled(receiverUUID)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.message.toggled-off"));
            return false;
        }
        
        plugin.getDatabaseManager().isBlocked(receiverUUID, senderUUID).thenAccept(isBlocked -> {
            if (isBlocked) {
                plugin.getScheduler().entity(sender, () -> sender.sendMessage(com.torvovio.utils.ColorScheme.error("You cannot message this player.")));
                return;
            }
            
            // The receiver was looked up before the async block check, so isOnline is checked
            // again here in case they left in the meantime.
            if (receiver != null && receiver.isOnline()) {
                handleOnlineMessage(sender, receiver, senderUUID, receiverUUID, message);
            } else {
                handleOfflineMessage(sender, senderUUID, receiverUUID, message);
            }
        });
        
        return true; 
    }

    /**
     * {sender} and {receiver} are replaced before {message}, so placeholder text typed inside the
     * message itself stays literal.
     */
    private void handleOnlineMessage(Player sender, Player receiver, UUID senderUUID, UUID receiverUUID, String message) {
        String formatReceiver = plugin.getConfigManager().getMessage("messages.format.private-message")
                .replace("{sender}", sender.getName())
                .replace("{message}", message);
                
        String formatSender = plugin.getConfigManager().getMessage("messages.format.private-message-to")
                .replace("{receiver}", receiver.getName())
                .replace("{message}", message);
        
        boolean soundEnabled = plugin.getConfigManager().getConfig().getBoolean("settings.private-messages.sounds", true);
        
        // Both directions are set so that a reply from either player goes to the other.
        lastMessaged.put(senderUUID, receiverUUID);
        lastMessaged.put(receiverUUID, senderUUID);

        plugin.getScheduler().entity(receiver, () -> {
            receiver.sendMessage(formatReceiver);
            if (soundEnabled) {
                receiver.playSound(receiver.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            }
        });

        plugin.getScheduler().entity(sender, () -> sender.sendMessage(formatSender));
        
        plugin.getScheduler().global(() -> Bukkit.getPluginManager()
                .callEvent(new PrivateMessageEvent(senderUUID, receiverUUID, message)));
        plugin.getLeaderboardManager().incrementMessageCount(senderUUID);
        // Trust points are awarded only when the trust manager exists and is enabled, and the
        // async friendship check returns true.
        if (plugin.getTrustManager() != null && plugin.getTrustManager().isEnabled()) {
            plugin.getFriendManager().areFriends(senderUUID, receiverUUID).thenAccept(areFriends -> {
                if (areFriends) {
                    plugin.getTrustManager().award(senderUUID, receiverUUID, plugin.getTrustManager().pointsFor("message"));
                }
            });
        }
    }

    /**
     * Three outcomes: the message is forwarded cross-server through a chosen online player; a
     * failure notice is sent when no player can carry it; or the sender sees player-not-found when
     * cross-server is off or no network manager exists.
     */
    private void handleOfflineMessage(Player sender, UUID senderUUID, UUID receiverUUID, String message) {
        boolean crossServerEnabled = plugin.getConfigManager().getConfig()
                .getBoolean("settings.private-messages.cross-server", true);
        
        if (crossServerEnabled && plugin.getNetworkManager() != null) {
            // Forwarding is sent through an online player's connection, and findNetworkTarget
            // prefers the sender.
            Player networkTarget = findNetworkTarget(sender);
            if (networkTarget != null) {
                plugin.getScheduler().entity(networkTarget, () -> plugin.getNetworkManager().sendMessage(
                        senderUUID,
                        receiverUUID,
                        sender.getName(),
                        message,
                        networkTarget
                ));
                
                String receiverName = Bukkit.getOfflinePlayer(receiverUUID).getName();
                if (receiverName == null) receiverName = "Unknown";
                String formatSender = plugin.getConfigManager().getMessage("messages.format.private-message-to")
                        .replace("{receiver}", receiverName)
                        .replace("{message}", message);
                
                String finalReceiverName = receiverName;
                plugin.getScheduler().entity(sender, () -> {
                    sender.sendMessage(formatSender);
                    sender.sendMessage(plugin.getConfigManager().getMessage("messages.message.cross-server")
                            .replace("{player}", finalReceiverName));
                });
                // Only the sender's entry is set, so the receiver on the other server gets no
                // local reply target from this.
                lastMessaged.put(senderUUID, receiverUUID);
            } else {
                String receiverName = Bukkit.getOfflinePlayer(receiverUUID).getName();
                if (receiverName == null) receiverName = "Unknown";
                String finalReceiverName = receiverName;
                plugin.getScheduler().entity(sender, () -> sender.sendMessage(
                        plugin.getConfigManager().getMessage("messages.message.failed")
                                .replace("{player}", finalReceiverName)));
            }
        } else {
            String receiverName = Bukkit.getOfflinePlayer(receiverUUID).getName();
            if (receiverName == null) receiverName = "Unknown";
            String finalReceiverName = receiverName;
            plugin.getScheduler().entity(sender, () -> sender.sendMessage(
                    plugin.getConfigManager().getMessage("messages.general.player-not-found")
                            .replace("{player}", finalReceiverName)));
        }
    }

    /**
     * The reply goes through sendMessage, so the rate limit, toggle and block checks all apply
     * again.
     */
    public boolean replyMessage(UUID senderUUID, String message) {
        UUID lastTarget = lastMessaged.get(senderUUID);
        
        if (lastTarget == null) {
            Player sender = Bukkit.getPlayer(senderUUID);
            if (sender != null) {
                sender.sendMessage(plugin.getConfigManager().getMessage("messages.reply.no-one-to-reply"));
            }
            return false;
        }
        
        return sendMessage(senderUUID, lastTarget, message);
    }

    public UUID getLastMessaged(UUID playerUUID) {
        return lastMessaged.get(playerUUID);
    }

    public void setLastMessaged(UUID playerUUID, UUID targetUUID) {
        lastMessaged.put(playerUUID, targetUUID);
    }

    public boolean hasMessagingEnabled(UUID playerUUID) {
        return messagingEnabled.getOrDefault(playerUUID, true);
    }
    
    /**
     * Updates only the in-memory flag, whereas setMessagingEnabled also writes the stored
     * settings.
     */
    public void updateMessagingFlag(UUID playerUUID, boolean enabled) {
        messagingEnabled.put(playerUUID, enabled);
    }

    /**
     * The cache changes at once, while the stored settings are loaded and saved asynchronously
     * afterwards.
     */
    public void setMessagingEnabled(UUID playerUUID, boolean enabled) {
        messagingEnabled.put(playerUUID, enabled);
        plugin.getSettingsManager().getSettings(playerUUID).thenAccept(settings -> {
            settings.setPrivateMessagesEnabled(enabled);
            plugin.getSettingsManager().saveSettings(settings);
        });
    }
    
    public void toggleMessaging(UUID playerUUID) {
        boolean current = hasMessagingEnabled(playerUUID);
        setMessagingEnabled(playerUUID, !current);
        
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            // current holds the state before the toggle, so false means messaging was just turned
            // on.
            if (!current) {
                player.sendMessage(com.torvovio.utils.ColorScheme.success("Private messaging has been enabled."));
            } else {
                player.sendMessage(com.torvovio.utils.ColorScheme.error("Private messaging has been disabled."));
            }
        }
    }

    /**
     * Returns the sender if online, otherwise the first player in the online collection, otherwise
     * null.
     */
    private Player findNetworkTarget(Player sender) {
        if (sender != null && sender.isOnline()) {
            return sender;
        }
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            return Bukkit.getOnlinePlayers().iterator().next();
        }
        return null;
    }

    /**
     * Removes both entries, so after this the player counts as accepting messages until primed
     * again.
     */
    public void clearCache(UUID playerUUID) {
        lastMessaged.remove(playerUUID);
        messagingEnabled.remove(playerUUID);
    }
}

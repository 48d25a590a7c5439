/*
 * Handles a player's private-message command. It runs permission and argument checks, rejects
 * messaging oneself, then builds the text from the arguments after the target name, length-checks
 * it and sanitizes it. An online target on this server is handed straight to deliver. Otherwise,
 * when cross-server messaging is on, the name is resolved to a UUID and accepted only if its
 * last-seen record names a server. The static deliver method, also used by the reply command,
 * gathers block and friendship results asynchronously before the message manager sends anything.
 */
package com.torvovio.commands.message;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.InputValidator;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public MessageCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }
        if (!player.hasPermission("friends.message")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.message.usage"));
            return true;
        }

        String targetName = args[0];
        Player target = Bukkit.getPlayerExact(targetName);
        // The case-insensitive name test rejects "/msg STEVE hi" from Steve even when no online
        // player resolves, and the UUID test catches a resolved target that is the sender.
        if (targetName.equalsIgnoreCase(player.getName())
                || (target != null && target.getUniqueId().equals(player.getUniqueId()))) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.message.cannot-message-self"));
            return true;
        }

        StringBuilder messageBuilder = new StringBuilder();
        // Arguments from index 1 are joined with single spaces and the trailing space is trimmed,
        // so ["bob","hi","there"] gives "hi there".
        for (int i = 1; i < args.length; i++) messageBuilder.append(args[i]).append(" ");
        String message = messageBuilder.toString().trim();

        if (message.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.message.empty"));
            return true;
        }
        // Length is checked on the raw text, but only the sanitized copy below is delivered.
        if (!InputValidator.isValidMessage(message)) {
            player.sendMessage(ColorScheme.error("Message is too long! Maximum 500 characters."));
            return true;
        }
        String safe = InputValidator.sanitize(message);

        if (target != null && target.isOnline()) {
            deliver(plugin, player, target.getUniqueId(), target.getName(), safe);
            return true;
        }

        // The config key defaults to true when absent, yet cross-server lookup also needs a
        // network manager that exists and is enabled.
        boolean crossServer = plugin.getConfigManager().getConfig().getBoolean("settings.private-messages.cross-server", true)
                && plugin.getNetworkManager() != null && plugin.getNetworkManager().isEnabled();
        if (!crossServer) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", targetName));
            return true;
        }

        // A null UUID, or a seen record with no server, makes the chain yield null, which is
        // reported as player-not-found; the reply to the player goes through the sender's entity
        // scheduler task.
        plugin.getPlayerUtils().getUUID(targetName)
                .thenCompose(uuid -> uuid == null
                        ? CompletableFuture.completedFuture(null)
                        : plugin.getDatabaseManager().getSeen(uuid)
                        .thenApply(info -> (info != null && info.server != null && !info.server.isEmpty()) ? uuid : null))
                .thenAccept(uuid -> plugin.getScheduler().entity(player, () -> {
                    if (uuid == null) {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                                .replace("{player}", targetName));
                        return;
                    }
                    deliver(plugin, player, uuid, targetName, safe);
                }))
                .exceptionally(ex -> {
                    player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
                    return null;
                });
        return true;
    }

    /** Applies message privacy rules and sends. */
    public static void deliver(FriendsPlugin plugin, Player player, UUID targetUUID, String targetName, String message) {
        // Holders of friends.admin skip the friends-only rule even when the config enables it.
        boolean friendsOnly = plugin.getConfigManager().getConfig().getBoolean("settings.private-messages.friends-only", false)
                && !player.hasPermission("friends.admin");

        // Blocking is checked both ways, so either player blocking the other stops delivery; when
        // friendship isn't required, a completed true stands in, so flags[1] passes.
        plugin.getBlockManager().isBlocked(player.getUniqueId(), targetUUID)
                .thenCombine(plugin.getBlockManager().isBlocked(targetUUID, player.getUniqueId()),
                        (youBlocked, theyBlocked) -> youBlocked || theyBlocked)
                .thenCombine(friendsOnly
                        ? plugin.getFriendManager().areFriends(player.getUniqueId(), targetUUID)
                        : CompletableFuture.completedFuture(true), (blocked, areFriends) -> new boolean[]{blocked, areFriends})
                .thenAccept(flags -> plugin.getScheduler().entity(player, () -> {
                    // Blocking is tested before friendship, so a blocked non-friend sees the block
                    // message.
                    if (flags[0]) {
                        player.sendMessage(ColorScheme.error("You cannot message this player."));
                        return;
                    }
                    if (!flags[1]) {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.message.friends-only"));
                        return;
                    }
                    // A false result from the message manager is reported with the name passed in,
                    // which for cross-server targets is the typed name.
                    boolean sent = plugin.getMessageManager().sendMessage(player.getUniqueId(), targetUUID, message);
                    if (!sent) {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.message.failed")
                                .replace("{player}", targetName));
                    }
                })).exceptionally(ex -> {
                    // A failure in any lookup gives the same failed message as a refused send,
                    // shown through the sender's scheduler task.
                    plugin.getScheduler().entity(player, () -> player.sendMessage(
                            plugin.getConfigManager().getMessage("messages.message.failed")
                                    .replace("{player}", targetName)));
                    return null;
                });
    }
}

/*
 * Lets a player holding friends.chat either toggle friend-chat mode, when no arguments are given,
 * or send one message to friends, when text is given. The on/off state is kept per UUID in the
 * plugin's friend chat manager, and delivery is delegated to that manager's broadcast. Console
 * senders are rejected before the permission check.
 */
package com.torvovio.commands.chat;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FriendChatCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public FriendChatCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("friends.chat")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            // Toggle chat mode
            boolean current = plugin.getFriendChatManager().isEnabled(player.getUniqueId());
            // Flips the stored flag, and the reply reflects the new state: a player whose mode was
            // off is told chat is now enabled.
            plugin.getFriendChatManager().setEnabled(player.getUniqueId(), !current);

            if (!current) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.chat.enabled"));
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.chat.disabled"));
            }
            return true;
        }

        // Send message to all friends
        StringBuilder message = new StringBuilder();
        // Rejoins the arguments with single spaces, so args [hi, there] becomes "hi there".
        for (int i = 0; i < args.length; i++) {
            if (i > 0) message.append(" ");
            message.append(args[i]);
        }

        String msg = message.toString().trim();
        // Catches arguments that trim to nothing, such as empty strings left by extra spaces, so
        // no blank message is broadcast.
        if (msg.isEmpty()) {
            player.sendMessage(ColorScheme.error("Please enter a message."));
            return true;
        }
        plugin.getFriendChatManager().broadcast(player, msg);

        return true;
    }
}

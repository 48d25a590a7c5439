/*
 * Replies to the UUID the message manager holds as the sender's last messaged player. After the
 * same permission checks as the message command, it joins every argument as the text,
 * length-checks and sanitizes it, and resolves a display name. It then hands off to
 * MessageCommand.deliver, so block and friends-only rules apply the same way.
 */
package com.torvovio.commands.message;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.InputValidator;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplyCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public ReplyCommand(FriendsPlugin plugin) {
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
        if (args.length < 1) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.reply.usage"));
            return true;
        }

        UUID lastMessagedUUID = plugin.getMessageManager().getLastMessaged(player.getUniqueId());
        if (lastMessagedUUID == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.reply.no-one-to-reply"));
            return true;
        }

        // Unlike the message command, no argument names a target, so all of them form the text.
        String message = String.join(" ", args).trim();
        if (message.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.reply.empty"));
            return true;
        }
        if (!InputValidator.isValidMessage(message)) {
            player.sendMessage(ColorScheme.error("Message is too long! Maximum 500 characters."));
            return true;
        }

        Player target = Bukkit.getPlayer(lastMessagedUUID);
        // The name comes from the online player, else the offline record, which can lack a name;
        // it is only used in failure messages.
        String targetName = target != null ? target.getName() : Bukkit.getOfflinePlayer(lastMessagedUUID).getName();
        if (targetName == null) targetName = "Unknown";

        // No online check is made here; the message manager's result decides whether the failed
        // message appears.
        MessageCommand.deliver(plugin, player, lastMessagedUUID, targetName, InputValidator.sanitize(message));
        return true;
    }
}

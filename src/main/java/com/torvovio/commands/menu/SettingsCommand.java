/*
 * Opens one of two settings menus for a player holding friends.use, refusing console senders and
 * players without the permission with configured messages. Only the first argument is checked,
 * case-insensitively, and any value other than the two listed words, or none, falls back to the
 * notification menu.
 */
package com.torvovio.commands.menu;

import com.torvovio.gui.menus.NotificationSettingsGUI;
import com.torvovio.gui.menus.SettingsGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /settings opens the notification-settings GUI.
 * /settings all (or hub) opens the general settings GUI.
 */
public class SettingsCommand implements CommandExecutor {

    private final com.torvovio.FriendsPlugin plugin;

    public SettingsCommand(com.torvovio.FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }
        if (!player.hasPermission("friends.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // Arguments after the first are ignored, so "/settings hub extra" still opens the general
        // menu.
        if (args.length > 0 && (args[0].equalsIgnoreCase("all") || args[0].equalsIgnoreCase("hub"))) {
            plugin.getGUIManager().openGUI(player, new SettingsGUI(plugin));
            return true;
        }

        plugin.getGUIManager().openGUI(player, new NotificationSettingsGUI(plugin));
        return true;
    }
}

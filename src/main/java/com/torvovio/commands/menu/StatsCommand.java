/*
 * Handles /stats. Only a player with friends.use gets a new StatsGUI opened through the GUI
 * manager. The console, and players lacking the permission, get the configured messages instead.
 */
package com.torvovio.commands.menu;

import com.torvovio.gui.menus.StatsGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /stats opens the stats GUI.
 */
public class StatsCommand implements CommandExecutor {

    private final com.torvovio.FriendsPlugin plugin;

    public StatsCommand(com.torvovio.FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This runs before the permission check, so the console always sees the players-only
        // message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }
        if (!player.hasPermission("friends.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // Each call builds a new StatsGUI, so no menu instance is shared between players.
        plugin.getGUIManager().openGUI(player, new StatsGUI(plugin));
        return true;
    }
}

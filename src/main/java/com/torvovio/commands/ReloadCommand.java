/*
 * Handles /freload. It checks the friends.reload permission, asks the plugin to reload, and
 * reports either success or the exception's message to the sender, which may be a player or the
 * console.
 */
package com.torvovio.commands;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /freload: the same reload as /friend reload, usable from the console too.
 */
public class ReloadCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public ReloadCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("friends.reload")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // Any exception from reload is caught, so the sender gets the failure text instead of a
        // command error. The success line is sent only when reload returns normally.
        try {
            plugin.reload();
            sender.sendMessage(ColorScheme.success("Plugin reloaded successfully!"));
        } catch (Exception e) {
            sender.sendMessage(ColorScheme.error("Failed to reload plugin: " + e.getMessage()));
        }

        return true;
    }
}

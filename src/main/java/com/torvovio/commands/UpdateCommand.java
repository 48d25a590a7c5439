/*
 * Handles the admin update check. After a permission gate, it asks the plugin's update checker for
 * the latest version asynchronously. It then reports a failed lookup, a newer version shown next
 * to the running one, or that the running version is current. onCommand returns before the check
 * finishes, so every result message is sent from the future's callback.
 */
package com.torvovio.commands;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class UpdateCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public UpdateCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("friends.admin")) {
            sender.sendMessage(ColorScheme.error("You don't have permission to use this command."));
            return true;
        }

        // This is sent up front because the result arrives later, through the thenAccept callback.
        sender.sendMessage(ColorScheme.warning("Checking for updates..."));

        plugin.getUpdateChecker().checkForUpdates().thenAccept(version -> {
            // A null version is treated as a failed lookup, and the checker's availability flag is
            // not consulted.
            if (version == null) {
                sender.sendMessage(ColorScheme.error("Failed to check for updates. Please try again later."));
                return;
            }

            // Whether an update exists is read from the checker's state after the check, not
            // worked out from the version string here.
            if (plugin.getUpdateChecker().isUpdateAvailable()) {
                String currentVersion = plugin.getDescription().getVersion();

                sender.sendMessage("");
                sender.sendMessage(ColorScheme.warning("\u26A1 Friends ") + ColorScheme.warning("v" + version) +
                                   ColorScheme.warning(" is available! ") + ColorScheme.accent("(You're on ") +
                                   ColorScheme.secondary("v" + currentVersion) + ColorScheme.accent(")"));
                sender.sendMessage(ColorScheme.accent("   Download: ") +
                                   ColorScheme.highlight("https://spigotmc.org/resources/123310"));
                sender.sendMessage("");
            } else {
                sender.sendMessage(ColorScheme.success("\u2713 You're running the latest version!"));
            }
        });

        // Returns true even while the check is still pending, so the server never prints the
        // command's usage text.
        return true;
    }
}

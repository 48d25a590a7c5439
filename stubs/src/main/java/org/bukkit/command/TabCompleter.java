// Stand-in for the Bukkit API (org.bukkit.command.TabCompleter): completes a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null lets the server complete online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

// Stand-in for the Bukkit API (org.bukkit.command.CommandMap): the server's commands by label.
package org.bukkit.command;

public interface CommandMap {
    /** By label, alias or "plugin:label"; null when unknown. */
    Command getCommand(String name);
}

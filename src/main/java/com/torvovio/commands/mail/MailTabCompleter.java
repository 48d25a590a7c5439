/*
 * Completes /mail. The first word comes from the subcommand list. The second is an online player
 * name only when the first word is send, in any case. Options are filtered by the typed prefix,
 * and later positions get an empty list.
 */
package com.torvovio.commands.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes /mail subcommand words, then online player names after "send".
 */
public class MailTabCompleter implements TabCompleter {

    private static final List<String> SUBCOMMANDS = Arrays.asList("read", "send", "delete", "help");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            for (Player online : Bukkit.getOnlinePlayers()) options.add(online.getName());
        }
        // The last argument is the partial word. Right after a space it is an empty string, so
        // every option matches.
        String prefix = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(prefix));
        return options;
    }
}

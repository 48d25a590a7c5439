/*
 * Completes /party. The first word comes from SUBCOMMANDS, and the second from online player names
 * when the first word is in NAMED. Only options starting with the typed prefix are kept, ignoring
 * case.
 */
package com.torvovio.commands.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes /party subcommand words, then online player names for the subcommands that take one.
 */
public class PartyTabCompleter implements TabCompleter {

    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "create", "invite", "accept", "deny", "leave", "kick", "info", "list", "disband", "transfer",
        "effects", "shop", "chat", "c", "help");
    /**
     * Subcommands that take a player name. Chat, effects and shop are not listed, so they get no
     * name suggestions.
     */
    private static final List<String> NAMED = Arrays.asList("invite", "accept", "deny", "kick", "transfer");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && NAMED.contains(args[0].toLowerCase())) {
            for (Player online : Bukkit.getOnlinePlayers()) options.add(online.getName());
        }
        String prefix = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(prefix));
        return options;
    }
}

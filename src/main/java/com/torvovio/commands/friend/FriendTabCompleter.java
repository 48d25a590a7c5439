/*
 * Builds tab completions for /friend. The first word is completed from SUBCOMMANDS, and the second
 * from online player names when the first word is one of NAMED. Both kinds of option are then
 * filtered by the prefix being typed.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes /friend subcommand words, then online player names for the subcommands that take one.
 */
public class FriendTabCompleter implements TabCompleter {

    /**
     * Every word offered at the first position, aliases included, such as tp, tpa and teleport.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "add", "remove", "accept", "deny", "list", "requests", "outgoing", "cancel", "best", "bestfriend",
        "group", "note", "nick", "nickname", "favorite", "fav", "tp", "tpa", "teleport", "tpaccept", "tpyes",
        "tpdeny", "tpno", "jump", "join", "info", "block", "unblock", "blocked", "emote", "compass", "waypoint",
        "seen", "chat", "c", "status", "menu", "gui", "streak", "streaks", "trust", "level", "levels",
        "wishlist", "wish", "rps", "help", "reload");
    /**
     * Subcommands whose next argument is a player. The first word is lowercased before the lookup,
     * so /friend ADD still completes names.
     */
    private static final List<String> NAMED = Arrays.asList(
        "add", "remove", "accept", "deny", "cancel", "best", "bestfriend", "note", "nick", "nickname",
        "favorite", "fav", "tp", "tpa", "teleport", "jump", "join", "info", "block", "unblock", "emote",
        "compass", "waypoint", "seen", "streak", "streaks", "trust", "level", "levels", "rps");

    private final FriendsPlugin plugin;

    public FriendTabCompleter(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // From the third word on, no options are added, so an empty list comes back and nothing is
        // suggested.
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && NAMED.contains(args[0].toLowerCase())) {
            for (Player online : plugin.getServer().getOnlinePlayers()) options.add(online.getName());
        }
        // Only options starting with the typed prefix are kept, ignoring case.
        String prefix = args[args.length - 1].toLowerCase();
        // For example, args {"add", "St"} give the prefix "st", which keeps a player named Steve
        // but drops Alex.
        options.removeIf(option -> !option.toLowerCase().startsWith(prefix));
        return options;
    }
}

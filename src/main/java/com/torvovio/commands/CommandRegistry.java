/*
 * Binds each command name declared in plugin.yml to its executor and optional tab completer, then
 * checks the server's live command map for labels that another plugin has claimed.
 * registerCommands is the single entry point: it calls registerCommand once per name and ends with
 * warnOnConflicts, so clashes are reported only after every binding has been attempted. The party
 * executor is also handed to the plugin before it is bound, because the party chat command reaches
 * party chat state through plugin.getPartyCommand() rather than holding its own.
 */
package com.torvovio.commands;

import com.torvovio.FriendsPlugin;
import com.torvovio.commands.chat.FriendChatCommand;
import com.torvovio.commands.chat.PartyChatCommand;
import com.torvovio.commands.friend.FriendCommand;
import com.torvovio.commands.friend.FriendTabCompleter;
import com.torvovio.commands.mail.MailCommand;
import com.torvovio.commands.mail.MailTabCompleter;
import com.torvovio.commands.menu.GiftCommand;
import com.torvovio.commands.menu.LeaderboardCommand;
import com.torvovio.commands.menu.SettingsCommand;
import com.torvovio.commands.menu.StatsCommand;
import com.torvovio.commands.message.MessageCommand;
import com.torvovio.commands.message.ReplyCommand;
import com.torvovio.commands.party.PartyCommand;
import com.torvovio.commands.party.PartyTabCompleter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public class CommandRegistry {

    /**
     * Names passed here must match plugin.yml entries exactly; passing null as the completer
     * leaves that command's completer unset.
     */
    public static void registerCommands(FriendsPlugin plugin) {
        // Register friend commands
        registerCommand(plugin, "friend", new FriendCommand(plugin), new FriendTabCompleter(plugin));

        // Register mail commands
        registerCommand(plugin, "mail", new MailCommand(plugin), new MailTabCompleter());

        // Register messaging commands
        registerCommand(plugin, "msg", new MessageCommand(plugin), null);
        registerCommand(plugin, "reply", new ReplyCommand(plugin), null);

        // Register party commands
        PartyCommand partyCommand = new PartyCommand(plugin);
        // Stored on the plugin so that PartyChatCommand works through this same instance, which
        // holds the party chat-mode state it reads and toggles.
        plugin.setPartyCommand(partyCommand);
        registerCommand(plugin, "party", partyCommand, new PartyTabCompleter());

        // Register chat commands
        registerCommand(plugin, "fc", new FriendChatCommand(plugin), null);
        registerCommand(plugin, "pc", new PartyChatCommand(plugin), null);

        // Register menu commands
        registerCommand(plugin, "fgift", new GiftCommand(plugin), null);
        registerCommand(plugin, "fstats", new StatsCommand(plugin), null);
        registerCommand(plugin, "fsettings", new SettingsCommand(plugin), null);
        registerCommand(plugin, "fleaderboard", new LeaderboardCommand(plugin), null);

        // Register admin commands
        registerCommand(plugin, "freload", new ReloadCommand(plugin), null);
        registerCommand(plugin, "fupdate", new UpdateCommand(plugin), null);

        // This only logs; a clash never stops startup and never changes a binding made above.
        warnOnConflicts(plugin);
    }

    /**
     * Looks up the primary labels we own in the runtime command map and warns
     * the admin when another plugin owns one of them, so they know which alias
     * (f-prefixed or {@code /friends:<cmd>}) to use directly.
     */
    private static void warnOnConflicts(FriendsPlugin plugin) {
        // A null map means the reflective lookup failed, and the conflict check is then skipped
        // without any message.
        CommandMap map = getCommandMap();
        if (map == null) {
            return;
        }

        // These are the unprefixed labels being checked, and they are not the same list as the
        // names registered above.
        List<String> ours = Arrays.asList(
            "msg", "reply", "mail", "party", "friend",
            "gift", "stats", "settings", "leaderboard");

        List<String> clashes = new ArrayList<>();
        for (String label : ours) {
            Command cmd = map.getCommand(label);
            // The instanceof test also rejects null, so a label nobody owns or one bound to a
            // non-plugin command is skipped.
            if (!(cmd instanceof PluginCommand)) {
                continue;
            }
            String owner = ((PluginCommand) cmd).getPlugin().getName();
            // The owner's name is compared case-insensitively with "Friends". For example, if
            // "msg" resolves to a plugin named Mailer, this adds "msg (owned by Mailer)".
            if (!owner.equalsIgnoreCase("Friends")) {
                clashes.add(label + " (owned by " + owner + ")");
            }
        }

        // Both warning lines are logged together, and only when at least one label clashed.
        if (!clashes.isEmpty()) {
            plugin.getLogger().warning(
                "Command collision detected: " + String.join(", ", clashes));
            plugin.getLogger().warning(
                "Use the f-prefixed aliases (/fmsg, /freply, /fmail, /fparty, /fgift, /fstats, /fsettings, /fleaderboard) " +
                "or /friends:<cmd> to force Friends.");
        }
    }

    private static CommandMap getCommandMap() {
        try {
            // getCommandMap is called by reflection on the server's concrete class rather than
            // through a typed interface. Any failure, such as a missing method, an access error or
            // a bad cast, is swallowed and gives null.
            return (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * A name missing from plugin.yml only logs a warning, so startup continues with that command
     * unbound.
     */
    private static void registerCommand(FriendsPlugin plugin, String commandName, CommandExecutor executor, TabCompleter tabCompleter) {
        PluginCommand command = plugin.getCommand(commandName);
        if (command == null) {
            plugin.getLogger().warning("Failed to register command '" + commandName + "' - not defined in plugin.yml!");
            return;
        }
        command.setExecutor(executor);
        if (tabCompleter != null) {
            command.setTabCompleter(tabCompleter);
        }
    }
}

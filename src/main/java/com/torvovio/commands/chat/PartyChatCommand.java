/*
 * Party version of the chat command. A player holding friends.party who is in a party can toggle
 * party-chat mode with no arguments, or send a single message to that party. Both the mode state
 * and the delivery live on the PartyCommand instance the plugin exposes, not on a manager of their
 * own. That instance is the one CommandRegistry stores before binding.
 */
package com.torvovio.commands.chat;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;

import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PartyChatCommand implements CommandExecutor {

    private final FriendsPlugin plugin;

    public PartyChatCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("friends.party")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // Party membership is checked before the argument count, so even toggling the mode
        // requires being in a party.
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        if (!partyOpt.isPresent()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        if (args.length == 0) {
            // Toggle party chat mode
            boolean current = plugin.getPartyCommand().isChatModeEnabled(player.getUniqueId());
            // Flips the per-UUID mode on the shared PartyCommand; the reply shows the new state.
            plugin.getPartyCommand().setChatMode(player.getUniqueId(), !current);

            if (!current) {
                player.sendMessage(ColorScheme.success("Party chat enabled."));
            } else {
                player.sendMessage(ColorScheme.warning("Party chat disabled."));
            }
            return true;
        }

        // Send message to party
        StringBuilder message = new StringBuilder();
        // Joins the arguments with single spaces; for example, [meet, at, spawn] becomes "meet at
        // spawn".
        for (int i = 0; i < args.length; i++) {
            if (i > 0) message.append(" ");
            message.append(args[i]);
        }

        String msg = message.toString().trim();
        if (msg.isEmpty()) {
            player.sendMessage(ColorScheme.error("Please enter a message."));
            return true;
        }
        // The party resolved at the start of this call is passed on, so the message goes to that
        // party without a second lookup.
        plugin.getPartyCommand().sendPartyMessage(player, partyOpt.get(), msg);

        return true;
    }
}

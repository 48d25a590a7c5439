/*
 * Reads the second argument of /friend rps as a challenge, a response or a move, and forwards each
 * to the plugin's RPS manager, which holds the game state. The manager returns a Result whose
 * reason is shown on failure. Keywords are matched first, so any other word is taken as a target
 * player name for a new challenge with a bet. A challenge is sent only after an asynchronous
 * friendship check; the invite, the confirmation and the clickable accept/deny buttons then run on
 * the challenger's scheduler context. Accepting also prompts the challenger for a move.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.managers.RpsManager;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /friend rps ...: challenge a friend to Rock-Paper-Scissors for a bet.
 * Routes to RpsManager.
 */
public class RpsSubcommand {
    private final FriendsPlugin plugin;

    public RpsSubcommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean handle(Player player, String[] args) {
        if (args.length < 2) {
            sendHelp(player);
            return true;
        }

        // Lower-cased so keywords match in any case. Because keywords are tested first, a player
        // whose name equals a keyword such as "help" is read as that keyword.
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "accept":
            case "yes":
                return doAccept(player);
            case "deny":
            case "no":
                return doDeny(player);
            case "rock":
                return doMove(player, RpsManager.Move.ROCK);
            case "paper":
                return doMove(player, RpsManager.Move.PAPER);
            case "scissors":
                return doMove(player, RpsManager.Move.SCISSORS);
            case "help":
                sendHelp(player);
                return true;
            default:
                // Any word that matches no keyword becomes a target name. The original args are
                // passed on, so the name keeps its casing for the exact lookup.
                return doInvite(player, args);
        }
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatUtils.formatHeader("Rock Paper Scissors"));
        player.sendMessage(ColorScheme.primary("/friend rps <player> <bet>") + ColorScheme.secondary(" challenge a friend"));
        player.sendMessage(ColorScheme.primary("/friend rps accept|deny") + ColorScheme.secondary(" respond to a challenge"));
        player.sendMessage(ColorScheme.primary("/friend rps rock|paper|scissors") + ColorScheme.secondary(" pick your move"));
    }

    private boolean doInvite(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: /friend rps <player> <bet>"));
            return true;
        }

        // Only players online right now can be challenged; there is no offline UUID lookup on this
        // path.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", args[1]));
            return true;
        }

        double bet;
        try {
            bet = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ColorScheme.error("Invalid bet amount."));
            return true;
        }
        // parseDouble accepts text such as "NaN", "Infinity" or "1e3", so this second check
        // rejects non-finite, zero and negative values. For example, "2.5" passes, while "-1" and
        // "Infinity" fail.
        if (!Double.isFinite(bet) || bet <= 0) {
            player.sendMessage(ColorScheme.error("Invalid bet amount."));
            return true;
        }

        plugin.getFriendManager().areFriends(player.getUniqueId(), target.getUniqueId()).thenAccept(areFriends ->
            plugin.getScheduler().entity(player, () -> {
                if (!areFriends) {
                    player.sendMessage(ColorScheme.error("You can only play RPS with friends."));
                    return;
                }
                // The manager decides whether the invite is allowed, and a failed Result carries
                // the reason shown to the challenger.
                RpsManager.Result result = plugin.getRpsManager().invite(player, target, bet);
                if (!result.isOk()) {
                    player.sendMessage(ColorScheme.error(result.getReason()));
                    return;
                }
                // The amount is formatted by the economy integration, so both players see the same
                // currency string.
                String fmt = plugin.getVaultIntegration().format(bet);
                player.sendMessage(ColorScheme.success("Challenge sent to " + target.getName() + " for " + fmt));
                target.sendMessage(ColorScheme.highlight(player.getName()) + ColorScheme.secondary(" challenged you to RPS for ")
                    + ColorScheme.highlight(fmt));
                // Sent through spigot() because the accept and deny buttons are clickable chat
                // components.
                target.spigot().sendMessage(ChatUtils.createRpsAcceptDeny(player.getName()));
            })
        );
        return true;
    }

    private boolean doAccept(Player player) {
        // accept runs synchronously within the command call; only on success do both sides get
        // move buttons.
        RpsManager.Result result = plugin.getRpsManager().accept(player);
        if (!result.isOk()) {
            player.sendMessage(ColorScheme.error(result.getReason()));
            return true;
        }
        player.sendMessage(ColorScheme.success("Challenge accepted! Pick your move:"));
        player.spigot().sendMessage(ChatUtils.createRpsMoveButtons());

        // Also notify the challenger and prompt them
        UUID opp = plugin.getRpsManager().getOpponent(player.getUniqueId());
        // The opponent is looked up after accept, from the manager's pairing. If no opponent is
        // recorded, or the opponent is offline, no prompt is sent to them.
        if (opp != null) {
            Player opponent = Bukkit.getPlayer(opp);
            if (opponent != null) {
                opponent.sendMessage(ColorScheme.success(player.getName() + " accepted! Pick your move:"));
                opponent.spigot().sendMessage(ChatUtils.createRpsMoveButtons());
            }
        }
        return true;
    }

    private boolean doDeny(Player player) {
        RpsManager.Result result = plugin.getRpsManager().decline(player);
        if (!result.isOk()) {
            player.sendMessage(ColorScheme.error(result.getReason()));
        } else {
            player.sendMessage(ColorScheme.secondary("Challenge declined."));
        }
        return true;
    }

    private boolean doMove(Player player, RpsManager.Move move) {
        // On success nothing is sent from here; only a failure reason is shown to the player.
        RpsManager.Result result = plugin.getRpsManager().play(player, move);
        if (!result.isOk()) {
            player.sendMessage(ColorScheme.error(result.getReason()));
        }
        return true;
    }
}

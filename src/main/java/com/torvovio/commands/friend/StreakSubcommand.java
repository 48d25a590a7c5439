/*
 * Handles daily friend streaks. With no argument, or with "list" or "top", it lists the caller's
 * streaks; "help" prints usage; any other word names a player to send today's streak to. Listing
 * and sending both go through the streak manager's futures, and their chat output comes from the
 * scheduler's task for the caller. Each listed streak gets a state worked out from who sent today
 * and the last recorded day. Only a streak waiting on the caller's reply gets a clickable send
 * button.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.managers.StreakManager;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /friend streak ...: small daily-streak feature.
 */
public class StreakSubcommand {
    private final FriendsPlugin plugin;

    public StreakSubcommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean handle(Player player, String[] args) {
        // The feature switch is checked before any argument, so with streaks off even the help
        // text is withheld.
        if (!plugin.getStreakManager().isEnabled()) {
            player.sendMessage(ColorScheme.error("Streaks are disabled on this server."));
            return true;
        }

        if (args.length < 2) {
            sendList(player);
            return true;
        }

        String sub = args[1].toLowerCase();
        // "list" and "top" are aliases; both show the caller's own streaks.
        if (sub.equals("list") || sub.equals("top")) {
            sendList(player);
            return true;
        }
        if (sub.equals("help")) {
            sendHelp(player);
            return true;
        }

        sendStreakTo(player, args[1]);
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatUtils.formatHeader("Friend Streaks"));
        player.sendMessage(ColorScheme.primary("/friend streak <player>") + ColorScheme.secondary(" send a streak"));
        player.sendMessage(ColorScheme.primary("/friend streak list") + ColorScheme.secondary(" view your active streaks"));
    }

    private void sendList(Player player) {
        plugin.getStreakManager().getStreaksFor(player.getUniqueId()).thenAccept(list ->
            plugin.getScheduler().entity(player, () -> {
                if (list.isEmpty()) {
                    player.sendMessage(ColorScheme.secondary("You don't have any active streaks yet."));
                    player.sendMessage(ColorScheme.secondary("Start one with ") + ColorScheme.primary("/friend streak <player>"));
                    return;
                }
                // The icon is read from the streaks config and falls back to "*" when it is unset.
                String icon = plugin.getConfigManager().getStreaksConfig().getString("icon", "*");
                player.sendMessage(ChatUtils.formatHeader("Your Streaks"));
                // Today as an epoch day in the server's default time zone, so it can be compared
                // with the entry's lastDay; for example, 1970-01-02 is day 1.
                long today = LocalDate.now(ZoneId.systemDefault()).toEpochDay();
                for (StreakManager.StreakEntry s : list) {
                    String name = plugin.getPlayerUtils().formatPlayerName(s.getFriendUUID());
                    // Falls back to "Unknown" when no name can be formatted from the friend's
                    // UUID.
                    if (name == null) name = "Unknown";

                    boolean pending;
                    String stateText;
                    // A non-empty senderToday means one side has already sent today. If that side
                    // is the caller, the streak waits on the friend; otherwise the caller owes a
                    // reply and the line is marked pending.
                    if (s.getSenderToday() != null && !s.getSenderToday().isEmpty()) {
                        // The stored sender must be a UUID string, because UUID.fromString throws
                        // IllegalArgumentException on anything else.
                        UUID senderUUID = UUID.fromString(s.getSenderToday());
                        if (senderUUID.equals(player.getUniqueId())) {
                            pending = false;
                            stateText = ColorScheme.secondary(" waiting on them");
                        } else {
                            pending = true;
                            stateText = ColorScheme.error(" needs reply");
                        }
                    } else if (s.getLastDay() == today) {
                        pending = false;
                        stateText = ColorScheme.success(" \u2713 locked in");
                    } else {
                        pending = false;
                        stateText = "";
                    }

                    // For example, icon "*", count 5 and longest 9 produce "* 5 with Name (best
                    // 9)" followed by the state text.
                    String base = net.md_5.bungee.api.ChatColor.GOLD + icon + " " + s.getCount()
                        + ColorScheme.secondary(" with ") + net.md_5.bungee.api.ChatColor.AQUA + name
                        + ColorScheme.secondary(" (best " + s.getLongest() + ")") + stateText;
                    if (pending) {
                        // Pending lines are built as a TextComponent so the clickable send button
                        // can be appended after the text.
                        TextComponent line = new TextComponent(base + " ");
                        line.addExtra(ChatUtils.createStreakSendButton(name, icon));
                        player.spigot().sendMessage(line);
                    } else {
                        player.sendMessage(base);
                    }
                }
            })
        );
    }

    private void sendStreakTo(Player player, String targetName) {
        // An online player is matched by exact name; any other name goes through the asynchronous
        // UUID lookup below.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            doSend(player, target.getUniqueId(), target.getName());
            return;
        }
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(uuid -> {
            if (uuid == null) {
                plugin.getScheduler().entity(player, () -> player.sendMessage(
                    plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName)));
                return;
            }
            doSend(player, uuid, targetName);
        });
    }

    private void doSend(Player player, UUID targetUUID, String targetName) {
        // Self-sends are rejected before the manager is called; for an offline name, the UUID from
        // the lookup is compared.
        if (player.getUniqueId().equals(targetUUID)) {
            player.sendMessage(ColorScheme.error("You can't send a streak to yourself."));
            return;
        }
        // Success sends nothing from here. Only the four failure flags are reported, checked in
        // this order so the first one set decides the message.
        plugin.getStreakManager().sendStreak(player, targetUUID, targetName).thenAccept(result ->
            plugin.getScheduler().entity(player, () -> {
                if (result.isDisabled()) {
                    player.sendMessage(ColorScheme.error("Streaks are disabled."));
                } else if (result.isNotFriends()) {
                    player.sendMessage(ColorScheme.error("You can only send streaks to friends."));
                } else if (result.isAlreadySent()) {
                    player.sendMessage(ColorScheme.error("You already sent a streak today. Waiting for them to send back."));
                } else if (result.isNeedsTargetOnline()) {
                    player.sendMessage(ColorScheme.error(targetName + " must be online."));
                }
            })
        ).exceptionally(ex -> {
            // This is attached to the future returned by thenAccept, so it runs if sendStreak or
            // the scheduling callback fails. Returning null ends the chain.
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            return null;
        });
    }

}

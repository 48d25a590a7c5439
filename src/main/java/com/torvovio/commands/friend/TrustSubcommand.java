/*
 * Handles the trust part of the friend command, which either lists every configured trust tier or
 * shows the points and tier a player shares with one named friend. A friend's name is resolved
 * from online players first and otherwise through an asynchronous UUID lookup. A friendship check
 * comes next, and the points query runs only after that check passes. Each step runs only if the
 * one before it succeeds, and every reply built inside an asynchronous callback is sent through
 * the scheduler's entity task for the viewing player.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.TrustTier;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;

import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TrustSubcommand {
    private final FriendsPlugin plugin;

    public TrustSubcommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * args[0] is the subcommand word itself, so the tier keyword or target name is read from
     * args[1]; every path returns true, and a disabled trust manager stops the command before any
     * argument is read.
     */
    public boolean handle(Player player, String[] args) {
        if (!plugin.getTrustManager().isEnabled()) {
            player.sendMessage(ColorScheme.error("Trust levels are disabled."));
            return true;
        }
        if (args.length < 2) {
            sendHelp(player);
            return true;
        }
        String sub = args[1].toLowerCase();
        // The words "tiers" and "list" are matched case-insensitively before any lookup, so a
        // player with either name cannot be looked up here; any other word is treated as a player
        // name.
        if (sub.equals("tiers") || sub.equals("list")) {
            sendTiers(player);
            return true;
        }
        // The name is passed with its original case, not the lowercased copy used for the keyword
        // check.
        showTrustWith(player, args[1]);
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatUtils.formatHeader("Friend Trust"));
        player.sendMessage(ColorScheme.primary("/friend trust <player>") + ColorScheme.secondary(" view trust level"));
        player.sendMessage(ColorScheme.primary("/friend trust tiers") + ColorScheme.secondary(" view all tiers and perks"));
    }

    private void sendTiers(Player player) {
        player.sendMessage(ChatUtils.formatHeader("Trust Tiers"));
        for (TrustTier t : plugin.getTrustManager().getTiers()) {
            // A tier with no perks shows "none" rather than an empty list.
            String perks = t.getPerks().isEmpty()
                    ? "none"
                    : String.join(", ", t.getPerks());
            // The tier's colour code is placed before its display name and then translated, and
            // its minimum is shown as a threshold, e.g. a minimum of 50 prints "(50+ pts)".
            player.sendMessage(
                    ColorScheme.translateColor(t.getColor() + t.getDisplay())
                            + ColorScheme.secondary(" (" + t.getMin() + "+ pts) ")
                            + ColorScheme.secondary("perks: " + perks));
        }
    }

    private void showTrustWith(Player player, String targetName) {
        // An online match skips the asynchronous lookup and shows the player's own spelling of the
        // name instead of the typed one.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            display(player, online.getUniqueId(), online.getName());
            return;
        }
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(uuid -> {
            // A null UUID means the name could not be resolved, and the configured not-found
            // message gets the typed name in its {player} slot.
            if (uuid == null) {
                plugin.getScheduler().entity(player,
                        () -> player.sendMessage(plugin.getConfigManager()
                                .getMessage("messages.general.player-not-found")
                                .replace("{player}", targetName)));
                return;
            }
            // For offline targets the typed name, as entered, is used in every later message.
            display(player, uuid, targetName);
        });
    }

    private void display(Player player, UUID targetUUID, String targetName) {
        // Points are only fetched once friendship is confirmed, so a non-friend never learns a
        // trust score.
        plugin.getFriendManager().areFriends(player.getUniqueId(), targetUUID).thenAccept(areFriends -> {
            if (!areFriends) {
                plugin.getScheduler().entity(player,
                        () -> player.sendMessage(ColorScheme.error("You are not friends with " + targetName)));
                return;
            }
            plugin.getTrustManager().getPoints(player.getUniqueId(), targetUUID).thenAccept(points -> {
                plugin.getScheduler().entity(player, () -> {
                    TrustTier tier = plugin.getTrustManager().getTierForPoints(points);
                    TrustTier next = plugin.getTrustManager().getNextTier(points);
                    // A null tier is shown as "None" instead of a coloured tier name.
                    String tierLabel = tier != null
                            ? ColorScheme.translateColor(tier.getColor() + tier.getDisplay())
                            : ColorScheme.secondary("None");

                    player.sendMessage(ChatUtils.formatHeader("Trust with " + targetName));
                    player.sendMessage(ColorScheme.secondary("Tier: ") + tierLabel);
                    player.sendMessage(ColorScheme.secondary("Points: ")
                            + ColorScheme.highlight(String.valueOf(points)));

                    // A null next tier means there is nothing higher to reach.
                    if (next != null) {
                        // The gap is the next tier's minimum minus current points, e.g. 30 points
                        // with a next minimum of 50 gives "20 pts away".
                        int need = next.getMin() - points;
                        player.sendMessage(ColorScheme.secondary("Next: ")
                                + ColorScheme.translateColor(next.getColor() + next.getDisplay())
                                + ColorScheme.secondary(" (" + need + " pts away)"));
                    } else {
                        player.sendMessage(ColorScheme.success("Max tier reached"));
                    }

                    // Perks come from the current tier only, and the line is omitted when there is
                    // no tier or it has no perks.
                    if (tier != null && !tier.getPerks().isEmpty()) {
                        player.sendMessage(ColorScheme.secondary("Perks: ")
                                + ColorScheme.highlight(String.join(", ", tier.getPerks())));
                    }

                    // The footer's clickable part runs "/friend trust tiers", which reaches
                    // sendTiers through handle.
                    TextComponent footer = new TextComponent(ColorScheme.secondary("View all tiers: "));
                    footer.addExtra(ChatUtils.createClickableList(
                            "§3/friend trust tiers",
                            "/friend trust tiers",
                            "§3Show every tier and its perks"));
                    player.spigot().sendMessage(footer);
                });
            });
        });
    }
}

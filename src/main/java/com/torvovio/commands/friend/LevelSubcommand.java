/*
 * Shows the friendship level between the caller and one named player. The name becomes a UUID
 * directly when that player is online, or through an asynchronous lookup otherwise. Friendship is
 * then confirmed and the level fetched, with each step running in the previous future's callback.
 * Every message sent after an asynchronous step goes through the plugin scheduler's entity task
 * for the calling player.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /friend level &lt;player&gt;: shows the friendship level with a friend.
 */
public class LevelSubcommand {
    private final FriendsPlugin plugin;

    public LevelSubcommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean handle(Player player, String[] args) {
        // The feature switch is checked before the arguments, so with levels off even the usage
        // hint is not shown.
        if (!plugin.getLevelManager().isEnabled()) {
            player.sendMessage(ColorScheme.error("Friendship levels are disabled."));
            return true;
        }
        // args[0] is the subcommand word itself, so the target name is in args[1].
        if (args.length < 2) {
            player.sendMessage(ChatUtils.formatHeader("Friendship Level"));
            player.sendMessage(ColorScheme.primary("/friend level <player>") + ColorScheme.secondary(" view your friendship level with a friend"));
            return true;
        }
        showWith(player, args[1]);
        return true;
    }

    private void showWith(Player player, String targetName) {
        // An exact match avoids resolving a partial name to some other online player.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            // For an online target, the name comes from the Player object, so its real casing is
            // shown rather than what was typed.
            display(player, target.getUniqueId(), target.getName());
            return;
        }
        // An unknown name completes with null and gets the not-found message, with {player}
        // replaced by the name as typed.
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(uuid -> {
            if (uuid == null) {
                plugin.getScheduler().entity(player, () -> player.sendMessage(
                    plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName)));
                return;
            }
            display(player, uuid, targetName);
        });
    }

    private void display(Player player, UUID targetUUID, String targetName) {
        // The level is requested only after areFriends comes back true; otherwise the chain stops
        // with an error message.
        plugin.getFriendManager().areFriends(player.getUniqueId(), targetUUID).thenAccept(areFriends -> {
            if (!areFriends) {
                plugin.getScheduler().entity(player, () -> player.sendMessage(ColorScheme.error("You are not friends with " + targetName)));
                return;
            }
            plugin.getLevelManager().getLevel(player.getUniqueId(), targetUUID).thenAccept(level ->
                plugin.getScheduler().entity(player, () -> {
                    player.sendMessage(ChatUtils.formatHeader(plugin.getLevelManager().name() + " with " + targetName));
                    player.sendMessage(ColorScheme.secondary("Level: ") + ColorScheme.highlight(String.valueOf(level.getLevel()))
                        + (level.isMaxed() ? ColorScheme.success(" (max)") : ""));
                    player.sendMessage(plugin.getLevelManager().progressBar(level));

                    if (level.isMaxed()) {
                        // At max level, total points are shown in place of progress toward a next
                        // level.
                        player.sendMessage(ColorScheme.success("Max level reached - " + level.getPoints() + " points"));
                    } else {
                        // Points still needed within the current level. For example, getInto 30
                        // and getNeeded 100 give "30/100 (70 to level N+1)".
                        int remaining = level.getNeeded() - level.getInto();
                        player.sendMessage(ColorScheme.secondary("Progress: ") + ColorScheme.highlight(level.getInto() + "/" + level.getNeeded())
                            + ColorScheme.secondary(" (" + remaining + " to level " + (level.getLevel() + 1) + ")"));
                    }
                })
            );
        });
    }
}

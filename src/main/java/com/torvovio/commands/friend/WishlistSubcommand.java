/*
 * Routes the wishlist part of the friend command: players add materials by name or from their main
 * hand, remove or clear entries, and view their own or another player's list. args[1] selects the
 * action, and any word that is not a known action is treated as a player name to view. Every add,
 * remove, clear and view goes through an asynchronous wishlist manager call, and each reply built
 * from its result is sent inside the scheduler's entity task for the acting player. The player's
 * own list gets a clickable remove button on each entry, while another player's list is plain
 * text.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.WishlistEntry;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;

import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WishlistSubcommand {
    private final FriendsPlugin plugin;

    public WishlistSubcommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With nothing after the subcommand word, the player sees their own list.
     */
    public boolean handle(Player player, String[] args) {
        if (args.length < 2) {
            view(player, player.getUniqueId(), player.getName(), true);
            return true;
        }
        String sub = args[1].toLowerCase();
        // The action words are matched in lower case, so a player literally named "add", "clear"
        // or "help" can only be viewed through "view <name>".
        switch (sub) {
            case "add":
                return handleAdd(player, args);
            case "remove":
            case "rm":
                return handleRemove(player, args);
            case "clear":
                return handleClear(player);
            case "view":
            case "show":
                // "view" or "show" without a name falls back to the player's own list.
                if (args.length < 3) {
                    view(player, player.getUniqueId(), player.getName(), true);
                } else {
                    viewByName(player, args[2]);
                }
                return true;
            case "addhand":
                return handleAddHand(player, args);
            case "help":
                sendHelp(player);
                return true;
            default:
                // Any unrecognised word is taken as a player name, e.g. "/friend wishlist Steve"
                // shows Steve's list.
                viewByName(player, args[1]);
                return true;
        }
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatUtils.formatHeader("Wishlist"));
        player.sendMessage(ColorScheme.primary("/friend wishlist") + ColorScheme.secondary(" view your wishlist"));
        player.sendMessage(ColorScheme.primary("/friend wishlist <player>") + ColorScheme.secondary(" view a friend's wishlist"));
        player.sendMessage(ColorScheme.primary("/friend wishlist add <material> [amount] [note]"));
        player.sendMessage(ColorScheme.primary("/friend wishlist addhand [amount] [note]") + ColorScheme.secondary(" add held item"));
        player.sendMessage(ColorScheme.primary("/friend wishlist remove <material>"));
        player.sendMessage(ColorScheme.primary("/friend wishlist clear"));
    }

    private boolean handleAdd(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: /friend wishlist add <material> [amount] [note]"));
            return true;
        }
        // An unresolvable material name stops here with an error before anything is sent to the
        // manager.
        Material mat = Material.matchMaterial(args[2]);
        if (mat == null) {
            player.sendMessage(ColorScheme.error("Unknown material: " + args[2]));
            return true;
        }
        int amount = 1;
        if (args.length >= 4) {
            try {
                // Amounts below 1 are raised to 1, e.g. "0" or "-5" become 1; a non-numeric amount
                // is silently ignored, keeps the default of 1, and is not folded into the note.
                amount = Math.max(1, Integer.parseInt(args[3]));
            } catch (NumberFormatException ignored) {
            }
        }
        String note = null;
        // Every word from args[4] on forms the note, joined by single spaces, e.g. "add diamond 3
        // for my beacon" gives the note "for my beacon".
        if (args.length >= 5) {
            StringBuilder sb = new StringBuilder();
            for (int i = 4; i < args.length; i++) {
                sb.append(args[i]).append(' ');
            }
            note = sb.toString().trim();
        }
        finalizeAdd(player, mat, amount, note);
        return true;
    }

    private boolean handleAddHand(Player player, String[] args) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty main hand is rejected whether it is reported as null or as AIR.
        if (hand == null || hand.getType() == Material.AIR) {
            player.sendMessage(ColorScheme.error("You aren't holding anything."));
            return true;
        }
        // The default amount is the held stack size, e.g. holding 16 torches adds 16 unless an
        // amount argument overrides it.
        int amount = hand.getAmount();
        if (args.length >= 3) {
            try {
                amount = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException ignored) {
            }
        }
        String note = null;
        // Here the amount sits in args[2], so the note starts one index earlier than in handleAdd.
        if (args.length >= 4) {
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                sb.append(args[i]).append(' ');
            }
            note = sb.toString().trim();
        }
        finalizeAdd(player, hand.getType(), amount, note);
        return true;
    }

    /**
     * The caller's material and amount are reused in the success message, not values read back
     * from the stored entry.
     */
    private void finalizeAdd(Player player, Material mat, int amount, String note) {
        plugin.getWishlistManager().addItem(player.getUniqueId(), mat, amount, note)
                .thenAccept(result -> plugin.getScheduler().entity(player, () -> {
                    switch (result) {
                        case OK:
                            // The material's enum name is lowercased for display, e.g.
                            // DIAMOND_SWORD shows as "diamond_sword".
                            player.sendMessage(ColorScheme.success("Added " + amount + "x "
                                    + mat.name().toLowerCase() + " to your wishlist."));
                            break;
                        case FULL:
                            player.sendMessage(ColorScheme.error("Your wishlist is full. Remove items first."));
                            break;
                        case INVALID_MATERIAL:
                            player.sendMessage(ColorScheme.error("Invalid material."));
                            break;
                        case ERROR:
                            player.sendMessage(ColorScheme.error("Could not save wishlist."));
                            break;
                    }
                }));
    }

    private boolean handleRemove(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: /friend wishlist remove <material>"));
            return true;
        }
        Material mat = Material.matchMaterial(args[2]);
        if (mat == null) {
            player.sendMessage(ColorScheme.error("Unknown material: " + args[2]));
            return true;
        }
        plugin.getWishlistManager().removeItem(player.getUniqueId(), mat)
                .thenAccept(ok -> plugin.getScheduler().entity(player, () -> {
                    // A false result is reported as the material not being on the list.
                    if (ok) {
                        player.sendMessage(ColorScheme.success("Removed from wishlist."));
                    } else {
                        player.sendMessage(ColorScheme.error("That item is not on your wishlist."));
                    }
                }));
        return true;
    }

    private boolean handleClear(Player player) {
        // The count passed to the callback is shown as the number of items cleared.
        plugin.getWishlistManager().clear(player.getUniqueId()).thenAccept(n -> plugin.getScheduler().entity(player,
                () -> player.sendMessage(ColorScheme.success("Wishlist cleared (" + n + " items)."))));
        return true;
    }

    private void viewByName(Player player, String targetName) {
        // An online match uses the player's own name spelling; otherwise the typed name is
        // resolved asynchronously and kept for display.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            view(player, online.getUniqueId(), online.getName(), false);
            return;
        }
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(uuid -> {
            if (uuid == null) {
                plugin.getScheduler().entity(player,
                        () -> player.sendMessage(plugin.getConfigManager()
                                .getMessage("messages.general.player-not-found")
                                .replace("{player}", targetName)));
                return;
            }
            view(player, uuid, targetName, false);
        });
    }

    /**
     * self switches the wording between "Your" and the target's name and decides whether remove
     * buttons are added.
     */
    private void view(Player viewer, UUID targetUUID, String targetName, boolean self) {
        plugin.getWishlistManager().getWishlist(targetUUID).thenAccept(list -> plugin.getScheduler().entity(viewer, () -> {
            if (list.isEmpty()) {
                viewer.sendMessage(ColorScheme.secondary(self ? "Your wishlist is empty."
                        : targetName + " has no wishlist items."));
                // Only the player's own empty list gets the hint on how to add items.
                if (self) {
                    viewer.sendMessage(ColorScheme.secondary("Add items with ")
                            + ColorScheme.primary("/friend wishlist add <material>"));
                }
                return;
            }
            viewer.sendMessage(ChatUtils.formatHeader(self ? "Your Wishlist" : targetName + "'s Wishlist"));
            for (WishlistEntry e : list) {
                String line = ColorScheme.highlight(e.getAmount() + "x ")
                        + ColorScheme.primary(e.getMaterial().name().toLowerCase());
                // Notes that are null or empty add nothing to the line.
                if (e.getNote() != null && !e.getNote().isEmpty()) {
                    line += ColorScheme.secondary(" - " + e.getNote());
                }
                if (self) {
                    // The trailing space separates the entry text from the remove button appended
                    // after it.
                    TextComponent comp = new TextComponent(line + " ");
                    // The button is built from the material's enum name, not the lowercased
                    // display form.
                    comp.addExtra(ChatUtils.createWishlistRemoveButton(e.getMaterial().name()));
                    viewer.spigot().sendMessage(comp);
                } else {
                    viewer.sendMessage(line);
                }
            }
        }));
    }
}

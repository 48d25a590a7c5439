/*
 * Handles the player /gift command: no arguments opens the gifts menu, known words list, claim or
 * decline pending gifts, and any other first argument is taken as the name of a recipient for the
 * item in the main hand. Each handler runs its quick checks at once and then hands storage work to
 * the gift and friend managers, whose futures complete later. Every reply or inventory change made
 * after such a future is posted back through the plugin scheduler's entity task for the player.
 * Sending removes the held item before the async friend check and gives it back through returnItem
 * on each failure path.
 */
package com.torvovio.commands.menu;

import com.torvovio.gui.menus.GiftsGUI;
import com.torvovio.models.Gift;
import com.torvovio.utils.ColorScheme;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GiftCommand implements CommandExecutor {

    /**
     * Shared plugin instance through which the config, GUI, gift and friend managers and the
     * scheduler are reached.
     */
    private final com.torvovio.FriendsPlugin plugin;

    public GiftCommand(com.torvovio.FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }
        // The friends.use permission gates every subcommand, including help and the menu.
        if (!player.hasPermission("friends.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // A missing gifts.enabled key counts as true, so gifts stay on unless the config sets
        // false.
        if (!plugin.getConfigManager().getConfig().getBoolean("gifts.enabled", true)) {
            player.sendMessage(ColorScheme.error("Gifts are disabled."));
            return true;
        }

        if (args.length == 0) {
            plugin.getGUIManager().openGUI(player, new GiftsGUI(plugin));
            return true;
        }

        // Matching is case-insensitive, so "LIST" and "list" both list gifts; a player whose name
        // equals one of these words is routed to that subcommand instead of receiving a gift.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "pending", "list" -> { return handlePending(player); }
            case "accept", "claim" -> { return handleAccept(player, args); }
            case "deny", "decline" -> { return handleDeny(player, args); }
            case "help" -> { sendHelp(player); return true; }
            default -> { return handleSend(player, args); }
        }
    }

    /**
     * Always returns true, even when the send later fails, because results are reported as
     * messages once the async work completes.
     */
    private boolean handleSend(Player player, String[] args) {
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(ColorScheme.error("Player is not online: ") + ColorScheme.primary(targetName));
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("You cannot gift yourself."));
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (!plugin.getGiftManager().isItemAllowed(held)) {
            player.sendMessage(ColorScheme.error("That item cannot be gifted."));
            return true;
        }

        // When sending is refused, a positive cooldown is reported first; a remaining time of zero
        // is taken to mean the daily limit is the cause.
        if (!plugin.getGiftManager().canSendGift(player)) {
            int remaining = plugin.getGiftManager().getCooldownRemaining(player.getUniqueId());
            if (remaining > 0) {
                player.sendMessage(ColorScheme.error("Please wait " + remaining + "s before sending another gift."));
            } else {
                player.sendMessage(ColorScheme.error("Daily gift limit reached."));
            }
            return true;
        }

        // The clone is taken before the hand is cleared, so the queued gift and any returned item
        // do not share the stack held in the slot.
        ItemStack toSend = held.clone();
        // Handoff: remove from hand immediately, restore on any failure below.
        player.getInventory().setItemInMainHand(null);
        // The send is recorded before the friendship check and is not reverted in the failure
        // branches below, so a refused or failed send still counts toward cooldown and limit.
        plugin.getGiftManager().markGiftSent(player.getUniqueId());

        // From here on the work runs when the friend lookup completes, so each touch of the player
        // or inventory goes through scheduler.entity.
        plugin.getFriendManager().areFriends(player.getUniqueId(), target.getUniqueId())
                .thenAccept(areFriends -> {
                    if (!areFriends) {
                        plugin.getScheduler().entity(player, () -> {
                            returnItem(player, toSend);
                            player.sendMessage(ColorScheme.error("You can only send gifts to friends."));
                        });
                        return;
                    }
                    // This nested future has its own exceptionally handler, so the outer one below
                    // only sees failures of the friend lookup or exceptions thrown inside this
                    // lambda.
                    plugin.getGiftManager().sendGift(player.getUniqueId(), target.getUniqueId(), toSend, "")
                            .thenAccept(success -> plugin.getScheduler().entity(player, () -> {
                                if (success) {
                                    player.sendMessage(ColorScheme.success("Gift sent to ") + ColorScheme.highlight(target.getName()));
                                    // The recipient may have logged off since the command ran; the
                                    // gift is still stored and only the notice is skipped.
                                    if (target.isOnline()) {
                                        target.sendMessage(ColorScheme.highlight(player.getName())
                                                + ColorScheme.success(" sent you a gift! Use ")
                                                + ColorScheme.highlight("/gift pending") + ColorScheme.success(" to view."));
                                    }
                                } else {
                                    returnItem(player, toSend);
                                    player.sendMessage(ColorScheme.error("Failed to send gift."));
                                }
                            }))
                            .exceptionally(ex -> {
                                // Any exception from storing the gift returns the item and shows
                                // the same message as a false result.
                                plugin.getScheduler().entity(player, () -> {
                                    returnItem(player, toSend);
                                    player.sendMessage(ColorScheme.error("Failed to send gift."));
                                });
                                return null;
                            });
                })
                .exceptionally(ex -> {
                    // A failed friend lookup also returns the item, since it was already taken
                    // from the hand.
                    plugin.getScheduler().entity(player, () -> {
                        returnItem(player, toSend);
                        player.sendMessage(ColorScheme.error("Failed to send gift."));
                    });
                    return null;
                });
        return true;
    }

    /** Restores a gifted item to the player's inventory, dropping it if full. */
    private void returnItem(Player player, ItemStack item) {
        // firstEmpty returns -1 only when no slot is empty, and the item is then dropped at the
        // player's location instead of added.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        } else {
            player.getInventory().addItem(item);
        }
    }

    private boolean handlePending(Player player) {
        // The command returns immediately; the list is sent once the pending gifts have loaded.
        plugin.getGiftManager().getPendingGifts(player.getUniqueId()).thenAccept(gifts ->
                plugin.getScheduler().entity(player, () -> {
                    if (gifts.isEmpty()) {
                        player.sendMessage(ColorScheme.secondary("You have no pending gifts."));
                        return;
                    }
                    player.sendMessage(ColorScheme.highlight("-- Pending Gifts --"));
                    for (Gift gift : gifts) {
                        // getName can be null for a UUID the server has never seen, which is shown
                        // as "Unknown".
                        String senderName = Bukkit.getOfflinePlayer(gift.getSenderUUID()).getName();
                        if (senderName == null) senderName = "Unknown";
                        player.sendMessage(ColorScheme.secondary("#" + gift.getId() + " from ")
                                + ColorScheme.highlight(senderName));
                    }
                    player.sendMessage(ColorScheme.secondary("Use ")
                            + ColorScheme.highlight("/gift accept <id>") + ColorScheme.secondary(" or ")
                            + ColorScheme.highlight("/gift deny <id>"));
                }));
        return true;
    }

    private boolean handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/gift accept <id>"));
            return true;
        }
        int id;
        try {
            // For example "/gift accept 12" yields id 12, while "/gift accept abc" gets the
            // invalid id message.
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(ColorScheme.error("Invalid gift id."));
            return true;
        }

        UUID receiver = player.getUniqueId();
        plugin.getGiftManager().getGiftById(id).thenAccept(gift -> {
            // The gift must exist, belong to this player, and be neither claimed nor expired; all
            // four failures share one message.
            if (gift == null || !gift.getReceiverUUID().equals(receiver)
                    || gift.isClaimed() || gift.isExpired()) {
                plugin.getScheduler().entity(player, () ->
                        player.sendMessage(ColorScheme.error("Gift not found or already handled.")));
                return;
            }
            // The item is read before claiming, so a gift whose item cannot be restored stays
            // unclaimed.
            ItemStack item = gift.getItem();
            if (item == null) {
                plugin.getScheduler().entity(player, () ->
                        player.sendMessage(ColorScheme.error("Gift item could not be restored.")));
                return;
            }
            // The item is handed over only after claimGift reports success, and the receiver is
            // passed again so the manager can check ownership itself.
            plugin.getGiftManager().claimGift(id, receiver).thenAccept(success ->
                    plugin.getScheduler().entity(player, () -> {
                        if (!success) {
                            player.sendMessage(ColorScheme.error("Failed to claim gift."));
                            return;
                        }
                        // With no empty slot the claimed item is dropped and the player is warned
                        // instead of being told it was added.
                        if (player.getInventory().firstEmpty() == -1) {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                            player.sendMessage(ColorScheme.warning("Inventory full — gift dropped at your feet."));
                        } else {
                            player.getInventory().addItem(item);
                            player.sendMessage(ColorScheme.success("Claimed gift #" + id));
                        }
                    }));
        });
        return true;
    }

    private boolean handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/gift deny <id>"));
            return true;
        }
        int id;
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(ColorScheme.error("Invalid gift id."));
            return true;
        }

        UUID receiver = player.getUniqueId();
        // Declining goes through expireGift with the receiver; nothing in this method gives the
        // item back to the sender.
        plugin.getGiftManager().expireGift(id, receiver).thenAccept(success ->
                plugin.getScheduler().entity(player, () -> {
                    if (success) {
                        player.sendMessage(ColorScheme.secondary("Denied gift #" + id));
                    } else {
                        player.sendMessage(ColorScheme.error("Gift not found or already handled."));
                    }
                }));
        return true;
    }

    private void sendHelp(Player player) {
        // Fixed help text listing the send form and the three subcommands.
        player.sendMessage(ColorScheme.highlight("-- Gift Commands --"));
        player.sendMessage(ColorScheme.warning("/gift ") + ColorScheme.secondary("- Open the gifts menu"));
        player.sendMessage(ColorScheme.warning("/gift <player> ") + ColorScheme.secondary("- Send the item in your main hand"));
        player.sendMessage(ColorScheme.warning("/gift pending ") + ColorScheme.secondary("- List pending gifts"));
        player.sendMessage(ColorScheme.warning("/gift accept <id> ") + ColorScheme.secondary("- Accept a gift"));
        player.sendMessage(ColorScheme.warning("/gift deny <id> ") + ColorScheme.secondary("- Decline a gift"));
    }
}

/*
 * Builds a menu describing one friend and turns clicks on it into friend actions. buildGUI sizes
 * and titles the inventory from config, places the friend's head with status, date and nickname
 * lore, then calls buildActionButtons and buildLevelBadge. The level badge shows a placeholder
 * first and is filled in when an asynchronous lookup completes. handleClick looks up each button's
 * slot with the same config keys and defaults used while building, so a slot moved in config still
 * matches its action. Both paths read the shared Friend object, which the favorite toggle updates
 * in place before refresh rebuilds the menu from it.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.managers.ChatInputManager;
import com.torvovio.models.Friend;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.InputValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI showing detailed profile of a friend with action buttons.
 * Shows friendship level badge, status, server, and available actions.
 */
public class FriendProfileGUI extends BaseGUI {

    /**
     * Friend whose data drives the head lore, the button states and the click targets; the
     * favorite branch of handleClick writes its new flag back here.
     */
    private final Friend friend;
    /**
     * Menu to go back to on Back; it may be null, and then handleClick opens a new main menu
     * instead.
     */
    private final FriendsListGUI parentGUI;

    public FriendProfileGUI(FriendsPlugin plugin, Friend friend, FriendsListGUI parentGUI) {
        super(plugin);
        this.friend = friend;
        this.parentGUI = parentGUI;
    }

    @Override
    public void buildGUI(Player player) {
        String displayName = friend.getDisplayName();
        // Only the {player} placeholder is replaced, with the display name; any other text in the
        // configured title stays as written.
        String title = txt("friend-profile.title", "&d&l{player}'s Profile")
            .replace("{player}", displayName);
        // Defaults to 54 slots (six rows of nine), which the default button slots up to 49 depend
        // on.
        int size = invConfig().getInt("friend-profile.size", 54);
        this.inventory = createInventory(title, size);

        // The border is drawn first, so later setItem calls replace border panes wherever a
        // configured slot overlaps the border.
        fillBorder(mat("friend-profile.border", Material.PURPLE_STAINED_GLASS_PANE));

        // Main profile head at top center (slot 13)
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        // getItemMeta may return null; the head is then placed at slot 13 with no custom name or
        // lore.
        if (skullMeta != null) {
            setHeadOwner(skullMeta, friend.getUUID());

            String status = friend.isOnline() ? "&a● ONLINE" : "&c● OFFLINE";

            skullMeta.setDisplayName(colorText("&d&l" + displayName));

            List<String> lore = new ArrayList<>();
            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            lore.add("&7Status: " + status);
            String statusMsg = friend.getStatusMessage();
            if (statusMsg != null && !statusMsg.isEmpty()) {
                // A custom status message gets a second "Status" line, skipped when it is null or
                // empty.
                lore.add("&7Status: &f\"" + statusMsg + "\"");
            }
            // The server line appears only when the server is known and the friend is online.
            if (friend.getServer() != null && friend.isOnline()) {
                lore.add("&7Server: &b" + friend.getServer());
            }
            // Formats the stored friendship time in epoch milliseconds as abbreviated month,
            // two-digit day and four-digit year, using the JVM default locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            String friendDate = dateFormat.format(new Date(friend.getFriendSince()));
            lore.add("&7Friends since: &e" + friendDate);

            // Integer division truncates to whole days: 172,800,000 ms elapsed / 86,400,000 ms per
            // day = 2, and 1.9 days shows as 1.
            long daysSince = (System.currentTimeMillis() - friend.getFriendSince()) / (1000L * 60 * 60 * 24);
            lore.add("&7Days as friends: &e" + daysSince);

            // The real-name line is added only when a nickname is set, so the underlying account
            // name stays visible next to the nickname.
            boolean hasNickname = friend.getNickname() != null && !friend.getNickname().isEmpty();
            if (hasNickname) {
                lore.add(" ");
                lore.add("&7Real name: &f" + friend.getName());
            }
            if (friend.isFavorite()) {
                lore.add(" ");
                lore.add("&6★★★ &eFavorite Friend &6★★★");
            }
            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");

            // Color codes are converted for every lore line at once, just before the meta is
            // written back to the item.
            skullMeta.setLore(lore.stream().map(this::colorText).collect(Collectors.toList()));
            skull.setItemMeta(skullMeta);
        }
        inventory.setItem(13, skull);

        buildActionButtons(player);
        buildLevelBadge(player);

        // Back button at bottom center (slot 49)
        int backSlot = slot("friend-profile.items.back.slot", 49);
        inventory.setItem(backSlot, createItem(
            mat("friend-profile.items.back.material", Material.DARK_OAK_DOOR),
            txt("friend-profile.items.back.name", "&c&lBack"),
            "&7Return to friends list"
        ));
    }

    /**
     * Returns early when the level manager is absent or disabled, which leaves the badge slot
     * empty.
     */
    private void buildLevelBadge(Player player) {
        if (plugin.getLevelManager() == null || !plugin.getLevelManager().isEnabled()) return;

        int levelSlot = slot("friend-profile.items.level.slot", 11);
        inventory.setItem(levelSlot, createItem(Material.EXPERIENCE_BOTTLE,
            "&d&lFriendship Level", "&7Loading..."));

        // The callback runs on whatever thread completes the future, so the inventory change is
        // passed to the player's scheduler.
        plugin.getLevelManager().getLevel(player.getUniqueId(), friend.getUUID()).thenAccept(level -> {
            plugin.getScheduler().entity(player, () -> {
                // If the player has closed this menu or opened another, the top inventory's holder
                // no longer matches this.holder and the result is dropped, so a late level never
                // lands in a different menu.
                if (player.getOpenInventory().getTopInventory().getHolder() != this.holder) return;

                List<String> lore = new ArrayList<>();
                lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
                lore.add("&7Level: &d" + level.getLevel() + (level.isMaxed() ? " &7(max)" : ""));
                // Progress into the level is shown only below max; a maxed level shows just the
                // "(max)" tag and the bar.
                if (!level.isMaxed()) {
                    lore.add("&7Progress: &d" + level.getInto() + "&7/&d" + level.getNeeded());
                }
                lore.add(plugin.getLevelManager().progressBar(level));
                lore.add("&7━━━━━━━━━━━━━━━━━━━━━");

                inventory.setItem(levelSlot, createItem(Material.EXPERIENCE_BOTTLE,
                    "&d&lFriendship Level " + level.getLevel(), lore));
                // Sends the changed slot to the client, since the item changed after the menu was
                // already open.
                player.updateInventory();
            });
        });
    }

    private void buildActionButtons(Player player) {
        String displayName = friend.getDisplayName();

        // Send Message (slot 29)
        int msgSlot = slot("friend-profile.items.message.slot", 29);
        List<String> messageLore = new ArrayList<>();
        messageLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        messageLore.add("&7Send a private message");
        messageLore.add("&7to &d" + displayName);
        messageLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        messageLore.add(" ");
        messageLore.add("&e▶ &7Click to message!");

        inventory.setItem(msgSlot, createItem(
            mat("friend-profile.items.message.material", Material.PAPER),
            txt("friend-profile.items.message.name", "&b&lSend Message"),
            messageLore
        ));

        // Invite to Party (slot 31)
        int partySlot = slot("friend-profile.items.party-invite.slot", 31);
        // The invite button is placed only when the player has a party and leads it; otherwise the
        // slot keeps what was there, but handleClick still maps a click on that slot to the invite
        // command.
        Optional<Party> playerParty = plugin.getPartyManager().getParty(player.getUniqueId());

        if (playerParty.isPresent() && playerParty.get().getLeader().equals(player.getUniqueId())) {
            List<String> inviteLore = new ArrayList<>();
            inviteLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            inviteLore.add("&7Invite &d" + displayName);
            inviteLore.add("&7to your party");
            inviteLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            inviteLore.add(" ");
            inviteLore.add("&e▶ &7Click to invite!");

            inventory.setItem(partySlot, createItem(
                mat("friend-profile.items.party-invite.material", Material.NETHER_STAR),
                txt("friend-profile.items.party-invite.name", "&d&lInvite to Party"),
                inviteLore
            ));
        }

        // Teleport Request (slot 33)
        int tpSlot = slot("friend-profile.items.teleport.slot", 33);
        List<String> teleportLore = new ArrayList<>();
        teleportLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        // The online state decides both the lore text and whether the click prompt is added below
        // the divider.
        if (friend.isOnline()) {
            teleportLore.add("&7Request teleport to &d" + displayName);
            teleportLore.add(" ");
            teleportLore.add("&aFriend is online!");
        } else {
            teleportLore.add("&cFriend is offline");
            teleportLore.add("&7Cannot teleport");
        }
        teleportLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        if (friend.isOnline()) {
            teleportLore.add(" ");
            teleportLore.add("&e▶ &7Click to send request!");
        }

        // Online and offline states use separate config keys for the material, so each state can
        // look different.
        Material tpMaterial = friend.isOnline() ?
            mat("friend-profile.items.teleport.material", Material.ENDER_PEARL) :
            mat("friend-profile.items.teleport.material-offline", Material.ENDER_EYE);

        inventory.setItem(tpSlot, createItem(tpMaterial,
            txt("friend-profile.items.teleport.name", "&a&lTeleport Request"), teleportLore));

        // Favorite toggle (slot 38)
        int favSlot = slot("friend-profile.items.favorite.slot", 38);
        List<String> favoriteLore = new ArrayList<>();
        favoriteLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        // The lore and the material below follow the current favorite flag, so the refresh after a
        // toggle redraws this button in its new state.
        if (friend.isFavorite()) {
            favoriteLore.add("&6★ &7Currently a favorite");
            favoriteLore.add(" ");
            favoriteLore.add("&e▶ &7Click to unfavorite!");
        } else {
            favoriteLore.add("&7Mark as favorite friend");
            favoriteLore.add(" ");
            favoriteLore.add("&e▶ &7Click to favorite!");
        }
        favoriteLore.add("&7━━━━━━━━━━━━━━━━━━━━━");

        Material favMaterial = friend.isFavorite() ?
            mat("friend-profile.items.favorite.material-active", Material.GOLD_INGOT) :
            mat("friend-profile.items.favorite.material", Material.IRON_INGOT);

        inventory.setItem(favSlot, createItem(favMaterial,
            txt("friend-profile.items.favorite.name", "&6&lFavorite"), favoriteLore));

        // Set Nickname (slot 40)
        int nickSlot = slot("friend-profile.items.nickname.slot", 40);
        List<String> nicknameLore = new ArrayList<>();
        nicknameLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        nicknameLore.add("&7Set a custom nickname");
        nicknameLore.add("&7for &d" + friend.getName());
        // The current nickname is listed only when one is set; the button is labeled with the
        // account name, not the display name.
        if (friend.getNickname() != null && !friend.getNickname().isEmpty()) {
            nicknameLore.add(" ");
            nicknameLore.add("&7Current: &d" + friend.getNickname());
        }
        nicknameLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        nicknameLore.add(" ");
        nicknameLore.add("&e▶ &7Click to set nickname!");

        inventory.setItem(nickSlot, createItem(
            mat("friend-profile.items.nickname.material", Material.NAME_TAG),
            txt("friend-profile.items.nickname.name", "&e&lSet Nickname"), nicknameLore));

        // Remove Friend (slot 42)
        int removeSlot = slot("friend-profile.items.remove.slot", 42);
        List<String> removeLore = new ArrayList<>();
        removeLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        removeLore.add("&c⚠ &7Remove &d" + displayName);
        removeLore.add("&7from your friends list");
        removeLore.add(" ");
        removeLore.add("&c&lWARNING: &7This cannot");
        removeLore.add("&7be undone!");
        removeLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        removeLore.add(" ");
        removeLore.add("&e▶ &cClick to remove!");

        inventory.setItem(removeSlot, createItem(
            mat("friend-profile.items.remove.material", Material.REDSTONE_BLOCK),
            txt("friend-profile.items.remove.name", "&c&lRemove Friend"), removeLore));
    }

    /**
     * Replaces every '&' with '§' literally, including any '&' inside a friend's status message or
     * nickname, which then acts as a color code.
     */
    private String colorText(String text) {
        return text.replace("&", "§");
    }

    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Slots are read again on each click with the same defaults as buildGUI. If config gives
        // two buttons one slot, the first matching branch below wins, in the order message, party,
        // teleport, favorite, nickname, remove, back.
        int msgSlot = slot("friend-profile.items.message.slot", 29);
        int partySlot = slot("friend-profile.items.party-invite.slot", 31);
        int tpSlot = slot("friend-profile.items.teleport.slot", 33);
        int favSlot = slot("friend-profile.items.favorite.slot", 38);
        int nickSlot = slot("friend-profile.items.nickname.slot", 40);
        int removeSlot = slot("friend-profile.items.remove.slot", 42);
        int backSlot = slot("friend-profile.items.back.slot", 49);

        if (slot == msgSlot) {
            // Online is checked at click time; the callback checks again when the text arrives,
            // because the friend may leave while the player types.
            if (!friend.isOnline()) {
                player.sendMessage(colorText("&cThat friend is not online!"));
                return;
            }
            // The menu is closed so the player can type in chat; ChatInputManager passes the typed
            // text to the lambda below.
            player.closeInventory();
            player.sendMessage(colorText("&7Type your message to &d" + friend.getDisplayName() + " &7in chat:"));
            player.sendMessage(colorText("&7(Type &c'cancel' &7to cancel)"));

            plugin.getChatInputManager().requestInput(player, ChatInputManager.InputType.MESSAGE,
                friend.getUUID(), friend.getName(), message -> {
                if (message.isEmpty()) {
                    player.sendMessage(ColorScheme.error("Message cannot be empty."));
                    return;
                }
                // Bukkit.getPlayer returns null for a player who is not on this server, so that
                // case also falls through to the error.
                Player target = Bukkit.getPlayer(friend.getUUID());
                if (target != null && target.isOnline()) {
                    plugin.getMessageManager().sendMessage(player.getUniqueId(), target.getUniqueId(), message);
                } else {
                    player.sendMessage(ColorScheme.error("Player is no longer online."));
                }
            });
        } else if (slot == partySlot) {
            player.closeInventory();
            // The invite runs through the party command, so that command's own checks decide
            // whether it succeeds.
            player.performCommand("party invite " + friend.getName());
        } else if (slot == tpSlot) {
            if (!friend.isOnline()) {
                player.sendMessage(colorText("&cThat friend is not online!"));
                return;
            }
            player.closeInventory();
            player.performCommand("friend tp " + friend.getName());
        } else if (slot == favSlot) {
            // The new value is the opposite of the cached flag. The Friend object is changed only
            // after the manager reports success, and the message and refresh then run on the
            // player's scheduler. When the call fails, no message is shown.
            boolean newFav = !friend.isFavorite();
            plugin.getFriendManager().setFavorite(player.getUniqueId(), friend.getUUID(), newFav)
                .thenAccept(success -> {
                    if (success) {
                        friend.setFavorite(newFav);
                        plugin.getScheduler().entity(player, () -> {
                            player.sendMessage(colorText(newFav
                                ? "&6★ &eAdded &d" + friend.getDisplayName() + " &eto favorites!"
                                : "&7Removed &d" + friend.getDisplayName() + " &7from favorites."));
                            refresh(player);
                        });
                    }
                });
        } else if (slot == nickSlot) {
            player.closeInventory();
            player.sendMessage(colorText("&7Type the nickname for &d" + friend.getName() + " &7in chat:"));
            player.sendMessage(colorText("&7(Type &c'cancel' &7to cancel)"));

            plugin.getChatInputManager().requestInput(player, ChatInputManager.InputType.NICKNAME,
                friend.getUUID(), friend.getName(), nickname -> {
                // Nicknames longer than InputValidator.MAX_NICKNAME_LENGTH are rejected before
                // anything is saved.
                if (nickname.length() > InputValidator.MAX_NICKNAME_LENGTH) {
                    player.sendMessage(ColorScheme.error("Nickname too long (max 32 characters)"));
                    return;
                }
                // On success this branch only sends a chat message; the cached Friend object is
                // not changed here and the menu is not reopened.
                plugin.getFriendManager().setFriendNickname(player.getUniqueId(), friend.getUUID(), nickname)
                    .thenAccept(success -> {
                        if (success) {
                            player.sendMessage(ColorScheme.success("Set nickname for ")
                                + ColorScheme.highlight(friend.getName())
                                + ColorScheme.success(" to ")
                                + ColorScheme.highlight(nickname));
                        } else {
                            player.sendMessage(ColorScheme.error("Failed to set nickname."));
                        }
                    });
            });
        } else if (slot == removeSlot) {
            player.closeInventory();
            // Removal goes straight to the friend remove command; this menu asks for no
            // confirmation.
            player.performCommand("friend remove " + friend.getName());
        } else if (slot == backSlot) {
            // Falls back to a new main menu when no list menu was passed to the constructor.
            if (parentGUI != null) {
                parentGUI.returnToList(player);
            } else {
                plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            }
        }
    }
}

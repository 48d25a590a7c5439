/*
 * Lists a player's friends in a paged chest menu of up to 28 heads, either all friends or only
 * those online. A left click opens a friend's profile, and a right click sends a quick message
 * typed in chat. buildGUI loads the friends asynchronously, filters and sorts them, stores the
 * list and schedules displayPage on the player's own scheduler. handleClick maps slots back to
 * friends using the same slot table and page offset. A profile opened from here is given this
 * instance, and returnToList reopens that same instance.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.managers.ChatInputManager;
import com.torvovio.models.Friend;
import com.torvovio.utils.ColorScheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class FriendsListGUI extends BaseGUI {

    /**
     * Fixed at construction; picks both the title and whether offline friends are filtered out.
     */
    private final boolean onlineOnly;
    /**
     * Zero-based page index, kept on this instance across redraws and reopening.
     */
    private int currentPage;
    /**
     * This stays null until the getFriends future finishes, and is only set once filtered and
     * sorted. displayPage must not run earlier, and handleClick ignores clicks until then.
     */
    private List<Friend> friendsList;

    public FriendsListGUI(FriendsPlugin plugin, boolean onlineOnly) {
        super(plugin);
        this.onlineOnly = onlineOnly;
        this.currentPage = 0;
    }

    @Override
    public void buildGUI(Player player) {
        String title = onlineOnly
                ? txt("friends-list.title-online", "&a&lOnline Friends")
                : txt("friends-list.title", "&b&lAll Friends");

        // The size comes from the GUI config, defaulting to 54, which the 28-slot grid and default
        // button slots up to 53 assume.
        inventory = createInventory(title, invConfig().getInt("friends-list.size", 54));

        plugin.getFriendManager().getFriends(player.getUniqueId()).thenAccept(friends -> {
            // filter online only if needed
            List<Friend> list = friends;
            // With the filter a new list is built; without it, the list returned by getFriends is
            // itself sorted in place.
            if (onlineOnly) {
                list = list.stream()
                        .filter(Friend::isOnline)
                        .collect(Collectors.toList());
            }

            // sort friends
            list.sort(Comparator
                    .comparing(Friend::isFavorite).reversed()  // favorites first
                    .thenComparing(Friend::isOnline, Comparator.reverseOrder())  // online before offline
                    .thenComparing(f -> f.getName().toLowerCase())  // alphabetical
            );
            // Sort example: an offline favorite comes before an online non-favorite, and two
            // online non-favorites are ordered by lowercased real name, not by nickname.
            this.friendsList = list;

            // Drawing touches the inventory, so it is handed to the player's scheduler rather than
            // run on the thread that completed the future.
            plugin.getScheduler().entity(player, () -> {
                displayPage(player);
            });
        });
    }

    /**
     * Every button slot here is read from config; only the 28-slot friend grid is fixed.
     */
    private void displayPage(Player player) {
        inventory.clear();

        // fill border with theme border
        fillBorder(mat("friends-list.border", Material.GRAY_STAINED_GLASS_PANE));

        // read dynamic slots from GUI config
        int prevSlot = slot("friends-list.items.previous-page.slot", 45);
        int nextSlot = slot("friends-list.items.next-page.slot", 53);
        int infoSlot = slot("friends-list.items.info.slot", 49);
        int backSlot = slot("friends-list.items.back.slot", 48);

        // calculate pagination
        int itemsPerPage = 28;
        int startIndex = currentPage * itemsPerPage;
        // Example: 30 friends on page 1 give startIndex 28 and endIndex min(56, 30) = 30, so two
        // heads fill slots 10 and 11.
        int endIndex = Math.min(startIndex + itemsPerPage, friendsList.size());

        // display friends
        int[] slots = {10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43};

        for (int i = startIndex; i < endIndex; i++) {
            Friend friend = friendsList.get(i);
            int s = slots[i - startIndex];
            inventory.setItem(s, createFriendItem(friend));
        }

        // pagination controls (dynamic slots)
        if (currentPage > 0) {
            inventory.setItem(prevSlot, createItem(
                    mat("friends-list.items.previous-page.material", Material.ARROW),
                    txt("friends-list.items.previous-page.name", "&e◄ Previous Page")));
        }

        // The next arrow appears only when friends remain after this page; exactly 28 friends on
        // page 0 show no arrow.
        if (endIndex < friendsList.size()) {
            inventory.setItem(nextSlot, createItem(
                    mat("friends-list.items.next-page.material", Material.ARROW),
                    txt("friends-list.items.next-page.name", "&eNext Page ►")));
        }

        // info display (dynamic slot)
        int totalPages = (int) Math.ceil(friendsList.size() / (double) itemsPerPage);
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        infoLore.add("&b✦ &7Total: &b" + friendsList.size() + " friend" + (friendsList.size() == 1 ? "" : "s"));
        // An empty list gives 0 pages, which is shown as Page 1/1 through Math.max.
        infoLore.add("&e⚡ &7Page: &e" + (currentPage + 1) + "&7/&e" + Math.max(1, totalPages));
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        inventory.setItem(infoSlot, createItem(
                mat("friends-list.items.info.material", Material.COMPASS),
                txt("friends-list.items.info.name", "&6&lInfo"),
                infoLore));

        // back button (dynamic slot)
        inventory.setItem(backSlot, createItem(
                mat("friends-list.items.back.material", Material.DARK_OAK_DOOR),
                txt("friends-list.items.back.name", "&c&lBack"),
                "&7Return to main menu"));

        player.updateInventory();
    }

    /**
     * The head is set from the friend's UUID through setHeadOwner; the shown name is
     * getDisplayName, prefixed with a gold star for favorites and colored bold green when online,
     * gray otherwise.
     */
    private ItemStack createFriendItem(Friend friend) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        if (meta != null) {
            String friendName = friend.getDisplayName();

            // skull face by UUID
            setHeadOwner(meta, friend.getUUID());

            // build display name: favorite star, online colour, then name
            String displayName = (friend.isFavorite() ? "&6★ " : "");
            displayName += (friend.isOnline() ? "&a&l" : "&7");
            displayName += friendName;

            meta.setDisplayName(colorText(displayName));

            List<String> lore = new ArrayList<>();
            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");

            // status
            lore.add("&7Status: " + (friend.isOnline() ? "&a● Online" : "&c● Offline"));

            // status message
            if (friend.getStatusMessage() != null && !friend.getStatusMessage().isEmpty()) {
                lore.add("&7Status: &f\"" + friend.getStatusMessage() + "\"");
            }

            // server
            if (friend.getServer() != null && friend.isOnline()) {
                // The server line is shown only for friends who are online and have a known
                // server.
                lore.add("&7Server: &b" + friend.getServer());
            }

            // show original name if nicknamed
            boolean hasNickname = friend.getNickname() != null && !friend.getNickname().isEmpty();
            if (hasNickname) {
                // When a nickname is set, the display name above is presumably the nickname, so
                // the account name is listed here as well.
                lore.add("&7Real name: &f" + friend.getName());
            }

            // friend since
            long daysSince = (System.currentTimeMillis() - friend.getFriendSince()) / (1000 * 60 * 60 * 24);
            // Whole days by truncating division: a friendship 47 hours old shows "1 day", and
            // anything under 24 hours shows "0 days".
            lore.add("&7Friends for: &e" + daysSince + " day" + (daysSince == 1 ? "" : "s"));

            if (friend.isFavorite()) {
                lore.add("&6★ &7Favorite Friend");
            }

            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            lore.add(" ");
            lore.add("&e▶ &7Left Click: &eView Profile");
            lore.add("&e▶ &7Right Click: &aQuick Message");

            meta.setLore(lore.stream().map(this::colorText).collect(Collectors.toList()));
            skull.setItemMeta(meta);
        }

        return skull;
    }

    private String colorText(String text) {
        // Converts every & to the section sign, including any & inside a status message or
        // nickname.
        return text.replace("&", "§");
    }

    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Clicks before the friend list has loaded are dropped.
        if (friendsList == null) return;
        // read dynamic slots from GUI config
        int prevSlot = slot("friends-list.items.previous-page.slot", 45);
        int nextSlot = slot("friends-list.items.next-page.slot", 53);
        int backSlot = slot("friends-list.items.back.slot", 48);

        // pagination controls
        if (slot == prevSlot && currentPage > 0) {
            currentPage--;
            displayPage(player);
            return;
        }

        if (slot == nextSlot) {
            int itemsPerPage = 28;
            // maxPage example: 56 friends give ceil(2.0) - 1 = 1; an empty list gives -1, so no
            // page turn happens.
            int maxPage = (int) Math.ceil(friendsList.size() / (double) itemsPerPage) - 1;
            if (currentPage < maxPage) {
                currentPage++;
                displayPage(player);
            }
            return;
        }

        // back button (dynamic slot)
        if (slot == backSlot) {
            // Back opens a new main menu instance rather than reusing an existing one.
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            return;
        }

        // friend interaction
        int[] slots = {10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43};

        int itemsPerPage = 28;
        int startIndex = currentPage * itemsPerPage;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                // Example: slot 37 is index 21, so on page 2 it maps to friend 56 + 21 = 77.
                int friendIndex = startIndex + i;
                if (friendIndex < friendsList.size()) {
                    Friend friend = friendsList.get(friendIndex);

                    // Only right and shift-right clicks start a quick message; every other click
                    // type opens the profile.
                    if (clickType == ClickType.RIGHT || clickType == ClickType.SHIFT_RIGHT) {
                        // This online check runs before the menu closes, so for an offline friend
                        // the menu stays open and only an error is shown.
                        if (!friend.isOnline()) {
                            player.sendMessage(ColorScheme.error("That friend is not online!"));
                            return;
                        }
                        player.closeInventory();
                        player.sendMessage(colorText("&7Type your message to &d" + friend.getDisplayName() + " &7in chat:"));
                        player.sendMessage(colorText("&7(Type &c'cancel' &7to cancel)"));
                        // Registers a callback that runs later with the player's next chat line;
                        // the friend's UUID and name are passed along with it.
                        plugin.getChatInputManager().requestInput(
                                player,
                                ChatInputManager.InputType.MESSAGE,
                                friend.getUUID(),
                                friend.getName(),
                                message -> {
                                    // An empty line is rejected without sending anything.
                                    if (message.isEmpty()) {
                                        player.sendMessage(ColorScheme.error("Message cannot be empty."));
                                        return;
                                    }
                                    // The target is looked up again when the reply arrives,
                                    // because the friend may have gone offline while the player
                                    // was typing.
                                    Player target = Bukkit.getPlayer(friend.getUUID());
                                    if (target != null && target.isOnline()) {
                                        plugin.getMessageManager().sendMessage(player.getUniqueId(), target.getUniqueId(), message);
                                    } else {
                                        player.sendMessage(ColorScheme.error("Player is no longer online."));
                                    }
                                }
                        );
                    } else {
                        // This menu is passed to the profile so the profile can come back to it
                        // through returnToList.
                        plugin.getGUIManager().openGUI(player, new FriendProfileGUI(plugin, friend, this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Reopens this same instance, so onlineOnly and currentPage are kept rather than reset.
     */
    public void returnToList(Player player) {
        plugin.getGUIManager().openGUI(player, this);
    }
}

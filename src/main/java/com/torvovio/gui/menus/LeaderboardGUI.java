/*
 * Renders a chest menu where a player picks one of three leaderboard categories (friends, gifts
 * sent, messages) and sees the top ten entries and their own rank for it. buildGUI draws the frame
 * and category buttons, then asks the leaderboard manager for the list asynchronously; the result
 * is stored in entries and displayLeaderboard runs on the player's scheduler to fill the grid.
 * displayLeaderboard then requests the player's rank asynchronously and writes it only if
 * currentType is unchanged. Clicking another category updates currentType and calls refresh, and
 * the back slot opens the main friends menu.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.managers.LeaderboardManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Leaderboard system GUI
 */
public class LeaderboardGUI extends BaseGUI {

    /**
     * Category being shown; starts at FRIENDS and is changed only in handleClick, and both the
     * button highlights and the rank guard read it.
     */
    private LeaderboardManager.LeaderboardType currentType;
    /**
     * Set in the async callback before displayLeaderboard is scheduled; null until the first load
     * completes, which displayLeaderboard treats like an empty list.
     */
    private List<LeaderboardManager.LeaderboardEntry> entries;

    public LeaderboardGUI(FriendsPlugin plugin) {
        super(plugin);
        this.currentType = LeaderboardManager.LeaderboardType.FRIENDS;
    }

    @Override
    public void buildGUI(Player player) {
        // The hardcoded grid slots reach 33 and the default back slot is 49, which fit the 54-slot
        // default size.
        inventory = createInventory(txt("leaderboards.title", "&e&lLeaderboards"),
                invConfig().getInt("leaderboards.size", 54));

        // Fill border
        fillBorder(mat("leaderboards.border", Material.GRAY_STAINED_GLASS_PANE));

        // Category buttons
        buildCategoryButtons();

        // Load leaderboard data
        plugin.getLeaderboardManager().getLeaderboard(currentType, 10).thenAccept(list -> {
            // Only the field is set in the callback, which may run off the main thread; all
            // inventory writes are handed to the player's scheduler.
            entries = list;
            plugin.getScheduler().entity(player, () -> displayLeaderboard(player));
        });
    }

    /**
     * Places the three buttons at their configured slots (defaults 2, 4 and 6); the one matching
     * currentType gets a Selected line and the others a click prompt, so this must run again
     * whenever currentType changes, which displayLeaderboard does.
     */
    private void buildCategoryButtons() {
        // Most Friends
        int mostFriendsSlot = slot("leaderboards.items.most-friends.slot", 2);
        List<String> mostFriendsLore = new ArrayList<>();
        mostFriendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostFriendsLore.add("&fPlayers with most friends");
        mostFriendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostFriendsLore.add(currentType == LeaderboardManager.LeaderboardType.FRIENDS ? "&a► Selected" : "&eClick to view!");

        inventory.setItem(mostFriendsSlot, createItem(
                mat("leaderboards.items.most-friends.material", Material.PLAYER_HEAD),
                txt("leaderboards.items.most-friends.name", "&b&lMost Friends"),
                mostFriendsLore
        ));

        // Most Gifts Sent
        int giftsSlot = slot("leaderboards.items.most-gifts.slot", 4);
        List<String> mostGiftsLore = new ArrayList<>();
        mostGiftsLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostGiftsLore.add("&fPlayers who sent most gifts");
        mostGiftsLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostGiftsLore.add(currentType == LeaderboardManager.LeaderboardType.GIFTS_SENT ? "&a► Selected" : "&eClick to view!");

        inventory.setItem(giftsSlot, createItem(
                mat("leaderboards.items.most-gifts.material", Material.CHEST),
                txt("leaderboards.items.most-gifts.name", "&6&lMost Gifts Sent"),
                mostGiftsLore
        ));

        // Most Messages
        int messagesSlot = slot("leaderboards.items.most-messages.slot", 6);
        List<String> mostMessagesLore = new ArrayList<>();
        mostMessagesLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostMessagesLore.add("&fMost active messengers");
        mostMessagesLore.add("&8━━━━━━━━━━━━━━━━━━");
        mostMessagesLore.add(currentType == LeaderboardManager.LeaderboardType.MESSAGES ? "&a► Selected" : "&eClick to view!");

        inventory.setItem(messagesSlot, createItem(
                mat("leaderboards.items.most-messages.material", Material.WRITABLE_BOOK),
                txt("leaderboards.items.most-messages.name", "&d&lMost Messages"),
                mostMessagesLore
        ));
    }

    /**
     * Reads entries and currentType, so it must run after the list for currentType is stored; it
     * redraws the grid, buttons and back item, then starts the rank lookup.
     */
    private void displayLeaderboard(Player player) {
        // Clear leaderboard area
        for (int i = 10; i <= 34; i++) {
            // Columns 0 and 8 are border, so from 10 to 34 this skips 17, 18, 26 and 27 and blanks
            // the 21 inner slots of rows two to four.
            if (i % 9 == 0 || i % 9 == 8) continue; // Skip edges
            inventory.setItem(i, createItem(Material.BLACK_STAINED_GLASS_PANE, " "));
        }

        // Rebuild category buttons
        buildCategoryButtons();

        // A load that has not finished leaves entries null, and an empty query leaves it empty;
        // both show one placeholder in the centre slot 22.
        if (entries == null || entries.isEmpty()) {
            // No data
            List<String> noDataLore = new ArrayList<>();
            noDataLore.add("&8━━━━━━━━━━━━━━━━━━");
            noDataLore.add("&7No data available yet");
            noDataLore.add("&7Be the first to rank!");
            noDataLore.add("&8━━━━━━━━━━━━━━━━━━");

            inventory.setItem(22, createItem(
                    mat("leaderboards.items.empty.material", Material.BARRIER),
                    txt("leaderboards.items.empty.name", "&c&lNo Data"),
                    noDataLore
            ));
        } else {
            // Display top 10 entries
            int[] slots = {20, 21, 22, 23, 24, 29, 30, 31, 32, 33};

            // Two rows of five: indexes 0 to 4 go to slots 20 to 24 and 5 to 9 to slots 29 to 33;
            // a longer list stops at ten, and a shorter one leaves the remaining slots blank.
            for (int i = 0; i < Math.min(entries.size(), slots.length); i++) {
                LeaderboardManager.LeaderboardEntry entry = entries.get(i);
                inventory.setItem(slots[i], createEntryItem(entry, i));
            }
        }

        // Get player rank; a rank that arrives after the category changed is dropped
        LeaderboardManager.LeaderboardType rankType = currentType;
        plugin.getLeaderboardManager().getPlayerRank(player.getUniqueId(), rankType)
                .thenAccept(rank -> {
                    plugin.getScheduler().entity(player, () -> {
                        // Compared with the live field on the scheduler: if the player switched
                        // category after the request started, writing now would label the old rank
                        // with the new category name.
                        if (rankType != currentType) return;
                        List<String> yourRankLore = new ArrayList<>();
                        yourRankLore.add("&8━━━━━━━━━━━━━━━━━━");
                        yourRankLore.add("&fCategory: &e" + currentType.getDisplayName());
                        // A positive rank such as 3 is shown as 3 after the '#'; zero or below
                        // substitutes the word Unranked.
                        yourRankLore.add("&fYour rank: &a#" + (rank > 0 ? rank : "Unranked"));
                        yourRankLore.add("&8━━━━━━━━━━━━━━━━━━");

                        inventory.setItem(slot("leaderboards.items.your-rank.slot", 40), createItem(
                                mat("leaderboards.items.your-rank.material", Material.COMPASS),
                                txt("leaderboards.items.your-rank.name", "&e&lYour Rank"),
                                yourRankLore
                        ));

                        // Needed because this write happens after the updateInventory at the end
                        // of displayLeaderboard.
                        player.updateInventory();
                    });
                });

        // Back button
        int backSlot = slot("leaderboards.items.back.slot", 49);
        inventory.setItem(backSlot, createItem(
                mat("leaderboards.items.back.material", Material.DARK_OAK_DOOR),
                txt("leaderboards.items.back.name", "&c&lBack"),
                "&7Return to main menu"
        ));

        player.updateInventory();
    }

    /**
     * Builds the item for zero-based position index: 0 to 2 use configurable podium blocks with #1
     * to #3 prefixes, later positions a player head skinned with the entry's UUID; both carry the
     * category name and value in the lore. For index 4 the prefix is '&e#5 '.
     */
    private ItemStack createEntryItem(LeaderboardManager.LeaderboardEntry entry, int index) {
        Material material;
        String prefix;

        // Podium items for top 3
        switch (index) {
            case 0:
                material = mat("leaderboards.podium.first", Material.GOLD_BLOCK);
                prefix = "&6&l#1 ";
                break;
            case 1:
                material = mat("leaderboards.podium.second", Material.IRON_BLOCK);
                prefix = "&7&l#2 ";
                break;
            case 2:
                material = mat("leaderboards.podium.third", Material.COPPER_BLOCK);
                prefix = "&c&l#3 ";
                break;
            default:
                material = Material.PLAYER_HEAD;
                prefix = "&e#" + (index + 1) + " ";
                break;
        }

        ItemStack item;
        if (index < 3) {
            item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(colorText(prefix + entry.getPlayerName()));

                List<String> lore = new ArrayList<>();
                lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
                lore.add(colorText("&f" + currentType.getDisplayName() + ": &b" + entry.getValue()));
                lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));

                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } else {
            // Player head for others
            item = new ItemStack(Material.PLAYER_HEAD);
            // The cast holds because the item is a player head, whose meta is a SkullMeta.
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta != null) {
                setHeadOwner(meta, entry.getPlayerUUID());
                meta.setDisplayName(colorText(prefix + entry.getPlayerName()));

                List<String> lore = new ArrayList<>();
                lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
                lore.add(colorText("&f" + currentType.getDisplayName() + ": &b" + entry.getValue()));
                lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));

                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    private String colorText(String text) {
        // Replaces every '&' with the section sign, so '&6&l#1 ' becomes '§6§l#1 '.
        return text.replace("&", "§");
    }

    /**
     * Plays a click sound for every slot, then checks the configured button slots in order
     * (friends, gifts, messages, back), so if two share a slot the earlier wins. Clicking the
     * already selected category does nothing beyond the sound, so no reload happens.
     */
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

        // Category buttons
        if (slot == slot("leaderboards.items.most-friends.slot", 2)) {
            if (currentType != LeaderboardManager.LeaderboardType.FRIENDS) {
                currentType = LeaderboardManager.LeaderboardType.FRIENDS;
                refresh(player); // Rebuild to reload data
            }
            return;
        }

        if (slot == slot("leaderboards.items.most-gifts.slot", 4)) {
            if (currentType != LeaderboardManager.LeaderboardType.GIFTS_SENT) {
                currentType = LeaderboardManager.LeaderboardType.GIFTS_SENT;
                refresh(player); // Rebuild to reload data
            }
            return;
        }

        if (slot == slot("leaderboards.items.most-messages.slot", 6)) {
            if (currentType != LeaderboardManager.LeaderboardType.MESSAGES) {
                currentType = LeaderboardManager.LeaderboardType.MESSAGES;
                refresh(player); // Rebuild to reload data
            }
            return;
        }

        // Back
        if (slot == slot("leaderboards.items.back.slot", 49)) {
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
        }
    }
}

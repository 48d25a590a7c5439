/*
 * Shows a player's friend statistics in a configurable inventory. buildGUI draws the border and
 * two accent rows synchronously, then requests the player's stats; when they arrive, displayStats
 * runs through the player's scheduler, places six stat items and the back button, and starts
 * loadRanks. loadRanks chains three rank lookups (friends, gifts sent, messages), each starting
 * only after the previous one completes, then places one rankings item through the scheduler. The
 * stat items and the rankings item therefore appear in two separate client updates, with rankings
 * last. Clicks only play a sound, and the back slot also returns to the main menu.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.managers.LeaderboardManager;
import com.torvovio.models.FriendStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Statistics GUI
 * Displays player statistics in a visual format
 */
public class StatsGUI extends BaseGUI {
    
    public StatsGUI(FriendsPlugin plugin) {
        super(plugin);
    }
    
    @Override
    public void buildGUI(Player player) {
        // The default size of 45 gives five rows of nine, slots 0 to 44.
        inventory = createInventory(txt("stats.title", "&6&lYour Statistics"), invConfig().getInt("stats.size", 45));
        
        // Fill border
        fillBorder(mat("stats.border", Material.GRAY_STAINED_GLASS_PANE));
        
        // Add accent panes
        Material accent = mat("stats.accent", Material.ORANGE_STAINED_GLASS_PANE);
        // In a nine-wide grid, slots 10 to 16 are the seven inner cells of the second row and 28
        // to 34 those of the fourth row; the border fill covers the outer cells.
        for (int i = 10; i <= 16; i++) {
            inventory.setItem(i, createItem(accent, " "));
        }
        for (int i = 28; i <= 34; i++) {
            inventory.setItem(i, createItem(accent, " "));
        }
        
        // Load and display stats
        plugin.getLeaderboardManager().getPlayerStats(player.getUniqueId())
            .thenAccept(stats -> {
                // The stats are received on the future's completion and then passed to the
                // player's scheduler, so the items appear only after loading.
                plugin.getScheduler().entity(player, () -> displayStats(player, stats));
            });
    }
    
    private void displayStats(Player player, FriendStats stats) {
        // Total Friends
        List<String> friendsLore = new ArrayList<>();
        friendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        friendsLore.add("&fTotal friends you have");
        friendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        friendsLore.add("");
        // Numeric counters are appended straight to the lore text with no formatting, so 12 shows
        // as "12".
        friendsLore.add("&b✦ &fCount: &b" + stats.getTotalFriends());
        
        inventory.setItem(slot("stats.items.friends.slot", 20), createItem(mat("stats.items.friends.material", Material.PLAYER_HEAD), txt("stats.items.friends.name", "&b&lFriends"), friendsLore));
        
        // Gifts Sent
        List<String> giftsSentLore = new ArrayList<>();
        giftsSentLore.add("&8━━━━━━━━━━━━━━━━━━");
        giftsSentLore.add("&fGifts you've sent");
        giftsSentLore.add("&8━━━━━━━━━━━━━━━━━━");
        giftsSentLore.add("");
        giftsSentLore.add("&6✦ &fSent: &6" + stats.getGiftsSent());
        
        inventory.setItem(slot("stats.items.gifts-sent.slot", 21), createItem(mat("stats.items.gifts-sent.material", Material.CHEST), txt("stats.items.gifts-sent.name", "&6&lGifts Sent"), giftsSentLore));
        
        // Gifts Received
        List<String> giftsReceivedLore = new ArrayList<>();
        giftsReceivedLore.add("&8━━━━━━━━━━━━━━━━━━");
        giftsReceivedLore.add("&fGifts you've received");
        giftsReceivedLore.add("&8━━━━━━━━━━━━━━━━━━");
        giftsReceivedLore.add("");
        giftsReceivedLore.add("&a✦ &fReceived: &a" + stats.getGiftsReceived());
        
        inventory.setItem(slot("stats.items.gifts-received.slot", 22), createItem(mat("stats.items.gifts-received.material", Material.ENDER_CHEST), txt("stats.items.gifts-received.name", "&a&lGifts Received"), giftsReceivedLore));
        
        // Messages Sent
        List<String> messagesLore = new ArrayList<>();
        messagesLore.add("&8━━━━━━━━━━━━━━━━━━");
        messagesLore.add("&fPrivate messages sent");
        messagesLore.add("&8━━━━━━━━━━━━━━━━━━");
        messagesLore.add("");
        messagesLore.add("&d✦ &fMessages: &d" + stats.getMessagesSent());
        
        inventory.setItem(slot("stats.items.messages.slot", 23), createItem(mat("stats.items.messages.material", Material.WRITABLE_BOOK), txt("stats.items.messages.name", "&d&lMessages Sent"), messagesLore));
        
        // Longest Friendship
        List<String> longestLore = new ArrayList<>();
        longestLore.add("&8━━━━━━━━━━━━━━━━━━");
        longestLore.add("&fYour longest friendship");
        longestLore.add("&8━━━━━━━━━━━━━━━━━━");
        longestLore.add("");
        // The duration text comes already formatted from the stats object.
        longestLore.add("&e✦ &fDuration: &e" + stats.getLongestFriendshipFormatted());
        
        inventory.setItem(slot("stats.items.longest.slot", 24), createItem(mat("stats.items.longest.material", Material.CLOCK), txt("stats.items.longest.name", "&e&lLongest Friendship"), longestLore));
        
        // First Friend Date
        List<String> firstFriendLore = new ArrayList<>();
        firstFriendLore.add("&8━━━━━━━━━━━━━━━━━━");
        firstFriendLore.add("&fWhen you made your first friend");
        firstFriendLore.add("&8━━━━━━━━━━━━━━━━━━");
        firstFriendLore.add("");
        // The value is treated as epoch milliseconds; zero or any negative value means no first
        // friend and shows "N/A". The pattern gives an abbreviated month, two-digit day and
        // four-digit year, using the JVM's default locale and time zone.
        String firstDate = stats.getFirstFriendDate() > 0 
            ? new SimpleDateFormat("MMM dd, yyyy").format(new Date(stats.getFirstFriendDate()))
            : "N/A";
        firstFriendLore.add("&c✦ &fDate: &c" + firstDate);
        
        inventory.setItem(slot("stats.items.first-friend.slot", 31), createItem(mat("stats.items.first-friend.material", Material.CAKE), txt("stats.items.first-friend.name", "&c&lFirst Friend Date"), firstFriendLore));
        
        // Leaderboard Rankings (load asynchronously)
        loadRanks(player, stats);
        
        // Back Button
        inventory.setItem(slot("stats.items.back.slot", 40), createItem(mat("stats.items.back.material", Material.DARK_OAK_DOOR), txt("stats.items.back.name", "&c&lBack"), "&7Return to main menu"));
        
        // This update shows the stat items; the rankings item is still pending and arrives in a
        // later update.
        player.updateInventory();
    }
    
    /**
     * The three lookups run one after another, each nested in the previous callback, so the
     * rankings item is built only once all three ranks are known.
     */
    private void loadRanks(Player player, FriendStats stats) {
        // Get player ranks
        plugin.getLeaderboardManager().getPlayerRank(player.getUniqueId(), LeaderboardManager.LeaderboardType.FRIENDS)
            .thenAccept(friendRank -> {
                plugin.getLeaderboardManager().getPlayerRank(player.getUniqueId(), LeaderboardManager.LeaderboardType.GIFTS_SENT)
                    .thenAccept(giftRank -> {
                        plugin.getLeaderboardManager().getPlayerRank(player.getUniqueId(), LeaderboardManager.LeaderboardType.MESSAGES)
                            .thenAccept(msgRank -> {
                                plugin.getScheduler().entity(player, () -> {
                                    List<String> rankLore = new ArrayList<>();
                                    rankLore.add("&8━━━━━━━━━━━━━━━━━━");
                                    rankLore.add("&fYour leaderboard rankings");
                                    rankLore.add("&8━━━━━━━━━━━━━━━━━━");
                                    rankLore.add("");
                                    // A rank of zero or less shows as "-" after the '#', so rank 3
                                    // reads "#3" and an unranked player reads "#-".
                                    rankLore.add("&b● &fFriends: &b#" + (friendRank > 0 ? friendRank : "-"));
                                    rankLore.add("&6● &fGifts: &6#" + (giftRank > 0 ? giftRank : "-"));
                                    rankLore.add("&d● &fMessages: &d#" + (msgRank > 0 ? msgRank : "-"));
                                    
                                    // The default slot 13 lies in the first accent row, so this
                                    // item replaces the orange pane there once the ranks arrive.
                                    inventory.setItem(slot("stats.items.rankings.slot", 13), createItem(mat("stats.items.rankings.material", Material.GOLD_INGOT), txt("stats.items.rankings.name", "&e&lYour Rankings"), rankLore));
                                    
                                    player.updateInventory();
                                });
                            });
                    });
            });
    }
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // The click sound plays for any slot, including border and accent panes, before the slot
        // is checked.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        
        // The back button is the only slot with an action; every other click produces the sound
        // alone.
        if (slot == slot("stats.items.back.slot", 40)) {
            // Back to Main Menu
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
        }
    }
}

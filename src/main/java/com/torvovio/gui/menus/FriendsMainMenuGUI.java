/*
 * Builds and drives the main friends menu. buildGUI creates the inventory and places the border
 * and the accent rows at once. It then loads the player's friends, pending requests and pending
 * gift count asynchronously, and buildMenuItems fills in the nine menu items once all three are
 * known. handleClick maps a clicked slot to a sub-menu opened through the GUI manager, or closes
 * the inventory. Both methods read each item's slot from the same config keys with the same
 * defaults, so a slot changed in config moves both the item and its click target.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendRequest;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

public class FriendsMainMenuGUI extends BaseGUI {

    /**
     * Holds the gift count from the most recent load in buildGUI; it is written from the future's
     * callback.
     */
    private int pendingGifts = 0;

    /**
     * Only hands the plugin to the base class; nothing is loaded until buildGUI runs for a player.
     */
    public FriendsMainMenuGUI(FriendsPlugin plugin) {
        super(plugin);
    }

    @Override
    public void buildGUI(Player player) {
        // The title and size come from config with fallbacks; the accent slots below assume a size
        // of at least 35.
        inventory = createInventory(
                txt("main-menu.title", "&b&lFriends Menu"),
                invConfig().getInt("main-menu.size", 54)
        );

        // Fill border with glass
        fillBorder(mat("main-menu.border", Material.GRAY_STAINED_GLASS_PANE));
        
        // In a 9-wide grid, slots 10 to 16 are the inner seven cells of the second row (10 =
        // 1*9+1) and 28 to 34 those of the fourth. The default gifts and leaderboards slots, 30
        // and 32, fall inside the second range, so those panes are replaced once the items are
        // built.
        Material accent = mat("main-menu.accent", Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        for (int i = 10; i <= 16; i++) inventory.setItem(i, createItem(accent, " ", new ArrayList<>()));
        for (int i = 28; i <= 34; i++) inventory.setItem(i, createItem(accent, " ", new ArrayList<>()));

        // Get counts asynchronously then build items
        plugin.getFriendManager().getFriends(player.getUniqueId()).thenCompose(friends -> {
            // The three lookups are chained, so the menu items are built only after all three
            // futures complete; if any of them fails, the items are never placed, only the border
            // and accent rows remain, and the failure is logged and the player told.
            return plugin.getFriendManager().getPendingRequests(player.getUniqueId()).thenCompose(requests -> {

                // Get pending gift count and build menu
                return plugin.getGiftManager().getPendingGiftCount(player.getUniqueId()).thenAccept(giftCount -> {
                    // Assigned on whichever thread completes the gift-count future, before the
                    // item placement is scheduled.
                    this.pendingGifts = giftCount;

                    // Build menu items on the player's scheduler
                    plugin.getScheduler().entity(player, () -> {
                        buildMenuItems(player, friends, requests, giftCount);
                    });
                });
            });
        }).exceptionally(ex -> {
            // This handler sits at the end of the whole chain, so a failure in any of the three
            // lookups reaches it.
            plugin.getLogger().warning("Could not load the friends menu: " + ex.getMessage());
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            // Returning null completes the chained void future normally once the failure has been
            // reported.
            return null;
        });
    }

    /**
     * Expects the inventory already created by buildGUI and non-null lists; it only sets slots, so
     * items placed earlier stay unless a configured slot overwrites them.
     */
    private void buildMenuItems(Player player, List<Friend> friends, List<FriendRequest> requests, int giftCount) {
        // Both counts walk the list once each. The offline figure is derived as total minus
        // online: for 5 friends with 2 online, the lore shows 3 offline.
        long onlineCount = friends.stream().filter(Friend::isOnline).count();
        long bestFriendCount = friends.stream().filter(Friend::isBestFriend).count();

        // These keys and defaults must match those in handleClick, or a click on an item would
        // open the wrong menu or none.
        int friendsSlot = slot("main-menu.items.friends-list.slot", 20);
        int requestsSlot = slot("main-menu.items.friend-requests.slot", 22);
        int partySlot = slot("main-menu.items.party.slot", 24);
        int giftsSlot = slot("main-menu.items.gifts.slot", 30);
        int leaderboardsSlot = slot("main-menu.items.leaderboards.slot", 32);
        int onlineSlot = slot("main-menu.items.online-only.slot", 38);
        int statsSlot = slot("main-menu.items.statistics.slot", 40);
        int settingsSlot = slot("main-menu.items.settings.slot", 42);
        int closeSlot = slot("main-menu.items.close.slot", 49);

        // Friends List
        List<String> friendsLore = new ArrayList<>();
        friendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        friendsLore.add("&a● &fOnline: &a" + onlineCount);
        friendsLore.add("&c● &fOffline: &7" + (friends.size() - onlineCount));
        friendsLore.add("&d★ &fBest Friends: &d" + bestFriendCount);
        friendsLore.add("&b✦ &fTotal: &b" + friends.size());
        friendsLore.add("&8━━━━━━━━━━━━━━━━━━");
        friendsLore.add("");
        friendsLore.add("&eClick to view friends!");

        inventory.setItem(friendsSlot, itemFrom("main-menu.items.friends-list", Material.PLAYER_HEAD, "&b&lFriends List", friendsLore));

        // Friend Requests
        List<String> requestsLore = new ArrayList<>();
        requestsLore.add("&8━━━━━━━━━━━━━━━━━━");
        // The pluralisation follows the count: 1 gives "1 pending request" and 3 gives "3 pending
        // requests".
        if (requests.isEmpty()) {
            requestsLore.add("&7No pending requests");
        } else {
            requestsLore.add("&e" + requests.size() + " &fpending request" + (requests.size() == 1 ? "" : "s"));
        }
        requestsLore.add("&8━━━━━━━━━━━━━━━━━━");
        requestsLore.add("");
        requestsLore.add("&eClick to view requests!");

        // Two separate config keys choose the icon, one for an empty request list and one when
        // requests are waiting.
        Material requestMaterial = requests.isEmpty() ?
                mat("main-menu.items.friend-requests.material", Material.PAPER) :
                mat("main-menu.items.friend-requests.material-active", Material.ENCHANTED_BOOK);

        // The live count is appended after the configured name, so a configured name is always
        // followed by " (n)", for example "(2)".
        inventory.setItem(requestsSlot, createItem(requestMaterial,
                txt("main-menu.items.friend-requests.name", "&e&lFriend Requests") + " &7(" + requests.size() + ")", requestsLore));

        // Party
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        List<String> partyLore = new ArrayList<>();
        partyLore.add("&8━━━━━━━━━━━━━━━━━━");
        if (partyOpt.isPresent()) {
            Party party = partyOpt.get();
            partyLore.add("&a● &fIn Party");
            partyLore.add("&b⚑ &fMembers: &b" + party.getSize());
            // getName can be null for a player the server has no name for, which is shown as
            // "Unknown".
            String leaderName = plugin.getServer().getOfflinePlayer(party.getLeader()).getName();
            partyLore.add("&6★ &fLeader: &6" + (leaderName != null ? leaderName : "Unknown"));
        } else {
            partyLore.add("&7Not in a party");
            partyLore.add("");
            partyLore.add("&7Play with friends!");
        }
        partyLore.add("&8━━━━━━━━━━━━━━━━━━");
        partyLore.add("");
        partyLore.add("&eClick to manage!");

        // As with requests, the icon depends on state: one key when in a party and another when
        // not.
        Material partyMaterial = partyOpt.isPresent() ? mat("main-menu.items.party.material-active", Material.NETHER_STAR) : mat("main-menu.items.party.material", Material.IRON_INGOT);
        inventory.setItem(partySlot, createItem(partyMaterial,
                txt("main-menu.items.party.name", "&d&lParty"), partyLore));

        // Gifts
        List<String> giftsLore = new ArrayList<>();
        giftsLore.add("&8━━━━━━━━━━━━━━━━━━");
        // Only a positive count counts as having gifts; zero (or a negative value) shows "No
        // pending gifts" and the inactive icon.
        if (giftCount > 0) {
            giftsLore.add("&a" + giftCount + " &funopened gift" + (giftCount == 1 ? "" : "s") + "!");
        } else {
            giftsLore.add("&7No pending gifts");
        }
        giftsLore.add("&8━━━━━━━━━━━━━━━━━━");
        giftsLore.add("");
        giftsLore.add("&eClick to open gifts!");
        giftsLore.add("&7or send gifts to friends!");

        Material giftMaterial = giftCount > 0 ?
                mat("main-menu.items.gifts.material-active", Material.CHEST) :
                mat("main-menu.items.gifts.material", Material.ENDER_CHEST);

        inventory.setItem(giftsSlot, createItem(giftMaterial,
                txt("main-menu.items.gifts.name", "&6&lGifts") + " &7(" + giftCount + ")", giftsLore));

        // Leaderboards
        List<String> leaderboardLore = new ArrayList<>();
        leaderboardLore.add("&8━━━━━━━━━━━━━━━━━━");
        leaderboardLore.add("&fView top players:");
        leaderboardLore.add("&b● &7Most Friends");
        leaderboardLore.add("&e● &7Most Gifts Sent");
        leaderboardLore.add("&d● &7Most Messages");
        leaderboardLore.add("&8━━━━━━━━━━━━━━━━━━");
        leaderboardLore.add("");
        leaderboardLore.add("&eClick to view!");
        inventory.setItem(leaderboardsSlot, itemFrom("main-menu.items.leaderboards", Material.GOLD_INGOT, "&e&lLeaderboards", leaderboardLore));

        // Online Only
        List<String> onlineLore = new ArrayList<>();
        onlineLore.add("&8━━━━━━━━━━━━━━━━━━");
        onlineLore.add("&aShow only online friends");
        onlineLore.add("&8━━━━━━━━━━━━━━━━━━");
        onlineLore.add("");
        onlineLore.add("&eClick to filter!");
        // The name carries the same online count shown in the friends list lore.
        inventory.setItem(onlineSlot, createItem(mat("main-menu.items.online-only.material", Material.LIME_DYE),
                txt("main-menu.items.online-only.name", "&a&lOnline Only") + " &7(" + onlineCount + ")", onlineLore));

        // Statistics
        List<String> statsLore = new ArrayList<>();
        statsLore.add("&8━━━━━━━━━━━━━━━━━━");
        statsLore.add("&fYour statistics");
        statsLore.add("&8━━━━━━━━━━━━━━━━━━");
        statsLore.add("");
        statsLore.add("&eClick to view!");
        inventory.setItem(statsSlot, itemFrom("main-menu.items.statistics", Material.BOOK, "&6&lStatistics", statsLore));

        // Settings
        List<String> settingsLore = new ArrayList<>();
        settingsLore.add("&8━━━━━━━━━━━━━━━━━━");
        settingsLore.add("&fNotifications, privacy,");
        settingsLore.add("&fand more settings");
        settingsLore.add("&8━━━━━━━━━━━━━━━━━━");
        settingsLore.add("");
        settingsLore.add("&eClick to configure!");
        inventory.setItem(settingsSlot, itemFrom("main-menu.items.settings", Material.COMPARATOR, "&c&lSettings", settingsLore));

        // Close
        List<String> closeLore = new ArrayList<>();
        closeLore.add("&7Click to close");
        inventory.setItem(closeSlot, itemFrom("main-menu.items.close", Material.BARRIER, "&c&lClose", closeLore));

        // Pushes the slot changes to the client, since the items are placed after the inventory
        // may already be open.
        player.updateInventory();
    }

    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // The click sound plays for every click in the menu, including on border panes and empty
        // slots.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

        // The slots are read again on each click, so config reloads take effect without rebuilding
        // the menu.
        int friendsSlot = slot("main-menu.items.friends-list.slot", 20);
        int requestsSlot = slot("main-menu.items.friend-requests.slot", 22);
        int partySlot = slot("main-menu.items.party.slot", 24);
        int giftsSlot = slot("main-menu.items.gifts.slot", 30);
        int leaderboardsSlot = slot("main-menu.items.leaderboards.slot", 32);
        int onlineSlot = slot("main-menu.items.online-only.slot", 38);
        int statsSlot = slot("main-menu.items.statistics.slot", 40);
        int settingsSlot = slot("main-menu.items.settings.slot", 42);
        int closeSlot = slot("main-menu.items.close.slot", 49);

        // If two items were configured to the same slot, the earlier branch in this chain wins.
        if (slot == friendsSlot) {
            // The friends item and the online-only item open the same list class; only the boolean
            // differs, false here and true for the online slot.
            plugin.getGUIManager().openGUI(player, new FriendsListGUI(plugin, false));

        } else if (slot == requestsSlot) {
            plugin.getGUIManager().openGUI(player, new FriendRequestsGUI(plugin));

        } else if (slot == partySlot) {
            plugin.getGUIManager().openGUI(player, new PartyGUI(plugin));

        } else if (slot == giftsSlot) {
            plugin.getGUIManager().openGUI(player, new GiftsGUI(plugin));

        } else if (slot == leaderboardsSlot) {
            plugin.getGUIManager().openGUI(player, new LeaderboardGUI(plugin));

        } else if (slot == onlineSlot) {
            plugin.getGUIManager().openGUI(player, new FriendsListGUI(plugin, true));

        } else if (slot == statsSlot) {
            plugin.getGUIManager().openGUI(player, new StatsGUI(plugin));

        } else if (slot == settingsSlot) {
            plugin.getGUIManager().openGUI(player, new SettingsGUI(plugin));

        } else if (slot == closeSlot) {
            // The close item is the only branch that closes the inventory instead of opening
            // another menu; clicks on any other slot do nothing beyond the sound.
            player.closeInventory();
        }
    }
}

/*
 * Shows a two-tab gift menu in a Bukkit inventory: one tab lists gifts waiting for the viewer, and
 * the other lists online friends who can be sent the item in the viewer's main hand. buildGUI
 * creates the inventory and asks the gift manager for pending gifts. When that future completes,
 * displayPage draws the border, the body for the current mode, the two tabs and the back button.
 * Send mode loads online friends only when its cache is null, then draws them in a second pass.
 * handleClick routes by slot to the tabs, the back button, the arrows at 45 and 53, or one of the
 * 21 content slots. Claims and sends both come back through the plugin scheduler for the player
 * before the inventory or the local lists are changed.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.models.Friend;
import com.torvovio.models.Gift;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Gifts GUI - Have 2 modes: receive and send
 */
public class GiftsGUI extends BaseGUI {
    
    /**
     * Zero-based page into giftsList, at 21 gifts per page; it is only bounded in receive mode, by
     * the clamp in displayReceiveMode and the maxPage check in handleClick.
     */
    private int currentPage = 0;
    /**
     * Pending gifts for the viewer in display order; replaced on each buildGUI and shrunk locally
     * after a successful claim, so the page can redraw without fetching again.
     */
    private List<Gift> giftsList;
    /**
     * Null means not loaded yet and makes displaySendMode fetch; an empty list means loaded with
     * nobody online. buildGUI and the send tab both reset it to null.
     */
    private List<Friend> onlineFriendsList;
    /**
     * Read by displayPage to pick the body, by handleClick to route content clicks, and by the
     * friends callback to skip a stale render.
     */
    private Mode mode = Mode.RECEIVE;
    
    /**
     * RECEIVE is the starting mode; the tabs in handleClick switch between the two values.
     */
    public enum Mode {
        RECEIVE,   //see received gifts
        SEND       //send new gift
    }
    
    public GiftsGUI(FriendsPlugin plugin) {
        super(plugin);
        // Both lists start empty so nothing reads null before buildGUI runs; giftsList stays empty
        // until the pending-gifts future completes.
        this.giftsList = new ArrayList<Gift>();
        this.onlineFriendsList = new ArrayList<Friend>();
    }
    
    @Override
    public void buildGUI(Player player) {
        // The fixed slots used later (22, 40, 45, 48, 53 and the content grid) are laid out for
        // the default size of 54, which is six rows of nine.
        this.inventory = createInventory(
            txt("gifts.title", "&6&lGifts"),
            invConfig().getInt("gifts.size", 54)
        );
        
        //clear cached friends list to get fresh data next time
        this.onlineFriendsList = null;
        
        //get pending gifts with callback handling
        plugin.getGiftManager().getPendingGifts(player.getUniqueId())
            .thenAccept(gifts -> {
                // A null result is turned into an empty list, so the size and isEmpty calls in the
                // display code and handleClick work without null checks.
                this.giftsList = gifts != null ? gifts : new ArrayList<Gift>();
                
                // The future may complete off the server thread, so the redraw goes through the
                // plugin scheduler for this player instead of touching the inventory inside the
                // callback.
                plugin.getScheduler().entity(player, () -> {
                    displayPage(player);
                });
            });
    }
    
    
    private void displayPage(Player player) {
        // Clearing first matters because both modes write to the same slots (10–34, 22, 40, 48).
        // Without it, friend heads would stay behind after switching back to receive, and claimed
        // gifts would stay on screen.
        inventory.clear();
        
        //fill border
        fillBorder(mat("gifts.border", Material.GRAY_STAINED_GLASS_PANE));
        
        //display based on mode
        if (mode == Mode.RECEIVE) {
            // The receive body is drawn in full here, synchronously.
            displayReceiveMode(player);
        } else {
            // In send mode this may only start a fetch, so the tabs and back button below can be
            // drawn before any friend heads appear.
            displaySendMode(player);
        }
        
        //mode switcher buttons
        
        //receive mode button
        int receiveSlot = slot("gifts.items.receive-tab.slot", 3);
        // The lore is rebuilt on every draw so that the "Currently selected" line follows the
        // mode.
        List<String> receiveLore = new ArrayList<>();
        receiveLore.add("&8━━━━━━━━━━━━━━━━━━");
        receiveLore.add("&fView gifts sent to you");
        receiveLore.add("&8━━━━━━━━━━━━━━━━━━");
        if (mode == Mode.RECEIVE) {
            receiveLore.add("&a► Currently selected");
        } else {
            receiveLore.add("&eClick to view!");
        }
        
        // The active tab takes the config's active material (chest by default) and the inactive
        // tab takes the inactive one (ender chest by default). The send tab mirrors this.
        Material receiveMat = (mode == Mode.RECEIVE) ?
            mat("gifts.items.receive-tab.material-active", Material.CHEST) :
            mat("gifts.items.receive-tab.material-inactive", Material.ENDER_CHEST);
        
        inventory.setItem(receiveSlot, createItem(
            receiveMat,
            txt("gifts.items.receive-tab.name", "&6&lReceive Gifts"),
            receiveLore
        ));
        
        //send mode button
        int sendSlot = slot("gifts.items.send-tab.slot", 5);
        List<String> sendLore = new ArrayList<>();
        sendLore.add("&8━━━━━━━━━━━━━━━━━━");
        sendLore.add("&fSend a gift to a friend");
        sendLore.add("&8━━━━━━━━━━━━━━━━━━");
        if (mode == Mode.SEND) {
            sendLore.add("&a► Currently selected");
        } else {
            sendLore.add("&eClick to send!");
        }
        
        Material sendMat = (mode == Mode.SEND) ? 
            mat("gifts.items.send-tab.material-active", Material.CHEST) :
            mat("gifts.items.send-tab.material-inactive", Material.ENDER_CHEST);
        
        inventory.setItem(sendSlot, createItem(
            sendMat,
            txt("gifts.items.send-tab.name", "&b&lSend Gift"),
            sendLore
        ));
        
        //back button
        int backSlot = slot("gifts.items.back.slot", 49);
        // The back slot defaults to 49, bottom-centre, which overwrites the border pane there.
        // handleClick compares against the same config key.
        inventory.setItem(backSlot, createItem(
            mat("gifts.items.back.material", Material.DARK_OAK_DOOR),
            txt("gifts.items.back.name", "&c&lBack"),
            "&7Return to main menu"
        ));
        
        // Pushes the redrawn contents to the client after all setItem calls.
        player.updateInventory();
    }
    
    
    //display gifts in receive mode
    private void displayReceiveMode(Player player) {
        // 21 is three rows of seven, matching the slots array below. handleClaimGift and the
        // next-page check repeat the same number.
        int itemsPerPage = 21;
        // Pulled back to the last page when claims have emptied the page it was on.
        currentPage = Math.min(currentPage, Math.max(0, (giftsList.size() - 1) / itemsPerPage));
        // For example, 30 gifts on page 1 gives startIndex 21 and endIndex min(42, 30) = 30, so 9
        // gifts are shown.
        int startIndex = currentPage * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, giftsList.size());
        
        // Columns 0 and 8 are skipped so the border stays intact. The position in this array, not
        // the raw slot, is what handleClick passes on.
        int[] slots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
        };
        
        // With no gifts, the clamp above keeps currentPage at 0 and endIndex is 0. No arrows
        // appear and the barrier sits at 22, the centre of the grid.
        if (giftsList.isEmpty()) {
            //nothing pending - show that
            List<String> emptyLore = new ArrayList<>();
            emptyLore.add("&8━━━━━━━━━━━━━━━━━━");
            emptyLore.add("&7No gifts waiting for you");
            emptyLore.add("&7Ask your friends to send some!");
            emptyLore.add("&8━━━━━━━━━━━━━━━━━━");
            
            //barrier when empty
            inventory.setItem(22, createItem(
                mat("gifts.items.empty-receive.material", Material.BARRIER),
                txt("gifts.items.empty-receive.name", "&c&lNo Gifts"),
                emptyLore
            ));
        } else {
            //display pending gifts
            for (int i = startIndex; i < endIndex; i++) {
                Gift gift = giftsList.get(i);
                // i - startIndex turns the list index back into a grid position from 0 to 20.
                int slot = slots[i - startIndex];
                inventory.setItem(slot, createGiftItem(gift));
            }
        }
        
        //pagination arrows
        if (currentPage > 0) {
            // 45 and 53 are the bottom corners, over the border. handleClick tests these same
            // literal slots.
            inventory.setItem(45, createItem(Material.ARROW, "&e◄ Previous Page"));
        }
        
        // The next arrow appears only while gifts remain past this page. For example, with 22
        // gifts page 0 ends at 21 < 22, so it shows.
        if (endIndex < giftsList.size()) {
            inventory.setItem(53, createItem(Material.ARROW, "&eNext Page ►"));
        }

        // Has a floor of 1, so an empty list reads "1/1". For example, 42 gifts gives 2 pages and
        // 43 gives 3.
        int totalPages = Math.max(1, (int) Math.ceil((double) giftsList.size() / itemsPerPage));
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&8━━━━━━━━━━━━━━━━━━");
        // The plural "s" is dropped only for exactly one gift.
        infoLore.add("&6✦ &7Pending: &6" + giftsList.size() + " gift" + (giftsList.size() == 1 ? "" : "s"));
        infoLore.add("&e⚡ &7Page: &e" + (currentPage + 1) + "&7/&e" + totalPages);
        infoLore.add("&8━━━━━━━━━━━━━━━━━━");
        infoLore.add("");
        infoLore.add("&7Click a gift to claim it!");
        
        inventory.setItem(40, createItem(
            mat("gifts.items.info.material", Material.COMPASS),
            txt("gifts.items.info.name", "&6&lInfo"),
            infoLore
        ));
        
        //daily gift limit tracker
        int remaining = plugin.getGiftManager().getDailyGiftsRemaining(player.getUniqueId());
        // The remaining count is read from the gift manager on every redraw; it is shown here but
        // only enforced in handleSendGift.
        List<String> limitLore = new ArrayList<>();
        limitLore.add("&8━━━━━━━━━━━━━━━━━━");
        limitLore.add("&7Daily sends remaining: &e" + remaining);
        limitLore.add("&8━━━━━━━━━━━━━━━━━━");
        
        inventory.setItem(48, createItem(
            mat("gifts.items.daily-limit.material", Material.CLOCK),
            txt("gifts.items.daily-limit.name", "&e&lDaily Limit"),
            limitLore
        ));
    }
    
    
    //display friends for sending gifts
    private void displaySendMode(Player player) {
        //load online friends if not cached
        if (onlineFriendsList == null) {
            //get friends list
            plugin.getFriendManager().getFriends(player.getUniqueId())
                .thenAccept(friends -> {
                    // Only friends whose isOnline is true are kept. Their order here fixes which
                    // grid position handleSendGift maps to which friend.
                    this.onlineFriendsList = friends.stream()
                        .filter(Friend::isOnline)
                        .collect(Collectors.toList());
                    
                    //fresh render after friends loaded, unless the player went back to receiving
                    plugin.getScheduler().entity(player, () -> {
                        // The mode is checked again because the player may have clicked the
                        // receive tab while the list loaded. renderSendMode then draws over the
                        // page displayPage already finished.
                        if (mode == Mode.SEND) renderSendMode(player);
                    });
                });
            // Until the callback runs, the page shows only the border, the tabs and the back
            // button.
            return;
        }
        
        //use cached list
        renderSendMode(player);
    }
    
    
    //render send mode UI with friends
    private void renderSendMode(Player player) {
        int[] slots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
        };
        
        if (onlineFriendsList != null && !onlineFriendsList.isEmpty()) {
            // Send mode has no paging: friends after the 21st are neither drawn nor reachable by
            // handleSendGift's index.
            int shownCount = Math.min(21, onlineFriendsList.size());
            for (int i = 0; i < shownCount; i++) {
                Friend friend = onlineFriendsList.get(i);
                inventory.setItem(slots[i], createFriendItem(friend));
            }
        } else {
            //no friends online - show that
            List<String> emptyLore = new ArrayList<>();
            emptyLore.add("&8━━━━━━━━━━━━━━━━━━");
            emptyLore.add("&7No friends online right now");
            emptyLore.add("&7Try again later!");
            emptyLore.add("&8━━━━━━━━━━━━━━━━━━");
            
            // The same centre slot 22 as the receive-mode barrier. It appears both when the list
            // is empty and when it is still null.
            inventory.setItem(22, createItem(
                mat("gifts.items.empty-send.material", Material.BARRIER),
                txt("gifts.items.empty-send.name", "&c&lNo Online Friends"),
                emptyLore
            ));
        }
        
        //instructions
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&8━━━━━━━━━━━━━━━━━━");
        infoLore.add("&7Hold the item you want to gift");
        infoLore.add("&7then click a friend to send!");
        infoLore.add("&8━━━━━━━━━━━━━━━━━━");
        
        inventory.setItem(40, createItem(
            mat("gifts.items.how-to-send.material", Material.PAPER),
            txt("gifts.items.how-to-send.name", "&b&lHow to Send"),
            infoLore
        ));
        
        //daily limit and cooldown
        int remaining = plugin.getGiftManager().getDailyGiftsRemaining(player.getUniqueId());
        // The cooldown is in seconds, and its lore line is added only when it is positive.
        int cooldown = plugin.getGiftManager().getCooldownRemaining(player.getUniqueId());
        
        List<String> limitLore = new ArrayList<>();
        limitLore.add("&8━━━━━━━━━━━━━━━━━━");
        limitLore.add("&7Daily sends remaining: &e" + remaining);
        if (cooldown > 0) {
            limitLore.add("&7Cooldown: &c" + cooldown + "s");
        }
        limitLore.add("&8━━━━━━━━━━━━━━━━━━");
        
        inventory.setItem(48, createItem(
            mat("gifts.items.daily-limit.material", Material.CLOCK),
            txt("gifts.items.daily-limit.name", "&e&lDaily Limit"),
            limitLore
        ));
        
        // A separate update is needed because this can run from the friends callback, after
        // displayPage's own update was already sent.
        player.updateInventory();
    }
    
    
    //create item display for gifts
    private ItemStack createGiftItem(Gift gift) {
        // A gift without a stored item is shown as paper only for display; handleClaimGift still
        // refuses to claim it.
        ItemStack giftItem = gift.getItem();
        if (giftItem == null) {
            giftItem = new ItemStack(Material.PAPER);
        }
        
        // The clone keeps the renamed name and added lore off the stack held by the Gift, which is
        // the one handed over on claim.
        ItemStack display = giftItem.clone();
        ItemMeta meta = display.getItemMeta();
        
        if (meta != null) {
            String senderName = gift.getSenderName() != null ? gift.getSenderName() : "Unknown";
            
            meta.setDisplayName(colorText("&6&lGift from &e" + senderName));
            
            List<String> lore = new ArrayList<>();
            lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
            // The material name becomes readable text; for example, DIAMOND_SWORD shows as
            // "diamond sword".
            lore.add(colorText("&fItem: &7" + giftItem.getType().name().toLowerCase().replace("_", " ")));
            lore.add(colorText("&fAmount: &7" + giftItem.getAmount()));
            
            if (gift.getMessage() != null && !gift.getMessage().isEmpty()) {
                lore.add(colorText("&fMessage: &7\"" + gift.getMessage() + "\""));
            }
            
            lore.add(colorText("&fSent: &7" + gift.getTimeAgo()));
            lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
            // Colouring an empty string gives a blank spacer line above the prompt.
            lore.add(colorText(""));
            lore.add(colorText("&e▶ Click to claim!"));
            
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        
        return display;
    }
    
    
    //create item for friend selection in send mode
    private ItemStack createFriendItem(Friend friend) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        
        if (meta != null) {
            // setHeadOwner is inherited and gets the friend's UUID, so the head can show that
            // player's skin.
            setHeadOwner(meta, friend.getUUID());
            
            meta.setDisplayName(colorText("&a&l" + friend.getName()));
            
            List<String> lore = new ArrayList<>();
            lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
            lore.add(colorText("&7Status: &a● Online"));
            
            // The server line is left out when the friend record has no server.
            if (friend.getServer() != null) {
                lore.add(colorText("&7Server: &b" + friend.getServer()));
            }
            
            lore.add(colorText("&8━━━━━━━━━━━━━━━━━━"));
            lore.add(colorText(""));
            lore.add(colorText("&e▶ Click to send held item!"));
            
            meta.setLore(lore);
            skull.setItemMeta(meta);
        }
        
        return skull;
    }
    
    
    //replace color codes (& to §)
    private String colorText(String text) {
        // Every ampersand is replaced, including those inside sender names and gift messages, so
        // "&c" typed in a message would show as red.
        return text.replace("&", "§");
    }
    
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // The click sound plays for any slot, including empty slots and border panes.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        
        //mode switcher
        if (slot == slot("gifts.items.receive-tab.slot", 3)) {
            mode = Mode.RECEIVE;
            refresh(player); //rebuild for receive mode
            return;
        }
        
        if (slot == slot("gifts.items.send-tab.slot", 5)) {
            mode = Mode.SEND;
            // Setting the cache to null makes displaySendMode fetch a new list of online friends
            // instead of reusing the old one.
            onlineFriendsList = null; //clear cache to refresh friends
            displayPage(player); //full refresh for send mode
            return;
        }
        
        //back button
        if (slot == slot("gifts.items.back.slot", 49)) {
            // Opens the main menu through the GUI manager, replacing this one.
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            return;
        }
        
        //pagination
        if (slot == 45 && currentPage > 0) {
            // This check does not look at mode, so the arrow slot still pages back from send mode
            // if currentPage is above 0.
            currentPage--;
            displayPage(player);
            return;
        }
        
        if (slot == 53 && mode == Mode.RECEIVE) {
            int itemsPerPage = 21;
            // maxPage is the last valid page. For example, 21 gifts gives ceil(1) - 1 = 0 and 22
            // gives 1; with 0 gifts it is -1, so nothing moves.
            int maxPage = (int) Math.ceil((double) giftsList.size() / itemsPerPage) - 1;
            if (currentPage < maxPage) {
                currentPage++;
                displayPage(player);
            }
            return;
        }
        
        //handle based on mode
        int[] slots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
        };
        
        // Only the 21 grid slots reach the handlers. Receive mode adds the page offset to the
        // position, while send mode uses the position directly.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                if (mode == Mode.RECEIVE) {
                    handleClaimGift(player, i);
                } else {
                    handleSendGift(player, i);
                }
                break;
            }
        }
    }
    
    
    //claim a gift
    private void handleClaimGift(Player player, int index) {
        int itemsPerPage = 21;
        // For example, page 1 and grid position 3 give gift 21 + 3 = 24.
        int giftIndex = currentPage * itemsPerPage + index;
        
        // Skips clicks on empty grid slots of a partly filled last page, or on the barrier.
        if (giftIndex >= giftsList.size()) {
            return;
        }
        
        Gift gift = giftsList.get(giftIndex);
        // The stack is captured before the async claim, and the same stack is what gets added to
        // the inventory afterwards.
        ItemStack item = gift.getItem();

        if (item == null) {
            player.sendMessage(colorText("&c&lError! &7Could not retrieve gift item."));
            return;
        }

        // Only a fully occupied inventory is refused here. A stack that fits only partly is
        // handled later by dropping the leftovers at the player's feet.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(colorText("&c&lFull Inventory! &7Make room before claiming."));
            return;
        }
        
        //claim with callback
        plugin.getGiftManager().claimGift(gift.getId(), player.getUniqueId())
            .thenAccept(success -> {
                // The claim result is handed back through the player's scheduler before items,
                // sounds or the inventory view are touched.
                plugin.getScheduler().entity(player, () -> {
                    if (success) {
                        //give item, dropping what no longer fits
                        player.getInventory().addItem(item).values()
                            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                        
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
                        
                        String senderName = gift.getSenderName() != null ? gift.getSenderName() : "Unknown";
                        // Next, the gift is removed from the local list and the page redrawn; if
                        // that emptied the last page, the clamp in displayReceiveMode moves back
                        // one page.
                        player.sendMessage(colorText("&a&lClaimed! &7Gift from &e" + senderName));
                        
                        //rm from list on success
                        giftsList.remove(gift);
                        
                        //refresh screen
                        displayPage(player);
                        
                    } else {
                        // On failure the local list is left as it is, so the gift is still shown
                        // and can be clicked again.
                        player.sendMessage(colorText("&c&lError! &7Could not claim gift."));
                    }
                });
            });
    }
    
    
    //send a gift
    private void handleSendGift(Player player, int index) {
        // Covers a click before the friends list has loaded and a grid position with no friend in
        // it.
        if (onlineFriendsList == null || index >= onlineFriendsList.size()) {
            return;
        }
        
        // The friend is looked up by grid position in the cached list, so the order of
        // onlineFriendsList decides who receives the gift.
        Friend friend = onlineFriendsList.get(index);
        
        //check if player is holding an item to send
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        // An empty hand is checked both as null and as AIR.
        if (heldItem == null || heldItem.getType() == Material.AIR) {
            player.sendMessage(colorText("&c&lNo Item! &7Hold an item to send as a gift."));
            return;
        }
        
        //check cooldown and daily limit
        if (!plugin.getGiftManager().canSendGift(player)) {
            // canSendGift returning false is blamed on the cooldown when one is running; otherwise
            // it is reported as the daily limit.
            int cooldown = plugin.getGiftManager().getCooldownRemaining(player.getUniqueId());
            if (cooldown > 0) {
                player.sendMessage(colorText("&c&lCooldown! &7Wait " + cooldown + " seconds."));
            } else {
                player.sendMessage(colorText("&c&lLimit Reached! &7Daily gift limit hit."));
            }
            return;
        }
        
        //check if item is allowed
        if (!plugin.getGiftManager().isItemAllowed(heldItem)) {
            // The allowed-item check runs after the limit checks and before anything is recorded
            // or taken from the hand.
            player.sendMessage(colorText("&c&lNot Allowed! &7This item cannot be gifted."));
            return;
        }
        
        //record the send
        plugin.getGiftManager().markGiftSent(player.getUniqueId());
        
        //clone before removing
        ItemStack giftItem = heldItem.clone();
        
        //take item right away
        player.getInventory().setItemInMainHand(null);
        
        //send gift with callback
        plugin.getGiftManager().sendGift(player.getUniqueId(), friend.getUUID(), giftItem, "")
            .thenAccept(success -> {
                plugin.getScheduler().entity(player, () -> {
                    // By this point the send has already been counted with markGiftSent and the
                    // held stack removed. Success keeps both. Failure adds the clone back to the
                    // inventory, not necessarily to the main hand.
                    if (success) {
                        //success stuff
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.0f);
                        
                        // After the message, renderSendMode redraws the heads, instructions and
                        // the limit and cooldown at 48 so the counts update, writing over the
                        // existing slots without clearing.
                        player.sendMessage(colorText("&a&lSent! &7Gift sent to &e" + friend.getName()));
                        
                        //notify friend if online
                        Player target = plugin.getServer().getPlayer(friend.getUUID());
                        // getPlayer finds only players on this server, so a friend shown as online
                        // elsewhere gets no chat message from here.
                        if (target != null && target.isOnline()) {
                            target.sendMessage(colorText("&6&lGift! &7You received a gift from &e" + player.getName()));
                            target.playSound(target.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                        }
                        
                        //fresh render
                        renderSendMode(player);
                        
                    } else {
                        //give item back on fail
                        player.getInventory().addItem(giftItem);
                        player.sendMessage(colorText("&c&lError! &7Could not send gift."));
                    }
                });
            });
    }
}

/*
 * Shows a player's pending friend requests in a paged chest menu, switching between requests other
 * players sent to them and requests they sent. buildGUI creates the inventory and loads both lists
 * asynchronously, then displayPage draws one page of up to 21 heads along with arrow, toggle, info
 * and back buttons. handleClick maps a clicked slot back to a request using the same slot table
 * and page offset that drawing used. handleRequestAction then turns that click into a friend
 * accept, deny or cancel command run as the player. currentPage and showingIncoming are the shared
 * view state that each redraw and each click reads.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.models.FriendRequest;
import com.torvovio.utils.ColorScheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class FriendRequestsGUI extends BaseGUI {

    /**
     * Zero-based page index into whichever list is shown; both toggle buttons reset it to 0, so a
     * page number from a longer list is not carried into a shorter one.
     */
    private int currentPage = 0;
    /**
     * Both lists stay null until the lookup in buildGUI completes; handleClick checks them for
     * null, while displayPage assumes both are already set.
     */
    private List<FriendRequest> incomingRequests;
    private List<FriendRequest> outgoingRequests;
    /**
     * Decides which list is drawn and clicked, whose head each item shows (sender or receiver),
     * and which command a click on a head runs.
     */
    private boolean showingIncoming = true;

    public FriendRequestsGUI(FriendsPlugin plugin) {
        super(plugin);
    }

    @Override
    public void buildGUI(Player player) {
        inventory = createInventory(txt("friend-requests.title", "&e&lFriend Requests"),
                invConfig().getInt("friend-requests.size", 54));

        // The outgoing lookup starts only once the incoming one has finished, so both lists are
        // set together. The render is then handed back to the player's own scheduler thread
        // because the futures may finish on another thread. A failed lookup is logged and the
        // player told.
        plugin.getFriendManager().getPendingRequests(player.getUniqueId()).thenCompose(incoming ->
                plugin.getFriendManager().getOutgoingRequests(player.getUniqueId()).thenAccept(outgoing -> {
                    this.incomingRequests = incoming;
                    this.outgoingRequests = outgoing;
                    plugin.getScheduler().entity(player, () -> displayPage(player));
                })
        ).exceptionally(ex -> {
            plugin.getLogger().warning("Could not load friend requests: " + ex.getMessage());
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            return null;
        });
    }

    /**
     * Clearing first is needed because arrows and heads are only set when they apply, so anything
     * left from the previous page or view would otherwise stay visible.
     */
    private void displayPage(Player player) {
        inventory.clear();

        // fill border with theme border
        fillBorder(mat("friend-requests.border", Material.ORANGE_STAINED_GLASS_PANE));

        // get current list based on toggle
        List<FriendRequest> currentList = showingIncoming ? incomingRequests : outgoingRequests;

        // calculate pagination
        int itemsPerPage = 21; // 3 rows of 7 items
        // Example: with 45 requests on page 2, startIndex is 42 and endIndex is min(63, 45) = 45,
        // so three heads land in slots 10, 11 and 12.
        int startIndex = currentPage * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, currentList.size());

        // display requests
        int[] slots = {10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34};

        for (int i = startIndex; i < endIndex; i++) {
            FriendRequest request = currentList.get(i);
            // i - startIndex stays within 0 to 20 because endIndex is capped at startIndex + 21,
            // which matches the length of the slots array.
            int s = slots[i - startIndex];
            inventory.setItem(s, createRequestItem(request, player));
        }

        // pagination controls
        if (currentPage > 0) {
            inventory.setItem(45, createItem(Material.ARROW, "&e◄ Previous Page"));
        }

        // The next arrow appears only when items remain beyond this page; with exactly 21 requests
        // on page 0, endIndex equals the size, so no arrow is drawn.
        if (endIndex < currentList.size()) {
            inventory.setItem(53, createItem(Material.ARROW, "&eNext Page ►"));
        }

        // toggle buttons
        int inSlot = slot("friend-requests.items.incoming.slot", 47);
        List<String> incomingLore = new ArrayList<>();
        incomingLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        // Both toggles show their list's count whichever view is active, so the player can see the
        // other list's size before switching.
        incomingLore.add("&e⚡ &7Incoming: &e" + incomingRequests.size());
        incomingLore.add("&7Requests from others");
        incomingLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        if (showingIncoming) {
            incomingLore.add(" ");
            incomingLore.add("&a✓ &aCurrently viewing");
        } else {
            incomingLore.add(" ");
            incomingLore.add("&e▶ &7Click to view!");
        }
        // The active view's toggle uses the material-active key (default lime dye) and the
        // inactive one uses the plain key (default light gray dye).
        Material incomingMat = showingIncoming
                ? mat("friend-requests.items.incoming.material-active", Material.LIME_DYE)
                : mat("friend-requests.items.incoming.material", Material.LIGHT_GRAY_DYE);
        inventory.setItem(inSlot, createItem(incomingMat,
                txt("friend-requests.items.incoming.name", "&e&lIncoming"),
                incomingLore));

        int outSlot = slot("friend-requests.items.outgoing.slot", 51);
        List<String> outgoingLore = new ArrayList<>();
        outgoingLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        outgoingLore.add("&6⚡ &7Outgoing: &6" + outgoingRequests.size());
        outgoingLore.add("&7Your sent requests");
        outgoingLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        if (!showingIncoming) {
            outgoingLore.add(" ");
            outgoingLore.add("&a✓ &aCurrently viewing");
        } else {
            outgoingLore.add(" ");
            outgoingLore.add("&e▶ &7Click to view!");
        }
        Material outgoingMat = !showingIncoming
                ? mat("friend-requests.items.outgoing.material-active", Material.LIME_DYE)
                : mat("friend-requests.items.outgoing.material", Material.LIGHT_GRAY_DYE);
        inventory.setItem(outSlot, createItem(outgoingMat,
                txt("friend-requests.items.outgoing.name", "&6&lOutgoing"),
                outgoingLore));

        // info display
        int infoSlot = slot("friend-requests.items.info.slot", 49);
        // 22 requests give ceil(22 / 21.0) = 2 pages; an empty list gives 0, which Math.max below
        // shows as Page 1/1.
        int totalPages = (int) Math.ceil(currentList.size() / (double) itemsPerPage);
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        infoLore.add("&eShowing: " + (showingIncoming ? "&eIncoming" : "&6Outgoing"));
        infoLore.add("&7Total: &b" + currentList.size());
        infoLore.add("&7Page: &e" + (currentPage + 1) + "&7/&e" + Math.max(1, totalPages));
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        inventory.setItem(infoSlot, createItem(
                mat("friend-requests.items.info.material", Material.COMPASS),
                txt("friend-requests.items.info.name", "&6&lInfo"),
                infoLore));

        // back button
        int backSlot = slot("friend-requests.items.back.slot", 48);
        inventory.setItem(backSlot, createItem(
                mat("friend-requests.items.back.material", Material.DARK_OAK_DOOR),
                txt("friend-requests.items.back.name", "&c&lBack"),
                "&7Return to main menu"));

        // Slot 22 sits in the middle of the request grid; it is set only when the list is empty,
        // so it never covers a head, and a click on it finds no request at index 11.
        if (currentList.isEmpty()) {
            List<String> emptyLore = new ArrayList<>();
            emptyLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            emptyLore.add("&7No " + (showingIncoming ? "incoming" : "outgoing"));
            emptyLore.add("&7requests at this time");
            emptyLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            inventory.setItem(22, createItem(
                    mat("friend-requests.items.empty.material", Material.BARRIER),
                    txt("friend-requests.items.empty.name", "&cNo Requests"),
                    emptyLore));
        }

        // Pushes the changed slots to the client so the redraw shows without reopening the menu.
        player.updateInventory();
    }

    /**
     * Shows the other party: the sender for incoming requests and the receiver for outgoing ones;
     * the name falls back to "Unknown" when the server has no name for that UUID.
     */
    private ItemStack createRequestItem(FriendRequest request, Player viewer) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        if (meta != null) {
            OfflinePlayer targetPlayer = showingIncoming ? Bukkit.getOfflinePlayer(request.getSenderUUID()) : Bukkit.getOfflinePlayer(request.getReceiverUUID());

            meta.setOwningPlayer(targetPlayer);
            String playerName = targetPlayer.getName() != null ? targetPlayer.getName() : "Unknown";
            meta.setDisplayName(colorText("&e&l" + playerName));

            List<String> lore = new ArrayList<>();
            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");

            // time info
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm");
            // getSentTime is treated as epoch milliseconds and formatted in the server's default
            // time zone and locale.
            String sentTime = dateFormat.format(new Date(request.getSentTime()));
            lore.add("&7Sent: &e" + sentTime);

            // Truncating division: 59 minutes gives hoursAgo 0 and takes the minute branch, 90
            // minutes shows "1 hour", and 50 hours gives 50 / 24 = 2 days.
            long hoursAgo = (System.currentTimeMillis() - request.getSentTime()) / (1000 * 60 * 60);
            if (hoursAgo < 1) {
                long minutesAgo = (System.currentTimeMillis() - request.getSentTime()) / (1000 * 60);
                lore.add("&7Time: &e" + minutesAgo + " minute" + (minutesAgo == 1 ? "" : "s") + " ago");
            } else if (hoursAgo < 24) {
                lore.add("&7Time: &e" + hoursAgo + " hour" + (hoursAgo == 1 ? "" : "s") + " ago");
            } else {
                long daysAgo = hoursAgo / 24;
                lore.add("&7Time: &e" + daysAgo + " day" + (daysAgo == 1 ? "" : "s") + " ago");
            }

            // A message line is added only when the request carries a non-empty message.
            if (request.getMessage() != null && !request.getMessage().isEmpty()) {
                lore.add(" ");
                lore.add("&7Message: &f" + request.getMessage());
            }

            lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
            lore.add(" ");

            // These hints match handleRequestAction: for incoming requests, right-click denies and
            // anything else accepts; for outgoing requests, any click cancels.
            if (showingIncoming) {
                lore.add("&e▶ &aLeft Click: &aAccept");
                lore.add("&e▶ &cRight Click: &cDeny");
            } else {
                lore.add("&e▶ &cClick to cancel request");
            }

            // Color codes are converted line by line after the lore is built, so every line above
            // is written with & codes.
            meta.setLore(lore.stream().map(this::colorText).collect(Collectors.toList()));
            skull.setItemMeta(meta);
        }

        return skull;
    }

    /**
     * Replaces every & with the section sign, so any & in player-supplied text such as a request
     * message is also turned into a formatting code.
     */
    private String colorText(String text) {
        return text.replace("&", "§");
    }

    /**
     * Checks run in a fixed order and each one returns, so the first match wins: the arrows at 45
     * and 53, then the configured toggle and back slots, then the request grid.
     */
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Clicks before both request lists have loaded are ignored.
        if (incomingRequests == null || outgoingRequests == null) return;

        // read dynamic slots from GUI config
        int inSlot = slot("friend-requests.items.incoming.slot", 47);
        int outSlot = slot("friend-requests.items.outgoing.slot", 51);
        int backSlot = slot("friend-requests.items.back.slot", 48);

        // pagination controls (fixed positions)
        if (slot == 45 && currentPage > 0) {
            currentPage--;
            displayPage(player);
            return;
        }

        // Slot 53 is always consumed here, even on the last page, so a click on it never reaches
        // the grid lookup.
        if (slot == 53) {
            List<FriendRequest> currentList = showingIncoming ? incomingRequests : outgoingRequests;
            int itemsPerPage = 21;
            // maxPage example: 42 requests give ceil(2.0) - 1 = 1, so page 1 is the last; an empty
            // list gives -1 and the increment is skipped.
            int maxPage = (int) Math.ceil(currentList.size() / (double) itemsPerPage) - 1;
            if (currentPage < maxPage) {
                currentPage++;
                displayPage(player);
            }
            return;
        }

        // toggle buttons (dynamic slots)
        if (slot == inSlot) {
            // Switching views goes back to the first page, since the old page index may not exist
            // in the other list.
            showingIncoming = true;
            currentPage = 0;
            displayPage(player);
            return;
        }

        if (slot == outSlot) {
            showingIncoming = false;
            currentPage = 0;
            displayPage(player);
            return;
        }

        // back button (dynamic slot)
        if (slot == backSlot) {
            // Back opens a new main menu instance rather than reusing an existing one.
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            return;
        }

        // request interaction
        int[] slots = {10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34};

        // Rebuilds the same view state that displayPage drew from, so a slot maps to the request
        // shown in it.
        List<FriendRequest> currentList = showingIncoming ? incomingRequests : outgoingRequests;
        int itemsPerPage = 21;
        int startIndex = currentPage * itemsPerPage;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                // Example: slot 19 is index 7 in the table, so on page 1 it maps to request 21 + 7
                // = 28.
                int requestIndex = startIndex + i;
                // Grid slots past the last request on the final page hold border-free empty space,
                // and this bound makes clicks on them do nothing.
                if (requestIndex < currentList.size()) {
                    FriendRequest request = currentList.get(requestIndex);
                    handleRequestAction(player, request, clickType);
                }
                // Slots in the table are unique, so the search stops at the first match whether or
                // not it held a request.
                break;
            }
        }
    }

    /**
     * Each action is carried out by running a /friend subcommand as the player, named by the other
     * player's current name, after first closing the menu.
     */
    private void handleRequestAction(Player player, FriendRequest request, ClickType clickType) {
        if (showingIncoming) {
            OfflinePlayer sender = Bukkit.getOfflinePlayer(request.getSenderUUID());
            String senderName = sender.getName() != null ? sender.getName() : "Unknown";

            player.closeInventory();
            // Only right and shift-right clicks deny; every other click type, including shift-left
            // and middle click, accepts.
            if (clickType == ClickType.RIGHT || clickType == ClickType.SHIFT_RIGHT) {
                player.performCommand("friend deny " + senderName);
            } else {
                player.performCommand("friend accept " + senderName);
            }
        } else {
            // outgoing request: click to cancel
            OfflinePlayer receiver = Bukkit.getOfflinePlayer(request.getReceiverUUID());
            String receiverName = receiver.getName() != null ? receiver.getName() : "Unknown";

            player.closeInventory();
            // Outgoing requests offer only cancellation, which is run for any click type.
            player.performCommand("friend cancel " + receiverName);
        }
    }
}

package com.torvovio.gui;

import com.torvovio.FriendsPlugin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Manages all GUI interactions including opening, closing,
 * and handling inventory click events.
 */
public class GUIManager implements Listener {

    private final FriendsPlugin plugin;
    /**
     * UUIDs of players given a GUI through openGUI, used only by closeAllGUIs; click and close
     * routing goes by inventory holder instead.
     */
    private final Set<UUID> openGUIs;

    /**
     * Creates a new GUIManager.
     *
     * @param plugin The main plugin instance
     */
    public GUIManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.openGUIs = new HashSet<>();
    }

    /**
     * Opens a GUI for a player.
     *
     * @param player The player
     * @param gui The GUI to open
     */
    public void openGUI(Player player, BaseGUI gui) {
        if (player == null || gui == null) {
            return;
        }
        // Tracked after opening: opening closes any GUI already open, and that close event removes
        // the player, so tracking first would lose this GUI.
        gui.open(player);
        openGUIs.add(player.getUniqueId());
    }

    /**
     * Closes a GUI for a player.
     *
     * @param player The player
     */
    public void closeGUI(Player player) {
        if (player == null) {
            return;
        }
        // Removed here as well as in the close event; removing twice is harmless.
        openGUIs.remove(player.getUniqueId());
        player.closeInventory();
    }

    /**
     * Gets the currently open GUI for a player.
     *
     * @param player The player
     * @return The open GUI, or null if none
     */
    public BaseGUI getActiveGUI(Player player) {
        if (player == null) {
            return null;
        }
        // The active GUI is taken from the top inventory's holder, not from the tracking set.
        Inventory topInv = player.getOpenInventory().getTopInventory();
        if (topInv != null && topInv.getHolder() instanceof GUIHolder) {
            return ((GUIHolder) topInv.getHolder()).getGUI();
        }
        return null;
    }

    /**
     * Handles inventory click events for all plugin GUIs.
     * Checks if the inventory belongs to a plugin GUI and delegates
     * to the appropriate GUI's handleClick method.
     *
     * @param event The inventory click event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if clicker is a player
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // Check if there's a clicked inventory
        if (event.getClickedInventory() == null) {
            // Clicks outside the window have no clicked inventory.
            return;
        }

        // Check if this is a plugin GUI
        Inventory clicked = event.getClickedInventory();
        // Only clicks inside the GUI's own inventory are handled; plain clicks in the player's
        // inventory below pass through, but shift-clicks and double-clicks there would move items
        // into or out of the GUI, so they are cancelled.
        if (!(clicked.getHolder() instanceof GUIHolder)) {
            if (event.getView().getTopInventory().getHolder() instanceof GUIHolder
                    && (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK)) {
                event.setCancelled(true);
            }
            return;
        }

        // ALWAYS cancel the event for plugin GUIs
        event.setCancelled(true);

        // The event is cancelled before the handler runs, so items stay put even if the handler
        // throws.
        Player player = (Player) event.getWhoClicked();
        GUIHolder holder = (GUIHolder) clicked.getHolder();
        BaseGUI gui = holder.getGUI();

        if (gui != null) {
            // Delegate to the GUI's click handler
            gui.handleClick(event.getSlot(), player, event.getClick());
        }
    }

    /**
     * Handles inventory close events for plugin GUIs.
     * Notifies the GUI that it was closed and updates internal tracking.
     *
     * @param event The inventory close event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Check if closer is a player
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }

        // Check if this is a plugin GUI
        Inventory inv = event.getInventory();
        if (!(inv.getHolder() instanceof GUIHolder)) {
            return;
        }

        Player player = (Player) event.getPlayer();
        GUIHolder holder = (GUIHolder) inv.getHolder();
        BaseGUI gui = holder.getGUI();

        // Notify the GUI that it was closed
        if (gui != null) {
            gui.handleClose(player);
        }

        // Remove from tracking
        openGUIs.remove(player.getUniqueId());
    }

    /**
     * Closes all open GUIs.
     */
    public void closeAllGUIs() {
        // Iterates a copy because closeInventory fires the close event, which removes entries from
        // openGUIs during the loop.
        for (UUID playerId : new HashSet<>(openGUIs)) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.closeInventory();
            }
        }
        // Also drops entries for players who were offline and so were skipped.
        openGUIs.clear();
    }

    /**
     * Gets the plugin instance.
     *
     * @return The plugin instance
     */
    public FriendsPlugin getPlugin() {
        return plugin;
    }
}

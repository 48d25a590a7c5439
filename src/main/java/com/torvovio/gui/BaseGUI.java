package com.torvovio.gui;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Base abstract class for all GUI implementations.
 * Provides common functionality like inventory creation,
 * item creation helpers, and GUI management.
 */
public abstract class BaseGUI {

    protected final FriendsPlugin plugin;
    protected Inventory inventory;
    protected GUIHolder holder;

    /**
     * Creates a new BaseGUI.
     *
     * @param plugin The main plugin instance
     */
    public BaseGUI(FriendsPlugin plugin) {
        this.plugin = plugin;
        // One holder per GUI object; every inventory built through createInventory points back to
        // this GUI through it, which is how GUIManager routes events.
        this.holder = new GUIHolder(this);
    }

    /**
     * Builds the GUI for the specified player.
     * This method should create and populate the inventory.
     *
     * @param player The player viewing the GUI
     */
    public abstract void buildGUI(Player player);

    /**
     * Handles a click event in the GUI.
     *
     * @param slot The slot that was clicked
     * @param player The player who clicked
     * @param clickType The type of click
     */
    public abstract void handleClick(int slot, Player player, ClickType clickType);

    /**
     * Handles the GUI being closed.
     *
     * @param player The player who closed the GUI
     */
    public void handleClose(Player player) {
        // Default implementation - can be overridden
    }

    /**
     * Opens the GUI for a player.
     *
     * @param player The player to open it for
     */
    public void open(Player player) {
        // buildGUI must assign the inventory field, normally via createInventory, or openInventory
        // gets null.
        buildGUI(player);
        player.openInventory(inventory);
    }

    /**
     * Refreshes the GUI content for a player.
     * Called when the GUI needs to update its display.
     *
     * @param player The player viewing the GUI
     */
    public void refresh(Player player) {
        // The player's open view shows the old inventory, so the new layout is copied into it
        // instead of reopening, which keeps the window and cursor in place.
        Inventory oldInventory = inventory;
        buildGUI(player);

        // On the first build there is no old inventory, so the newly built one is simply kept.
        if (oldInventory != null && inventory != null) {
            // Clear and copy items from new inventory to old one
            oldInventory.clear();
            // Copies by slot index up to the new inventory's size, so the rebuilt layout is
            // expected to have the same size as the open one.
            for (int i = 0; i < inventory.getSize(); i++) {
                oldInventory.setItem(i, inventory.getItem(i));
            }
            // The field goes back to the inventory the player is actually viewing.
            this.inventory = oldInventory;
        }
        player.updateInventory();
    }

    /**
     * Gets the inventory for this GUI.
     *
     * @return The inventory
     */
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Creates an inventory with the given title and size.
     *
     * @param title The title of the inventory
     * @param size The size of the inventory
     * @return The created inventory
     */
    protected Inventory createInventory(String title, int size) {
        // Passing the holder lets GUIManager tell plugin inventories apart from others by their
        // holder.
        Inventory inv = Bukkit.createInventory(holder, size, ColorScheme.translateColor(title));
        holder.setInventory(inv);
        return inv;
    }

    /**
     * Gets the GUI holder for this GUI.
     *
     * @return The GUI holder
     */
    public GUIHolder getHolder() {
        return holder;
    }

    // Helper methods for reading the inventory config
    protected FileConfiguration invConfig() {
        return plugin.getConfigManager().getInventoryConfig();
    }

    /**
     * Reads a material name from the inventory config, falling back to the default.
     */
    protected Material mat(String path, Material def) {
        String val = invConfig().getString(path);
        // A missing key gives the default.
        if (val == null) return def;
        try {
            // Upper-casing lets the config use "stone" for STONE; an unknown name falls back to
            // the default instead of throwing.
            return Material.valueOf(val.toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    protected String txt(String path, String def) {
        String val = invConfig().getString(path);
        return val != null ? val : def;
    }

    protected int slot(String path, int def) {
        return invConfig().getInt(path, def);
    }

    /**
     * Absent values give 0, which createItem treats as no custom model data.
     */
    protected int cmd(String path) {
        return invConfig().getInt(path, 0);
    }

    protected ItemStack itemFrom(String basePath, Material defaultMaterial, String defaultName, List<String> lore) {
        Material material = mat(basePath + ".material", defaultMaterial);
        String name = txt(basePath + ".name", defaultName);
        int modelData = cmd(basePath + ".custom-model-data");
        return createItem(material, name, lore, modelData);
    }

    /**
     * Sets the owning player for a skull item meta.
     * Prefers the online player and falls back to an offline player lookup.
     *
     * @param meta The skull item meta
     * @param uuid The UUID of the player (can be null for default head)
     */
    @SuppressWarnings("deprecation")
    protected void setHeadOwner(SkullMeta meta, UUID uuid) {
        // A null UUID leaves the default head.
        if (meta == null || uuid == null) return;
        Player online = Bukkit.getPlayer(uuid);
        meta.setOwningPlayer(online != null ? online : Bukkit.getOfflinePlayer(uuid));
    }

    /**
     * Creates a simple item with a name.
     *
     * @param material The material
     * @param name The display name
     * @return The created ItemStack
     */
    protected ItemStack createItem(Material material, String name) {
        return createItem(material, name, new ArrayList<>());
    }

    /**
     * Creates an item with a name and lore.
     *
     * @param material The material
     * @param name The display name
     * @param lore The lore lines
     * @return The created ItemStack
     */
    protected ItemStack createItem(Material material, String name, List<String> lore) {
        return createItem(material, name, lore, 0);
    }

    /**
     * Creates an item with a name, lore, and custom model data.
     *
     * @param material The material
     * @param name The display name
     * @param lore The lore lines
     * @param customModelData The custom model data (0 for none)
     * @return The created ItemStack
     */
    protected ItemStack createItem(Material material, String name, List<String> lore, int customModelData) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // Materials with no meta, such as AIR, come back as a bare stack with no name or lore.
        if (meta != null) {
            // Set display name
            meta.setDisplayName(ColorScheme.translateColor(name));

            // Set lore (only if not empty)
            if (lore != null && !lore.isEmpty()) {
                // Each lore line is colour-translated separately; an empty or null list leaves any
                // lore unset.
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(ColorScheme.translateColor(line));
                }
                meta.setLore(coloredLore);
            }

            // Set custom model data if specified
            if (customModelData > 0) {
                meta.setCustomModelData(customModelData);
            }

            // Edits to the meta take effect only once written back to the stack.
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Creates an item with a name and lore from varargs.
     *
     * @param material The material
     * @param name The display name
     * @param lore The lore lines
     * @return The created ItemStack
     */
    protected ItemStack createItem(Material material, String name, String... lore) {
        List<String> loreList = new ArrayList<>();
        // A null varargs array is treated as no lore.
        if (lore != null) {
            for (String line : lore) {
                loreList.add(line);
            }
        }
        return createItem(material, name, loreList);
    }

    /**
     * Sets a filler glass pane in the specified slots.
     *
     * @param slots Array of slots to fill
     * @param glassType The type of glass pane to use
     */
    protected void setFillerGlass(int[] slots, Material glassType) {
        // The single-space name hides the material's default name on the pane.
        ItemStack glass = createItem(glassType, " ");
        for (int slot : slots) {
            // Slots past the end are skipped; only the upper bound is checked.
            if (slot < inventory.getSize()) {
                inventory.setItem(slot, glass);
            }
        }
    }

    /**
     * Fills the border of the inventory with glass panes.
     *
     * @param glassType The type of glass pane to use
     */
    protected void fillBorder(Material glassType) {
        ItemStack glass = createItem(glassType, " ");
        // Assumes rows of 9. For size 27: top 0-8, bottom 18-26, sides 9/17.
        int size = inventory.getSize();

        // Top and bottom rows
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, glass);
        }
        // For a one-row inventory this rewrites the same row as the top.
        for (int i = size - 9; i < size; i++) {
            inventory.setItem(i, glass);
        }

        // Left and right columns
        for (int i = 9; i < size - 9; i += 9) {
            inventory.setItem(i, glass);
            if (i + 8 < size) {
                inventory.setItem(i + 8, glass);
            }
        }
    }

}

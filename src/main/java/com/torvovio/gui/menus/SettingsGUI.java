/*
 * Builds a settings menu whose item slots, materials and names are read from configuration keys
 * with built-in fallbacks, and routes clicks to the privacy or notification submenus, a reset
 * action, or back to the main menu. buildGUI creates the inventory at once but fills it only after
 * the player's settings finish loading asynchronously. handleClick recomputes the same four slot
 * numbers from the same keys and defaults, so both methods must change together. The settings
 * field is shared state: it is set when loading completes and replaced on reset.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.models.PlayerSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Settings and preferences GUI
 * Sub-menus for different settings categories
 */
public class SettingsGUI extends BaseGUI {
    
    /**
     * Stays null until the load callback in buildGUI runs; a reset overwrites it with a freshly
     * constructed default object.
     */
    private PlayerSettings settings;
    
    public SettingsGUI(FriendsPlugin plugin) {
        super(plugin);
    }
    
    @Override
    public void buildGUI(Player player) {
        // The size falls back to 54 (six rows of nine) when the configuration has no value.
        inventory = createInventory(txt("settings-menu.title", "&c&lSettings"), invConfig().getInt("settings-menu.size", 54));
        
        // Load settings
        plugin.getSettingsManager().getSettings(player.getUniqueId())
            .thenAccept(loadedSettings -> {
                settings = loadedSettings;
                // Item building is handed to the plugin scheduler for this player instead of
                // running inside the completion callback, so the inventory stays empty until the
                // settings have loaded.
                plugin.getScheduler().entity(player, () -> buildSettingsItems(player));
            });
    }
    
    private void buildSettingsItems(Player player) {
        // Fill border
        fillBorder(mat("settings-menu.border", Material.RED_STAINED_GLASS_PANE));
        
        // These keys and defaults must match those in handleClick, or a click lands on a slot the
        // dispatcher no longer recognises.
        int privacySlot = slot("settings-menu.items.privacy.slot", 20);
        int notifSlot = slot("settings-menu.items.notifications.slot", 24);
        int resetSlot = slot("settings-menu.items.reset.slot", 40);
        int backSlot = slot("settings-menu.items.back.slot", 49);
        
        // Privacy Settings
        List<String> privacyLore = new ArrayList<>();
        privacyLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        privacyLore.add("&e⚙ Privacy Settings");
        privacyLore.add(" ");
        privacyLore.add("&7Configure who can interact");
        privacyLore.add("&7with you and your privacy");
        privacyLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        privacyLore.add(" ");
        privacyLore.add("&e▶ &7Click to configure!");
        
        // Lore lines keep '&' colour codes; createItem receives them exactly as written here.
        inventory.setItem(privacySlot, createItem(mat("settings-menu.items.privacy.material", Material.IRON_DOOR), txt("settings-menu.items.privacy.name", "&6&lPrivacy Settings"), privacyLore));
        
        // Notification Settings
        List<String> notifLore = new ArrayList<>();
        notifLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        notifLore.add("&e⚙ Notification Settings");
        notifLore.add(" ");
        notifLore.add("&7Configure what notifications");
        notifLore.add("&7you want to receive");
        notifLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        notifLore.add(" ");
        notifLore.add("&e▶ &7Click to configure!");
        
        inventory.setItem(notifSlot, createItem(mat("settings-menu.items.notifications.material", Material.BELL), txt("settings-menu.items.notifications.name", "&e&lNotification Settings"), notifLore));
        
        // Reset Settings
        List<String> resetLore = new ArrayList<>();
        resetLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        resetLore.add("&c⚠ Reset all settings");
        resetLore.add("&7to default values");
        resetLore.add(" ");
        resetLore.add("&c&lWARNING:");
        resetLore.add("&7This cannot be undone!");
        resetLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        resetLore.add(" ");
        resetLore.add("&e▶ &cClick to reset!");
        
        inventory.setItem(resetSlot, createItem(mat("settings-menu.items.reset.material", Material.LAVA_BUCKET), txt("settings-menu.items.reset.name", "&c&lReset Settings"), resetLore));
        
        // Back Button
        inventory.setItem(backSlot, createItem(mat("settings-menu.items.back.material", Material.DARK_OAK_DOOR), txt("settings-menu.items.back.name", "&c&lBack"), "&7Return to main menu"));
        
        // Items are placed after buildGUI has already returned, so the client view is refreshed
        // explicitly.
        player.updateInventory();
    }
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Slots are read again on each click rather than cached, so a configuration change is seen
        // by the next click.
        int privacySlot = slot("settings-menu.items.privacy.slot", 20);
        int notifSlot = slot("settings-menu.items.notifications.slot", 24);
        int resetSlot = slot("settings-menu.items.reset.slot", 40);
        int backSlot = slot("settings-menu.items.back.slot", 49);
        // Branches are tested in order, so if two configured slots collide, the earlier one wins;
        // for example, privacy and reset both at 20 opens privacy and never resets.
        if (slot == privacySlot) {
            // Open privacy settings
            plugin.getGUIManager().openGUI(player, new PrivacySettingsGUI(plugin));
            
        } else if (slot == notifSlot) {
            // Open notification settings
            plugin.getGUIManager().openGUI(player, new NotificationSettingsGUI(plugin));
            
        } else if (slot == resetSlot) {
            // Reset to defaults
            settings = new PlayerSettings(player.getUniqueId());
            // The new default object is saved first, then its private-message value is passed to
            // the message manager, so both hold the same flag after the reset.
            plugin.getSettingsManager().saveSettings(settings);
            plugin.getMessageManager().updateMessagingFlag(player.getUniqueId(), settings.isPrivateMessagesEnabled());
            
            // The '§' colour code is used directly because this text goes straight to sendMessage
            // without '&' translation here.
            player.sendMessage("§a✓ Settings reset to defaults!");
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            
            // Runs after the save call returns, without waiting on the save itself.
            refresh(player);
            
        } else if (slot == backSlot) {
            // A new main-menu instance is created on each click.
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
        }
    }
}

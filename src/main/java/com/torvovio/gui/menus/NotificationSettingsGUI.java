/*
 * Shows seven on/off notification and chat preferences for the viewing player and flips one per
 * click. buildGUI only creates the inventory and requests the player's settings asynchronously;
 * once they arrive they are stored in settings and displaySettings draws the border, toggles, info
 * and back button on the player's scheduler. Each toggle click changes that same settings object,
 * passes it to saveSettings and redraws the whole view from it; the back slot opens SettingsGUI.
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
 * Notification settings GUI
 */
public class NotificationSettingsGUI extends BaseGUI {

    /**
     * Null until the async load finishes; handleClick ignores clicks before then.
     */
    private PlayerSettings settings;

    public NotificationSettingsGUI(FriendsPlugin plugin) {
        super(plugin);
    }

    @Override
    public void buildGUI(Player player) {
        // Only the empty inventory is visible until the settings load, because all drawing happens
        // in displaySettings.
        inventory = createInventory(txt("notifications.title", "&e&lNotifications"),
                invConfig().getInt("notifications.size", 54));

        // Load player settings
        plugin.getSettingsManager().getSettings(player.getUniqueId()).thenAccept(loadedSettings -> {
            // Assigned before the redraw is scheduled so that displaySettings and handleClick both
            // see the loaded object.
            this.settings = loadedSettings;
            plugin.getScheduler().entity(player, () -> displaySettings(player));
        });
    }

    /**
     * Reads settings without a null check, so it is called only after the load has stored it: from
     * the load callback, and from saveAndRefresh, which handleClick reaches only once settings is
     * set.
     */
    private void displaySettings(Player player) {
        // Fill border
        fillBorder(mat("notifications.border", Material.YELLOW_STAINED_GLASS_PANE));

        // Notification toggles
        buildToggle(slot("notifications.items.friend-join.slot", 19),
                "Friend Join", "Notify when friends join the server",
                settings.isFriendJoinNotifications(),
                mat("notifications.items.friend-join.material", Material.LIME_DYE));

        buildToggle(slot("notifications.items.friend-leave.slot", 21),
                "Friend Leave", "Notify when friends leave the server",
                settings.isFriendLeaveNotifications(),
                mat("notifications.items.friend-leave.material", Material.ORANGE_DYE));

        buildToggle(slot("notifications.items.friend-requests.slot", 23),
                "Friend Requests", "Notify when you receive friend requests",
                settings.isRequestNotifications(),
                mat("notifications.items.friend-requests.material", Material.WRITABLE_BOOK));

        buildToggle(slot("notifications.items.party-invites.slot", 25),
                "Party Invites", "Notify when you receive party invites",
                settings.isPartyNotifications(),
                mat("notifications.items.party-invites.material", Material.NETHER_STAR));

        buildToggle(slot("notifications.items.party-chat.slot", 31),
                "Party Chat", "Receive messages from party members",
                settings.isPartyChatEnabled(),
                mat("notifications.items.party-chat.material", Material.PAPER));

        buildToggle(slot("notifications.items.friend-chat.slot", 29),
                "Friend Chat", "Receive friend-chat broadcasts",
                settings.isFriendChatEnabled(),
                mat("notifications.items.friend-chat.material", Material.WRITABLE_BOOK));

        buildToggle(slot("notifications.items.sound-effects.slot", 33),
                "Sound Effects", "Play sound effects for notifications",
                settings.isSoundEffectsEnabled(),
                mat("notifications.items.sound-effects.material", Material.NOTE_BLOCK));

        // Info
        List<String> infoLore = new ArrayList<>();
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        infoLore.add("&7Configure which notifications");
        infoLore.add("&7you want to receive.");
        infoLore.add(" ");
        infoLore.add("&7Disabling notifications will");
        infoLore.add("&7prevent chat messages but");
        infoLore.add("&7won't affect functionality.");
        infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");

        inventory.setItem(slot("notifications.items.info.slot", 40), createItem(
                mat("notifications.items.info.material", Material.BOOK),
                txt("notifications.items.info.name", "&6&lInfo"),
                infoLore
        ));

        // Back button
        inventory.setItem(slot("notifications.items.back.slot", 49), createItem(
                mat("notifications.items.back.material", Material.DARK_OAK_DOOR),
                txt("notifications.items.back.name", "&c&lBack"),
                "&7Return to settings"
        ));

        player.updateInventory();
    }

    /**
     * Draws one toggle: the title is bold green when enabled and bold red otherwise, and the lore
     * shows the status and offers the opposite action; for enabled false and name Friend Join the
     * title is '&c&lFriend Join' and the last line offers to enable.
     */
    private void buildToggle(int slot, String name, String description, boolean enabled, Material material) {
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add("&7" + description);
        lore.add(" ");
        lore.add("&7Status: " + (enabled ? "&a✓ Enabled" : "&c✗ Disabled"));
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add(" ");
        lore.add("&e▶ &7Click to " + (enabled ? "&cdisable" : "&aenable") + "!");

        String color = enabled ? "&a" : "&c";
        inventory.setItem(slot, createItem(material, color + "&l" + name, lore));
    }

    /**
     * Slots are read from config on each click and tested in a fixed order, so with duplicate
     * configured slots only the first match toggles; clicks on other slots do nothing and play no
     * sound.
     */
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Clicks before the settings have loaded are ignored.
        if (settings == null) return;
        if (slot == slot("notifications.items.friend-join.slot", 19)) {
            // Each branch flips the value in place; the change exists only in this shared object
            // until saveAndRefresh passes it to saveSettings.
            settings.setFriendJoinNotifications(!settings.isFriendJoinNotifications());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.friend-leave.slot", 21)) {
            settings.setFriendLeaveNotifications(!settings.isFriendLeaveNotifications());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.friend-requests.slot", 23)) {
            settings.setRequestNotifications(!settings.isRequestNotifications());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.party-invites.slot", 25)) {
            settings.setPartyNotifications(!settings.isPartyNotifications());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.party-chat.slot", 31)) {
            settings.setPartyChatEnabled(!settings.isPartyChatEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.friend-chat.slot", 29)) {
            settings.setFriendChatEnabled(!settings.isFriendChatEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.sound-effects.slot", 33)) {
            settings.setSoundEffectsEnabled(!settings.isSoundEffectsEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("notifications.items.back.slot", 49)) {
            plugin.getGUIManager().openGUI(player, new SettingsGUI(plugin));
        }
    }

    /**
     * Persists the changed object, plays a full-volume click and redraws every item from settings,
     * so the toggled button shows its new state at once; the border and static items are drawn
     * again as well.
     */
    private void saveAndRefresh(Player player) {
        plugin.getSettingsManager().saveSettings(settings);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        displaySettings(player);
    }
}

/*
 * Shows a player's privacy preferences as four on/off toggles plus a three-way selector for who
 * may send friend requests. buildGUI loads the settings asynchronously into a shared field, then
 * draws them on the player's scheduler; handleClick changes that same object, saves it and
 * redraws. Slot keys and defaults are read both when drawing and when handling clicks, so they
 * must stay identical in both places.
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

public class PrivacySettingsGUI extends BaseGUI {
    /**
     * The settings object that toggles flip in place and saveAndRefresh persists.
     */
    private PlayerSettings settings;
    
    public PrivacySettingsGUI(FriendsPlugin plugin) {
        super(plugin);
    }
    
    @Override
    public void buildGUI(Player player) {
        // Title and size come from config, defaulting to 54 slots, which holds every default
        // position up to the back button at 49.
        inventory = createInventory(
            txt("privacy.title", "&6&lPrivacy Settings"), 
            invConfig().getInt("privacy.size", 54)
        );
        
        // settings stays null until this future completes, so handleClick ignores a click that
        // arrives before loading finishes.
        plugin.getSettingsManager().getSettings(player.getUniqueId()).thenAccept(loadedSettings -> {
            // handleClick edits the object assigned here, so later saves carry every change made
            // in this menu.
            settings = loadedSettings;
            // Drawing is moved onto the player's scheduler because the future's callback may run
            // on whichever thread completed it.
            plugin.getScheduler().entity(player, () -> displaySettings(player));
        });
    }
    
    private void displaySettings(Player player) {
        // The border goes first; any item placed later in a slot the border used replaces it.
        fillBorder(mat("privacy.border", Material.ORANGE_STAINED_GLASS_PANE));
        
        // Friend Requests Toggle
        buildToggle(
            slot("privacy.items.friend-requests.slot", 19),
            "Friend Requests",
            "Allow players to send you friend requests",
            settings.isFriendRequestsEnabled(),
            mat("privacy.items.friend-requests.material-on", Material.PLAYER_HEAD),
            mat("privacy.items.friend-requests.material-off", Material.BARRIER)
        );
        
        // Party Invites Toggle
        buildToggle(
            slot("privacy.items.party-invites.slot", 21),
            "Party Invites",
            "Allow friends to invite you to parties",
            settings.isPartyInvitesEnabled(),
            mat("privacy.items.party-invites.material-on", Material.DIAMOND),
            mat("privacy.items.party-invites.material-off", Material.BARRIER)
        );
        
        // Private Messages Toggle
        buildToggle(
            slot("privacy.items.private-messages.slot", 23),
            "Private Messages",
            "Allow friends to send you private messages",
            settings.isPrivateMessagesEnabled(),
            mat("privacy.items.private-messages.material-on", Material.PAPER),
            mat("privacy.items.private-messages.material-off", Material.BARRIER)
        );
        
        // Show Online Status Toggle
        buildToggle(
            slot("privacy.items.online-status.slot", 25),
            "Show Online Status",
            "Let friends see when you're online",
            settings.isShowOnlineStatus(),
            mat("privacy.items.online-status.material-on", Material.LIME_DYE),
            mat("privacy.items.online-status.material-off", Material.GRAY_DYE)
        );
        
        // Friend Request Permission Selector
        buildPermissionSelector(slot("privacy.items.request-permission.slot", 31));
        
        // Back button
        inventory.setItem(slot("privacy.items.back.slot", 49), createItem(
            mat("privacy.items.back.material", Material.DARK_OAK_DOOR),
            txt("privacy.items.back.name", "&c&lBack"),
            "&7Return to settings"
        ));
        
        player.updateInventory();
    }
    
    /**
     * The state chooses both material and title colour, e.g. friend requests enabled gives a
     * player head titled in green, disabled a barrier titled in red, and the hint offers the
     * opposite action.
     */
    private void buildToggle(int slot, String name, String description, boolean enabled, Material enabledMat, Material disabledMat) {
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add("&7" + description);
        lore.add(" ");
        lore.add("&7Status: " + (enabled ? "&a✓ Enabled" : "&c✗ Disabled"));
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add(" ");
        lore.add("&e▶ &7Click to " + (enabled ? "&cdisable" : "&aenable") + "!");
        
        Material material = enabled ? enabledMat : disabledMat;
        String color = enabled ? "&a" : "&c";
        inventory.setItem(slot, createItem(material, color + "&l" + name, lore));
    }
    
    /**
     * The current choice gets a green tick and the other two are indented, so exactly one of the
     * three lines is marked.
     */
    private void buildPermissionSelector(int slot) {
        PlayerSettings.FriendRequestPermission perm = settings.getFriendRequestPermission();
        
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add("&7Who can send you");
        lore.add("&7friend requests?");
        lore.add(" ");
        lore.add((perm == PlayerSettings.FriendRequestPermission.EVERYONE ? "&a✓ " : "&7  ") + "&eEveryone");
        lore.add((perm == PlayerSettings.FriendRequestPermission.FRIENDS_OF_FRIENDS ? "&a✓ " : "&7  ") + "&eFriends of Friends");
        lore.add((perm == PlayerSettings.FriendRequestPermission.NOBODY ? "&a✓ " : "&7  ") + "&eNobody");
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add(" ");
        lore.add("&e▶ &7Click to cycle!");
        
        inventory.setItem(slot, createItem(
            mat("privacy.items.request-permission.material", Material.COMPARATOR),
            txt("privacy.items.request-permission.name", "&d&lRequest Permission"),
            lore
        ));
    }
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        if (settings == null) return;
        if (slot == slot("privacy.items.friend-requests.slot", 19)) {
            settings.setFriendRequestsEnabled(!settings.isFriendRequestsEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("privacy.items.party-invites.slot", 21)) {
            settings.setPartyInvitesEnabled(!settings.isPartyInvitesEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("privacy.items.private-messages.slot", 23)) {
            settings.setPrivateMessagesEnabled(!settings.isPrivateMessagesEnabled());
            // Keep the message manager's flag in sync
            plugin.getMessageManager().updateMessagingFlag(player.getUniqueId(), settings.isPrivateMessagesEnabled());
            saveAndRefresh(player);
        } else if (slot == slot("privacy.items.online-status.slot", 25)) {
            settings.setShowOnlineStatus(!settings.isShowOnlineStatus());
            saveAndRefresh(player);
        } else if (slot == slot("privacy.items.request-permission.slot", 31)) {
            // Each click cycles and saves, so three clicks bring the setting back to where it
            // started.
            cyclePermission();
            saveAndRefresh(player);
        } else if (slot == slot("privacy.items.back.slot", 49)) {
            // Back leaves without saving because every change was already saved when it was
            // clicked.
            plugin.getGUIManager().openGUI(player, new SettingsGUI(plugin));
        }
    }
    
    /**
     * Rotates EVERYONE to FRIENDS_OF_FRIENDS to NOBODY and back to EVERYONE; any other enum value
     * is left unchanged.
     */
    private void cyclePermission() {
        PlayerSettings.FriendRequestPermission current = settings.getFriendRequestPermission();
        switch (current) {
            case EVERYONE -> settings.setFriendRequestPermission(PlayerSettings.FriendRequestPermission.FRIENDS_OF_FRIENDS);
            case FRIENDS_OF_FRIENDS -> settings.setFriendRequestPermission(PlayerSettings.FriendRequestPermission.NOBODY);
            case NOBODY -> settings.setFriendRequestPermission(PlayerSettings.FriendRequestPermission.EVERYONE);
            default -> { }
        }
    }
    
    /**
     * Saves the whole settings object, plays a click, then redraws in place from the updated
     * object so status text and materials show the change at once.
     */
    private void saveAndRefresh(Player player) {
        plugin.getSettingsManager().saveSettings(settings);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        displaySettings(player);
    }
}

// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): a human with an inventory and an open inventory view.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    /** Opens the inventory (closing, with its close event, whatever was open) and returns the new view. */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open inventory (firing InventoryCloseEvent), leaving the player's own inventory view. */
    void closeInventory();
}

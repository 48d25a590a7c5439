// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): a player's 36 storage slots (0-8 the hotbar) plus armour and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    int storageSize() { return 36; }

    /** Never null: an empty hand holds air. */
    public ItemStack getItemInMainHand() {
        // Always hotbar slot 0 here; Bukkit uses the selected slot.
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }
}

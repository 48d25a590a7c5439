package com.torvovio.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as a plugin GUI and points back to the GUI that built it, so GUIManager can
 * route click and close events.
 */
public class GUIHolder implements InventoryHolder {

    private final BaseGUI gui;
    /**
     * Null until setInventory is called, so getInventory returns null before then.
     */
    private Inventory inventory;

    public GUIHolder(BaseGUI gui) {
        this.gui = gui;
    }

    /**
     * Set by BaseGUI.createInventory, since the inventory is created with this holder already in
     * hand.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        // Null if read before BaseGUI.createInventory has set it.
        return inventory;
    }

    public BaseGUI getGUI() {
        return gui;
    }
}

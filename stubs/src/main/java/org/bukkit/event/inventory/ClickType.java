// Stand-in for the Bukkit API (org.bukkit.event.inventory.ClickType): how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Bukkit has more click types, such as MIDDLE, NUMBER_KEY and DROP.
     */
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK
}

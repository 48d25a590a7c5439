// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): numbered slots of item stacks, with a holder and a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    public InventoryHolder getHolder() { return holder; }

    /** The stack in the slot (changes to it show in the inventory), or null when empty. */
    public ItemStack getItem(int index) { return items[index]; }

    /** Stores a copy; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /** The slots addItem and firstEmpty use: all of them here; the player's 36 storage slots. */
    int storageSize() { return items.length; }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < stacks.length; a++) {
            int amount = stacks[a].getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack slot = items[i];
                if (slot != null && slot.isSimilar(stacks[a])) {
                    // Every stack is capped at ItemStack.MAX_STACK here; Bukkit caps it by the
                    // item type's own maximum stack size.
                    int moved = Math.min(amount, ItemStack.MAX_STACK - slot.getAmount());
                    slot.setAmount(slot.getAmount() + Math.max(0, moved));
                    amount -= Math.max(0, moved);
                }
            }
            for (int i = firstEmpty(); i >= 0 && amount > 0; i = firstEmpty()) {
                items[i] = stacks[a].clone();
                items[i].setAmount(Math.min(amount, ItemStack.MAX_STACK));
                amount -= items[i].getAmount();
            }
            if (amount > 0) {
                ItemStack rest = stacks[a].clone();
                rest.setAmount(amount);
                left.put(a, rest);
            }
        }
        return left;
    }
}

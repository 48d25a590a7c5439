package com.torvovio.models;

import org.bukkit.Material;

/**
 * One wishlist row: a material + amount this player wants, plus a
 * free-text note.
 */
public class WishlistEntry {

    private final Material material;
    private final int amount;
    private final String note;
    private final long addedAt;

    /**
     * Nothing is validated: material and note may be null and amount may be zero or negative.
     */
    public WishlistEntry(Material material, int amount, String note, long addedAt) {
        this.material = material;
        this.amount = amount;
        this.note = note;
        // Expected to be epoch millis like the other timestamps; it is stored as given.
        this.addedAt = addedAt;
    }

    public Material getMaterial() {
        return material;
    }

    public int getAmount() {
        return amount;
    }

    /** @return free-text note */
    public String getNote() {
        return note;
    }

    /** @return time when this entry was added */
    public long getAddedAt() {
        return addedAt;
    }
}

package com.torvovio.models;

import java.util.Collections;
import java.util.List;

/**
 * One trust tier: its minimum points, display and granted perks.
 */
public class TrustTier {

    private final String id;
    private final int min;
    private final String color;
    private final String display;
    private final List<String> perks;

    public TrustTier(String id, int min, String color, String display, List<String> perks) {
        this.id = id;
        // Min is the lowest point total for this tier; ordering among tiers is kept by the caller.
        this.min = min;
        this.color = color;
        this.display = display;
        // A null list becomes an immutable empty list, so hasPerk never throws on null.
        this.perks = perks == null ? Collections.emptyList() : perks;
    }

    public String getId() {
        return id;
    }

    public int getMin() {
        return min;
    }

    public String getColor() {
        return color;
    }

    public String getDisplay() {
        return display;
    }

    public List<String> getPerks() {
        return perks;
    }

    /**
     * @param key perk name
     * @return true if this tier grants the perk
     */
    public boolean hasPerk(String key) {
        // Exact, case-sensitive match on the perk string.
        return perks.contains(key);
    }
}

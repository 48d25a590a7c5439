// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): an item's display name, lore and custom model data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Bukkit's ItemMeta is an interface whose instances come from the item factory; this stub is a
 * concrete class that holds only display name, lore and custom model data.
 */
public class ItemMeta implements Cloneable, ConfigurationSerializable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    /** A copy of the lore lines, or null when there are none. */
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public void setCustomModelData(Integer data) { customModelData = data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", this instanceof SkullMeta ? "SKULL" : "UNSPECIFIC");
        if (displayName != null) map.put("display-name", displayName);
        if (hasLore()) map.put("lore", getLore());
        if (customModelData != null) map.put("custom-model-data", customModelData);
        return map;
    }

    /** Rebuilds what serialize wrote. */
    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> args) {
        ItemMeta meta = "SKULL".equals(args.get("meta-type")) ? new SkullMeta() : new ItemMeta();
        meta.displayName = (String) args.get("display-name");
        meta.setLore((List<String>) args.get("lore"));
        meta.customModelData = (Integer) args.get("custom-model-data");
        if (meta instanceof SkullMeta skull) skull.setOwner((String) args.get("skull-owner"));
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && m.serialize().equals(serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }
}

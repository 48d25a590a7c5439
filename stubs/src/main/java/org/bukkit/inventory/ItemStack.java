// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): an amount of one material with optional meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    static final int MAX_STACK = 64;
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta (fresh when none was set); null for air. Changes apply only through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type.isAir()) return null;
        // Bukkit hands out a type-specific meta for many materials, such as potions and books;
        // this stub makes a SkullMeta only for PLAYER_HEAD and a plain ItemMeta for every other
        // type.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public boolean hasItemMeta() {
        return meta != null && meta.serialize().size() > 1;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.hasItemMeta() ? o.meta : null, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")),
            args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof ItemMeta m) item.setItemMeta(m);
        return item;
    }
}

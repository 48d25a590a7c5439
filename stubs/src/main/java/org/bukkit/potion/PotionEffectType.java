// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): the effect types the plug-in names (pre-1.20.5 names).
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED", "speed");
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType("FAST_DIGGING", "haste");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION", "regeneration");
    public static final PotionEffectType DAMAGE_RESISTANCE = new PotionEffectType("DAMAGE_RESISTANCE", "resistance");
    public static final PotionEffectType LUCK = new PotionEffectType("LUCK", "luck");
    /**
     * Only these five types exist here, so getByName and getByKey give null for any other type
     * Bukkit knows, such as POISON.
     */
    private static final PotionEffectType[] VALUES = {SPEED, FAST_DIGGING, REGENERATION, DAMAGE_RESISTANCE, LUCK};

    private final String name;
    private final NamespacedKey key;

    private PotionEffectType(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    /** The legacy name, e.g. DAMAGE_RESISTANCE. */
    public String getName() { return name; }

    public static PotionEffectType[] values() { return VALUES.clone(); }

    public static PotionEffectType getByKey(NamespacedKey key) {
        for (PotionEffectType t : VALUES) {
            if (t.key.equals(key)) return t;
        }
        return null;
    }

    /** By legacy name, ignoring case; null when unknown. */
    public static PotionEffectType getByName(String name) {
        for (PotionEffectType t : VALUES) {
            if (t.name.equalsIgnoreCase(name)) return t;
        }
        return null;
    }
}

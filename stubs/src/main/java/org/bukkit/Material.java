// Stand-in for the Bukkit API (org.bukkit.Material): the item types the plug-in names.
package org.bukkit;

import java.util.Locale;

/**
 * Only these constants exist, so values() and matchMaterial cover far fewer types than Bukkit's
 * Material.
 */
public enum Material {
    AIR, ARROW, BARRIER, BEACON, BEDROCK, BELL, BLACK_STAINED_GLASS_PANE, BOOK, BREWING_STAND, CAKE,
    CHAIN_COMMAND_BLOCK, CHEST, CLOCK, COMMAND_BLOCK, COMMAND_BLOCK_MINECART, COMPARATOR, COMPASS, COPPER_BLOCK,
    DARK_OAK_DOOR, DEBUG_STICK, DIAMOND, EMERALD, ENCHANTED_BOOK, ENDER_CHEST, ENDER_EYE, ENDER_PEARL,
    EXPERIENCE_BOTTLE, GHAST_TEAR, GOLDEN_HELMET, GOLDEN_PICKAXE, GOLD_BLOCK, GOLD_INGOT, GRAY_CONCRETE, GRAY_DYE,
    GRAY_STAINED_GLASS_PANE, IRON_BLOCK, IRON_CHESTPLATE, IRON_DOOR, IRON_INGOT, JIGSAW, KNOWLEDGE_BOOK,
    LAVA_BUCKET, LIGHT_BLUE_STAINED_GLASS_PANE, LIGHT_GRAY_DYE, LIME_CONCRETE, LIME_DYE,
    MAGENTA_STAINED_GLASS_PANE, NAME_TAG, NETHER_STAR, NOTE_BLOCK, ORANGE_DYE, ORANGE_STAINED_GLASS_PANE, PAPER,
    PINK_STAINED_GLASS_PANE, PLAYER_HEAD, PURPLE_STAINED_GLASS_PANE, REDSTONE_BLOCK, RED_STAINED_GLASS_PANE,
    REPEATING_COMMAND_BLOCK, SPAWNER, STRUCTURE_BLOCK, STRUCTURE_VOID, SUGAR, TNT, WRITABLE_BOOK, WRITTEN_BOOK,
    YELLOW_STAINED_GLASS_PANE;

    /** By name, ignoring case, a "minecraft:" prefix, and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) {
            if (m.name().equals(n)) return m;
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }
}

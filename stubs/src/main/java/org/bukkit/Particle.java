// Stand-in for the Bukkit API (org.bukkit.Particle): the particles the plug-in names (pre-1.20.5 names).
package org.bukkit;

public enum Particle {
    CRIT_MAGIC, ENCHANTMENT_TABLE, FIREWORKS_SPARK, HEART, SPELL_INSTANT, VILLAGER_HAPPY
}

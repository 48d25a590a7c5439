// Stand-in for the Bukkit API (org.bukkit.entity.Item): an item stack lying in a world.
package org.bukkit.entity;

public interface Item extends Entity {
}

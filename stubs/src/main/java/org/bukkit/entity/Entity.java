// Stand-in for the Bukkit API (org.bukkit.entity.Entity): something with an id and a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    /** A copy of the current location. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();
}

// Stand-in for the Bukkit API (org.bukkit.entity.Entity): something with a place in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    /** A copy of the current location. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();
}

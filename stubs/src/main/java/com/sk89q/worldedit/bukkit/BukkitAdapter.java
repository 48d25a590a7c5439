// Stand-in for the WorldEdit API (com.sk89q.worldedit.bukkit.BukkitAdapter): turns a Bukkit world into WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world);
    }
}

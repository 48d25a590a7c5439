// Stand-in for the WorldEdit API (com.sk89q.worldedit.world.World): WorldEdit's view of a server world, equal for the same world.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World world) {
}

// Stand-in for the WorldGuard API (com.sk89q.worldguard.WorldGuard): one instance whose platform holds the regions of every world.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();
    private final Platform platform = new Platform();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public Platform getPlatform() {
        return platform;
    }

    /** The server side of WorldGuard; here it only holds the region container. */
    public static final class Platform {
        private final RegionContainer container = new RegionContainer();

        public RegionContainer getRegionContainer() {
            return container;
        }
    }
}

// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.managers.RegionManager): the regions of one world by id.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionManager {

    /**
     * WorldGuard's own getRegions is an unmodifiable snapshot.
     */
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    /** The live map: a region is added by putting it under its id. */
    public Map<String, ProtectedRegion> getRegions() {
        return regions;
    }
}

// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.ProtectedRegion): a region's owners and members.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.domains.DefaultDomain;

public class ProtectedRegion {

    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();

    public DefaultDomain getOwners() {
        return owners;
    }

    public DefaultDomain getMembers() {
        return members;
    }
}

// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.ClaimPermission): the trust levels, widest first.
package me.ryanhamshire.GriefPrevention;

public enum ClaimPermission {
    Build,
    Inventory,
    Access
}

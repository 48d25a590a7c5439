// Stand-in for the GriefPrevention API (me.ryanhamshire.GriefPrevention.PlayerData): the claims a player owns.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.Vector;

public class PlayerData {

    private final List<Claim> claims = new Vector<>();

    /** The live list: a claim is given to the player by adding it. */
    public List<Claim> getClaims() {
        return claims;
    }
}

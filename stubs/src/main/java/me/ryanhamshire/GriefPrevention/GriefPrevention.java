// Stand-in for the GriefPrevention plug-in (me.ryanhamshire.GriefPrevention.GriefPrevention): the running instance and its data store;
// host lines give a player a claim and show the permissions on their claims.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.UUID;

import standin.StandInPlugin;

public class GriefPrevention extends StandInPlugin {

    /** Set when GriefPrevention starts; null while it is not running. */
    public static GriefPrevention instance;

    public DataStore dataStore = new DataStore();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** "&lt;owner&gt; [claim]": gives the player a new claim, then shows each of their claims' permissions. */
    @Override
    public String hostLine(String line) {
        String[] w = line.split(" ");
        List<Claim> claims = dataStore.getPlayerData(id(w[0])).getClaims();
        if (w.length > 1 && w[1].equals("claim")) claims.add(new Claim());
        StringBuilder out = new StringBuilder(w[0] + " has " + claims.size() + " claim(s)");
        for (int i = 0; i < claims.size(); i++) {
            out.append("; claim ").append(i + 1).append(':');
            claims.get(i).permissions.forEach((player, permission) ->
                out.append(' ').append(name(UUID.fromString(player))).append('=').append(permission));
        }
        return out.toString();
    }
}

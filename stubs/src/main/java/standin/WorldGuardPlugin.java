// Stand-in for the WorldGuard plug-in: present by name; its regions live in the WorldGuard API stand-in, where host lines add them and show their owners and members.
package standin;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.stream.Collectors;

import org.bukkit.Bukkit;

public final class WorldGuardPlugin extends StandInPlugin {

    /** "&lt;world&gt; &lt;region&gt; [owner]": adds the region owned by that player, then shows its owners and members. */
    @Override
    public String hostLine(String line) {
        String[] w = line.split(" ");
        RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer()
            .get(BukkitAdapter.adapt(((StandInServer) Bukkit.getServer()).world(w[0])));
        if (w.length > 2) {
            ProtectedRegion region = new ProtectedRegion();
            region.getOwners().addPlayer(id(w[2]));
            regions.getRegions().put(w[1], region);
        }
        ProtectedRegion region = regions.getRegions().get(w[1]);
        if (region == null) return "no region " + w[1] + " in " + w[0];
        return "region " + w[1] + " in " + w[0] + ": owners " + names(region.getOwners()) + "; members " + names(region.getMembers());
    }

    private static String names(DefaultDomain domain) {
        return domain.getUniqueIds().stream().map(StandInPlugin::name).sorted().collect(Collectors.joining(", ", "[", "]"));
    }
}

// Stand-in for a server's world (Bukkit's World): its players are those standing in it; particles go to them, dropped items stay.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Finds the world's players by scanning the server's online players, and sends particles to every
 * one of them whatever the location, unlike Bukkit, which shows particles only near it.
 */
public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final List<Item> droppedItems = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    private List<Player> players() {
        List<Player> here = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) here.add(p);
        }
        return here;
    }

    /** Every player in the world sees it: each records "PARTICLE xcount". */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        for (Player p : players()) ((StandInPlayer) p).particle(particle + " x" + count);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        Item dropped = new Item() {
            public Location getLocation() { return at.clone(); }
            public org.bukkit.World getWorld() { return StandInWorld.this; }
            // Never moves the item and always returns false, unlike Bukkit.
            public boolean teleport(Location l) { return false; }
            public boolean isValid() { return droppedItems.contains(this); }
        };
        droppedItems.add(dropped);
        return dropped;
    }
}

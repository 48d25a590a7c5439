// Base of the stand-in plug-ins the example host starts by name (LuckPerms, Vault, PlaceholderAPI, GriefPrevention, WorldGuard): each also answers its own host lines.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class StandInPlugin extends JavaPlugin {

    /** Answers the host line "&lt;plug-in name&gt; &lt;line&gt;" with the text to print. */
    public abstract String hostLine(String line);

    /** The UUID the server knows the player by. */
    protected static UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** The player's name, or the UUID when the server never saw them. */
    protected static String name(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : id.toString();
    }
}

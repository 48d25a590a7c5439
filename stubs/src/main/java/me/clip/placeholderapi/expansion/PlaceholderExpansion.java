// Stand-in for the PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): an expansion answering %<identifier>_<params>%, registered with the running PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Adds this expansion to the running PlaceholderAPI, unless there is none, it refuses or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && canRegister() && papi.register(this);
    }

    /** Answers for online players through onPlaceholderRequest; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        // Here a non-Player gets null; PlaceholderAPI calls onPlaceholderRequest(null, params) for
        // offline players.
        return player instanceof Player p ? onPlaceholderRequest(p, params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}

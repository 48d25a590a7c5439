// Stand-in for the PlaceholderAPI plug-in (me.clip.placeholderapi.PlaceholderAPIPlugin): keeps the expansions registered while it runs,
// and resolves %identifier_params% in a text for a player on a host line.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.StandInPlugin;

public final class PlaceholderAPIPlugin extends StandInPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** The running plug-in, or null. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    /** Adds the expansion under its identifier, unless the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** "&lt;player&gt; &lt;text&gt;": the text with each %identifier_params% of a registered expansion replaced by its answer for the player. */
    @Override
    public String hostLine(String line) {
        String[] w = line.split(" ", 2);
        OfflinePlayer player = Bukkit.getOfflinePlayer(w[0]);
        Matcher m = PLACEHOLDER.matcher(w.length > 1 ? w[1] : "");
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}

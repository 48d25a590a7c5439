// Stand-in for the PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): registered expansions resolve %<identifier>_<params>%.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Adds this expansion under its identifier, unless it refuses or the identifier is taken. */
    public boolean register() {
        return canRegister() && REGISTERED.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    /** Answers for online players through onPlaceholderRequest; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return player instanceof Player p ? onPlaceholderRequest(p, params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Replaces each %identifier_params% of a registered expansion with its answer for the player. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = REGISTERED.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}

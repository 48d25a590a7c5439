/*
 * Defines the plugin's palette as legacy section-sign color codes, with helpers that prefix text
 * with one of them. Further helpers translate, remove or neutralize color codes in arbitrary text.
 */
package com.torvovio.utils;

import org.bukkit.ChatColor;

public final class ColorScheme {

    public static final String SUCCESS = "§a";
    public static final String PRIMARY = "§f";
    public static final String SECONDARY = "§7";
    public static final String ACCENT = "§8";
    public static final String HIGHLIGHT = "§b";
    public static final String INFO = "§9";
    public static final String ERROR = "§c";
    public static final String WARNING = "§e";
    public static final String GOLD = "§6";
    public static final String PURPLE = "§d";
    public static final String AQUA = "§3";

    private ColorScheme() {
    }

    /**
     * Each helper only prepends its code and adds no reset, so text that follows keeps the color
     * until another code appears.
     */
    public static String success(String message) {
        return SUCCESS + message;
    }

    public static String primary(String message) {
        return PRIMARY + message;
    }

    public static String secondary(String message) {
        return SECONDARY + message;
    }

    public static String accent(String message) {
        return ACCENT + message;
    }

    public static String highlight(String message) {
        return HIGHLIGHT + message;
    }

    public static String info(String message) {
        return INFO + message;
    }

    public static String error(String message) {
        return ERROR + message;
    }

    public static String warning(String message) {
        return WARNING + message;
    }

    public static String gold(String message) {
        return GOLD + message;
    }

    public static String purple(String message) {
        return PURPLE + message;
    }

    public static String aqua(String message) {
        return AQUA + message;
    }

    /**
     * Turns & codes into section-sign codes through Bukkit; null becomes an empty string.
     */
    public static String translateColor(String text) {
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Neutralizes codes by removing every section sign and each & that precedes a code character,
     * while keeping that character: "&aHi" becomes "aHi". Unlike stripColor, x counts as a code
     * character here.
     */
    public static String safe(String text) {
        if (text == null) return "";
        return text.replace("§", "").replaceAll("&(?=[0-9a-fA-FkKlLmMnNoOrRxX])", "");
    }

    /**
     * Removes both the marker and the code character: "&aHi" and "§lHi" both become "Hi", while
     * "&x" is left in place.
     */
    public static String stripColor(String text) {
        if (text == null) return "";
        return text.replaceAll("[§&][0-9a-fA-FkKlLmMnNoOrR]", "");
    }

    public static String gradient(String text, String startColor, String endColor) {
        return startColor + text;
    }
}

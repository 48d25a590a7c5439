/*
 * Keeps seven YAML files in the plugin data folder in step with the versions bundled in the jar
 * and holds them in memory. loadConfigurations first writes any missing file from the jar. It then
 * adds every bundled leaf key the user's file lacks and refreshes the help lists in messages.yml
 * when the bundled help-version is newer. Only then does it read each file into its field and into
 * the configs map. reloadConfigurations repeats only the merge and load steps. The fields stay
 * null until loadConfigurations runs, so the getters and getMessage depend on it having run first.
 */
package com.torvovio.config;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final FriendsPlugin plugin;
    private FileConfiguration mainConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration databaseConfig;
    private FileConfiguration inventoryConfig;
    private FileConfiguration streaksConfig;
    private FileConfiguration trustConfig;
    private FileConfiguration levelsConfig;
    
    /**
     * Holds the same objects as the fields, keyed by file name without ".yml"; saveConfig appends
     * the extension, so "trust" maps to trust.yml.
     */
    private final Map<String, FileConfiguration> configs;
    
    public ConfigManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.configs = new HashMap<>();
    }
    
    /**
     * Order matters: files must exist before mergeDefaults, which skips missing ones, and merging
     * and refreshing must finish before loading so the loaded objects include the saved changes.
     */
    public void loadConfigurations() {
        createDefaultConfigs();

        // Additively merge missing keys from the jar defaults into the
        // user's existing files. saveDefaultConfig()/saveResource() only
        // write a file if it is missing.
        mergeDefaults("config.yml");
        mergeDefaults("messages.yml");
        mergeDefaults("database.yml");
        mergeDefaults("inventory.yml");
        mergeDefaults("streaks.yml");
        mergeDefaults("trust.yml");
        mergeDefaults("levels.yml");

        // Refresh the help lists in messages.yml when the bundled
        // help-version is higher than the installed one.
        refreshVersionedLists();
        
        // Each file is read again from disk, so in-memory edits made before this call are lost.
        mainConfig = loadConfig("config.yml");
        messagesConfig = loadConfig("messages.yml");
        databaseConfig = loadConfig("database.yml");
        inventoryConfig = loadConfig("inventory.yml");
        streaksConfig = loadConfig("streaks.yml");
        trustConfig = loadConfig("trust.yml");
        levelsConfig = loadConfig("levels.yml");
        
        configs.put("config", mainConfig);
        configs.put("messages", messagesConfig);
        configs.put("database", databaseConfig);
        configs.put("inventory", inventoryConfig);
        configs.put("streaks", streaksConfig);
        configs.put("trust", trustConfig);
        configs.put("levels", levelsConfig);
    }

    /**
     * Refreshes the help lists in messages.yml (friend / mail / party) from the
     * bundled file when the installed {@code help-version} is lower than the
     * bundled one, then stores the bundled version.
     *
     * <p>Only the help lists are overwritten; the rest of messages.yml is left
     * to the additive {@link #mergeDefaults} pass.
     */
    private void refreshVersionedLists() {
        // Nothing to refresh when the user has no messages.yml or the jar has no bundled copy.
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            return;
        }
        InputStream defaults = plugin.getResource("messages.yml");
        if (defaults == null) {
            return;
        }
        try {
            FileConfiguration user = YamlConfiguration.loadConfiguration(file);
            FileConfiguration bundled = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8));

            // Both sides default to 1 when the key is absent. A bundled version of 3 against a
            // user file without the key compares 1 < 3 and refreshes; a user version of 3 returns
            // early.
            int bundledVersion = bundled.getInt("help-version", 1);
            int userVersion = user.getInt("help-version", 1);
            if (userVersion >= bundledVersion) {
                return;
            }

            // The whole friend help list is replaced. If the bundled file has no such list,
            // getList returns null and Bukkit's set with null removes the user's key.
            user.set("messages.friend.help", bundled.getList("messages.friend.help"));
            // Replace per leaf key so other keys under these sections are kept
            overwriteSection(user, bundled, "messages.mail.help");
            overwriteSection(user, bundled, "messages.party.help");
            // Storing the bundled version makes the next load compare equal and skip the refresh.
            user.set("help-version", bundledVersion);

            user.save(file);
            plugin.getLogger().info("Upgraded messages.yml help lists to v" + bundledVersion);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not refresh messages.yml help: " + e.getMessage());
        } finally {
            // Runs after both success and IOException, so the jar stream is closed either way;
            // other exceptions still propagate after the close.
            try { defaults.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Replaces each leaf key under {@code path} in {@code user} with the bundled value,
     * leaving other user keys untouched.
     */
    private void overwriteSection(FileConfiguration user, FileConfiguration bundled, String path) {
        // If the bundled file lacks the section, the user's copy is left as is.
        ConfigurationSection section = bundled.getConfigurationSection(path);
        if (section == null) {
            return;
        }
        // Deep keys are relative to the section; a bundled key "lines" becomes the full path
        // "messages.mail.help.lines".
        for (String key : section.getKeys(true)) {
            String full = path + "." + key;
            // Section nodes are skipped because setting one would replace the user's whole
            // subtree, including keys the bundled file does not have.
            if (bundled.isConfigurationSection(full)) {
                continue;
            }
            user.set(full, bundled.get(full));
        }
    }
    
    /**
     * saveDefaultConfig covers config.yml; the other files are written from the jar only when
     * absent, and saveResource with false never overwrites.
     */
    private void createDefaultConfigs() {
        plugin.saveDefaultConfig();
        
        String[] configFiles = {
            "messages.yml",
            "database.yml",
            "inventory.yml",
            "streaks.yml",
            "trust.yml",
            "levels.yml"
        };
        
        for (String fileName : configFiles) {
            File file = new File(plugin.getDataFolder(), fileName);
            if (!file.exists()) {
                plugin.saveResource(fileName, false);
            }
        }
    }
    
    /**
     * Only adds missing keys and never changes a value the user already has. It does nothing when
     * the user file or the jar resource is missing.
     */
    private void mergeDefaults(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            return;
        }

        InputStream defaults = plugin.getResource(fileName);
        if (defaults == null) {
            return;
        }

        try {
            FileConfiguration user = YamlConfiguration.loadConfiguration(file);
            FileConfiguration bundled = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8));

            boolean dirty = false;
            // Deep traversal yields every nested path, so keys missing inside existing sections
            // are found too.
            for (String key : bundled.getKeys(true)) {
                if (bundled.isConfigurationSection(key)) {
                    continue;
                }
                if (!user.contains(key)) {
                    user.set(key, bundled.get(key));
                    dirty = true;
                }
            }
            // The file is rewritten only when at least one key was added, so unchanged files stay
            // as the user left them.
            if (dirty) {
                user.save(file);
                plugin.getLogger().info("Updated " + fileName + " with new default keys.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not merge defaults for " + fileName + ": " + e.getMessage());
        } finally {
            try { defaults.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Bukkit's loadConfiguration logs and returns an empty configuration instead of throwing when
     * the file is missing or invalid.
     */
    private FileConfiguration loadConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        return YamlConfiguration.loadConfiguration(file);
    }
    
    /**
     * Writes the in-memory copy; an unknown name such as "foo" is ignored, and a failed write is
     * only logged.
     */
    public void saveConfig(String configName) {
        FileConfiguration config = configs.get(configName);
        if (config == null) return;
        
        try {
            File file = new File(plugin.getDataFolder(), configName + ".yml");
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + configName + ".yml: " + e.getMessage());
        }
    }
    
    /**
     * Returns the same object as getMainConfig.
     */
    public FileConfiguration getConfig() {
        return mainConfig;
    }
    
    public FileConfiguration getMainConfig() {
        return mainConfig;
    }
    
    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }
    
    public FileConfiguration getDatabaseConfig() {
        return databaseConfig;
    }
    
    public FileConfiguration getInventoryConfig() {
        return inventoryConfig;
    }
    
    public FileConfiguration getStreaksConfig() {
        return streaksConfig;
    }
    
    public FileConfiguration getTrustConfig() {
        return trustConfig;
    }
    
    public FileConfiguration getLevelsConfig() {
        return levelsConfig;
    }
    
    /**
     * Never returns null: a missing path is logged and replaced by a visible error text, so
     * callers can chain replace. Every '&' becomes '§', including ampersands meant literally.
     */
    public String getMessage(String path) {
        String message = messagesConfig.getString(path);
        if (message == null) {
            plugin.getLogger().warning("Missing message path: " + path);
            return ColorScheme.error("Missing message: " + path);
        }
        return message.replace("&", "§");
    }
    
    /**
     * Unlike loadConfigurations, it neither recreates deleted files nor refreshes help lists, so a
     * file deleted since startup loads as an empty configuration.
     */
    public void reloadConfigurations() {
        // Merge first so missing default keys are added before loading
        mergeDefaults("config.yml");
        mergeDefaults("messages.yml");
        mergeDefaults("database.yml");
        mergeDefaults("inventory.yml");
        mergeDefaults("streaks.yml");
        mergeDefaults("trust.yml");
        mergeDefaults("levels.yml");

        mainConfig = loadConfig("config.yml");
        messagesConfig = loadConfig("messages.yml");
        databaseConfig = loadConfig("database.yml");
        inventoryConfig = loadConfig("inventory.yml");
        streaksConfig = loadConfig("streaks.yml");
        trustConfig = loadConfig("trust.yml");
        levelsConfig = loadConfig("levels.yml");

        configs.put("config", mainConfig);
        configs.put("messages", messagesConfig);
        configs.put("database", databaseConfig);
        configs.put("inventory", inventoryConfig);
        configs.put("streaks", streaksConfig);
        configs.put("trust", trustConfig);
        configs.put("levels", levelsConfig);
    }
}

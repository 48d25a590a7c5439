// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions): a YAML configuration's header and default copying.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;
    private String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    /** True makes defaults count as set, and saves them with the values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults(value);
        return this;
    }

    /** Comment lines written at the top on save. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    String header() {
        return header;
    }
}

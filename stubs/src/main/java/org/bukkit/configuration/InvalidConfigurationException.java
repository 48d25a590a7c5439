// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException): text that is no valid configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

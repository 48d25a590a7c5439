// Stand-in for the Bukkit API (org.bukkit.plugin.messaging.PluginMessageListenerRegistration): a plug-in's listener on one incoming channel.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Bukkit's constructor also takes the Messenger and rejects nulls; this one checks nothing.
     */
    public PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) {
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public Plugin getPlugin() { return plugin; }

    public String getChannel() { return channel; }

    public PluginMessageListener getListener() { return listener; }
}

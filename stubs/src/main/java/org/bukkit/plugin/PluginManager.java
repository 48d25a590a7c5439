// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): the loaded plug-ins and the event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** By exact name; null when not loaded. */
    Plugin getPlugin(String name);

    /** Registers each @EventHandler method of the listener for the event type of its parameter. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's handlers of enabled plug-ins, in priority order, on the calling thread. */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}

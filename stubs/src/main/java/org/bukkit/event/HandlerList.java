// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the listeners of one event type, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Adds a listener after those of the same priority. */
    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is kept twice; Bukkit throws instead.
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList h : ALL) {
                synchronized (h) {
                    h.listeners.removeIf(l -> plugin == null || l.getPlugin() == plugin);
                }
            }
        }
    }

    /** Every listener of every event, as on a server shutdown. */
    public static void unregisterAll() {
        unregisterAll(null);
    }
}

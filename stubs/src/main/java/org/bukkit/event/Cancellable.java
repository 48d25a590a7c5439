// Stand-in for the Bukkit API (org.bukkit.event.Cancellable): an event a handler can cancel.
package org.bukkit.event;

/**
 * Bukkit's Cancellable also declares setCancelled; this stub has only isCancelled.
 */
public interface Cancellable {
    boolean isCancelled();
}

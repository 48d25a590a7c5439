// Stand-in for the Bukkit API (org.bukkit.Registry): the keyed values of one kind, looked up by key.
package org.bukkit;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);
}

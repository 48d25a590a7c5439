// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager): services (e.g. an economy) plug-ins provide to each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        synchronized (list) {
            // Fires no ServiceRegisterEvent, unlike Bukkit.
            list.add(new RegisteredServiceProvider<>(provider, plugin, priority));
            list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
        }
    }

    /** The highest-priority provider of the service, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null) return null;
        synchronized (list) {
            return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }

    /** Drops the plug-in's providers (when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> {
            synchronized (list) {
                // No ServiceUnregisterEvent is fired here, unlike Bukkit.
                list.removeIf(r -> r.getPlugin() == plugin);
            }
        });
    }
}

// Stand-in for the Bukkit API (org.bukkit.plugin.RegisteredServiceProvider): one plug-in's provider of a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, Plugin plugin, ServicePriority priority) {
        this.provider = provider;
        this.plugin = plugin;
        this.priority = priority;
    }

    public T getProvider() { return provider; }

    public Plugin getPlugin() { return plugin; }

    public ServicePriority getPriority() { return priority; }
}

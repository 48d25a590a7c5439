// Stand-in for a server's plug-in manager (Bukkit's SimplePluginManager): loaded plug-ins, their permissions and commands, and the event bus.
package standin;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** A permission some plug-in declared, or null. */
    Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    Iterable<Permission> getPermissions() {
        return permissions.values();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                    + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            handlerList(params[0]).register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The event class's (or nearest superclass's) static getHandlerList(). */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, unlike Bukkit, which throws IllegalStateException when an
        // asynchronous event is fired from the main thread or a synchronous one from another
        // thread.
        if (event.isAsynchronous()) {
            fire(event);
        } else {
            synchronized (this) {
                fire(event);
            }
        }
    }

    private void fire(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + registration.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    /** Registers the plug-in's plugin.yml permissions and commands, then runs its onEnable. */
    @SuppressWarnings("unchecked")
    void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission permission : plugin.getDescription().getPermissions()) {
            // A permission name declared twice keeps the first declaration silently, unlike
            // Bukkit's addPermission, which throws IllegalArgumentException for an already defined
            // permission.
            permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
        }
        plugin.getDescription().getCommands().forEach((name, keys) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = keys.get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases((List<String>) list);
            } else if (aliases != null) {
                command.setAliases(List.of(aliases.toString()));
            }
            if (keys.get("permission") != null) command.setPermission(keys.get("permission").toString());
            if (keys.get("permission-message") != null) command.setPermissionMessage(keys.get("permission-message").toString());
            if (keys.get("usage") != null) command.setUsage(keys.get("usage").toString());
            server.getCommandMap().register(plugin.getName(), command);
        });
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks, services, channels and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.getMessenger().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }
}

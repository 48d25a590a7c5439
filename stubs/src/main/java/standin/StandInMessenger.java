// Stand-in for a server's plugin-message channels (Bukkit's Messenger): who may send and who listens on which channel.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

public final class StandInMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names are stored as given with no check, unlike Bukkit's StandardMessenger,
        // which throws IllegalArgumentException on an invalid channel name.
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.getOrDefault(plugin, Set.of()).remove(channel);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        // A registration identical to one already present is added again, so its listener then
        // gets each message twice, where Bukkit's StandardMessenger throws
        // IllegalArgumentException.
        incoming.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    /** A message arriving through a player's connection (e.g. from the proxy): each listener on the channel gets it. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            if (!r.getChannel().equals(channel) || !r.getPlugin().isEnabled()) continue;
            try {
                r.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                r.getPlugin().getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin().getName(), t);
            }
        }
    }

    void unregisterAll(Plugin plugin) {
        outgoing.remove(plugin);
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }
}

// Stand-in for the Bukkit API (org.bukkit.Server): the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with that UUID, or null. */
    Player getPlayer(UUID id);

    /** The online player with that name, else the one whose name starts with it most closely, ignoring case; or null. */
    Player getPlayer(String name);

    /** The online player with exactly that name, ignoring case. */
    Player getPlayerExact(String name);

    /** Never null: the online player, else a record of the UUID (name known once the player has joined). */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** Never null: by name, with the offline-mode UUID for names never seen. */
    OfflinePlayer getOfflinePlayer(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Messenger getMessenger();

    ServicesManager getServicesManager();

    CommandSender getConsoleSender();

    /** Runs a command line (no leading slash); tells the sender about an unknown command and returns false. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    PluginCommand getPluginCommand(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    List<World> getWorlds();

    /** The registry of that kind (sounds, potion effect types), or null. */
    <T extends Keyed> Registry<T> getRegistry(Class<T> type);
}

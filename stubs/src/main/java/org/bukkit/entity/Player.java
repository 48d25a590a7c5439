// Stand-in for the Bukkit API (org.bukkit.entity.Player): an online player.
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();

    /** Runs a command line (without the leading slash) as this player; false when no such command. */
    boolean performCommand(String command);

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    boolean addPotionEffect(PotionEffect effect);

    Set<PermissionAttachmentInfo> getEffectivePermissions();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Spigot spigot();

    /** Spigot's component chat. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);

        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}

// Stand-in for a server's online player (Bukkit's Player): records what reaches the client; holds permissions, place and inventories.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, "Crafting"), this);
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<PotionEffect> effects = new ArrayList<>();
    private volatile InventoryView view = ownView;
    private volatile Location location;
    private final boolean playedBefore;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, UUID id, String name, Location location, boolean playedBefore) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = location;
        this.playedBefore = playedBefore;
    }

    // ---- what the player received (colour codes stripped; one entry per line) ----

    public List<String> getMessages() { return copy(messages); }

    public List<String> getActionBars() { return copy(actionBars); }

    /** Sound keys, e.g. "minecraft:ui.button.click". */
    public List<String> getSounds() { return copy(sounds); }

    /** "PARTICLE xcount" for each particle burst spawned in the player's world. */
    public List<String> getParticles() { return copy(particles); }

    public List<PotionEffect> getEffects() { return copy(effects); }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Adds to one of the records above, unless the player has gone (a server drops what reaches a closed connection). */
    private <T> void record(List<T> list, T entry) {
        if (!online) return;
        synchronized (list) {
            list.add(entry);
        }
        server.activity();
    }

    void particle(String burst) {
        record(particles, burst);
    }

    private void receive(List<String> list, String prefix, String text) {
        if (text == null) return;
        for (String line : text.split("\n", -1)) {
            line = ChatColor.stripColor(line);
            record(list, line);
            if (online) server.print("[" + name + "] " + prefix + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        receive(messages, "", message);
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent c : components) render(c, null, text);
            if (position == ChatMessageType.ACTION_BAR) {
                receive(actionBars, "[action bar] ", text.toString());
            } else {
                receive(messages, "", text.toString());
            }
        }
    };

    /** A component's text, then its extras, then " [command]" for a click event it does not share with its parent. */
    private static void render(BaseComponent c, ClickEvent parentClick, StringBuilder out) {
        out.append(c instanceof TextComponent t ? t.getText() : c.toPlainText());
        ClickEvent click = c.getClickEvent();
        if (c instanceof TextComponent && c.getExtra() != null) {
            for (BaseComponent extra : c.getExtra()) render(extra, click, out);
        }
        if (click != null && !Objects.equals(click, parentClick)) out.append(" [").append(click.getValue()).append("]");
    }

    @Override
    public Spigot spigot() { return spigot; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location, volume and pitch are ignored; only the key is recorded.
        record(sounds, sound.getKey().toString());
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        record(sounds, sound);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        record(effects, effect);
        return true;
    }

    /** Delivered to the proxy side when the plug-in registered the channel as outgoing; otherwise dropped with a warning. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // An unregistered channel gives a logged warning and the message is dropped, unlike
        // Bukkit's CraftPlayer, which throws ChannelNotRegisteredException.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            server.getLogger().warning(source.getName() + " sent a plugin message on channel '" + channel
                + "', which it has not registered as outgoing; not delivered");
            return;
        }
        server.pluginMessageSent(this, channel, message);
    }

    // ---- identity and permissions ----

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    public boolean isOp() { return server.isOp(id); }

    /** Sets (or with null unsets) a permission for this session, overriding plugin.yml defaults. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) {
            permissions.remove(permission.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(permission.toLowerCase(Locale.ROOT), value);
        }
    }

    /** A set permission, else the declaring plug-in's default (true, false, op), else op only. */
    @Override
    public boolean hasPermission(String permission) {
        // Only the exact name set here counts: setting a parent permission grants none of its
        // declared children, unlike Bukkit, whose permissible resolves child permissions.
        Boolean set = permissions.get(permission.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        Permission declared = server.getPluginManager().getPermission(permission);
        return declared != null ? declared.getDefault().getValue(isOp()) : isOp();
    }

    /** Every declared permission with its value for this player, and the ones set on them. */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> all = new LinkedHashSet<>();
        Set<String> names = new LinkedHashSet<>(permissions.keySet());
        for (Permission p : server.getPluginManager().getPermissions()) names.add(p.getName().toLowerCase(Locale.ROOT));
        for (String n : names) all.add(new PermissionAttachmentInfo(n, hasPermission(n)));
        return all;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- place ----

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired, so no listener can cancel or change the move and this
        // always returns true, unlike Bukkit, which fires the event and returns false when it is
        // cancelled.
        location = to.clone();
        return true;
    }

    // ---- inventories ----

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this);
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == ownView) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) view = ownView;
    }

    /** Resends the inventory to the client: nothing to record here. */
    @Override
    public void updateInventory() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && p.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

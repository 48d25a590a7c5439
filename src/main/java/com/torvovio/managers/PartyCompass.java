/*
 * Shows each opted-in party member an action-bar pointer toward another online member of their
 * party who is in the same world. A repeating global timer walks the enabled set. For each player
 * who is still online and in a party, it hands the work to that player's entity scheduler, which
 * resolves the target and builds the bar text. The target is the player's focused member when that
 * member is online and in the same world; otherwise it is the nearest such member. The enabled set
 * and the focus map are read by the timer while other calls change them, hence the concurrent
 * collections.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Party;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PartyCompass {

    private final FriendsPlugin plugin;
    /**
     * Players who opted in. An entry stays here while its player is offline or has no party; the
     * timer simply skips it each tick.
     */
    private final Set<UUID> enabled;
    private final Map<UUID, UUID> focusedTarget; // bearer -> target (absent = nearest)
    /**
     * Handle of the running timer. It is null when none is scheduled, and stop relies on that to
     * skip cancelling.
     */
    private Object taskToken;

    public PartyCompass(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.enabled = ConcurrentHashMap.newKeySet();
        this.focusedTarget = new ConcurrentHashMap<>();
        start();
    }

    /**
     * A false result from remove means the player was off, so they are added. Switching off also
     * drops any focus, so turning the compass back on starts in nearest-member mode.
     */
    public void toggle(UUID playerUUID) {
        if (!enabled.remove(playerUUID)) {
            enabled.add(playerUUID);
        } else {
            focusedTarget.remove(playerUUID);
        }
    }

    public boolean isEnabled(UUID playerUUID) {
        return enabled.contains(playerUUID);
    }

    public void remove(UUID playerUUID) {
        enabled.remove(playerUUID);
        focusedTarget.remove(playerUUID);
    }

    /**
     * A null target clears the focus but leaves the compass on. A non-null target also switches
     * the compass on, so focusing implies enabling.
     */
    public void focus(UUID playerUUID, UUID targetUUID) {
        if (targetUUID == null) {
            focusedTarget.remove(playerUUID);
        } else {
            focusedTarget.put(playerUUID, targetUUID);
            enabled.add(playerUUID);
        }
    }

    private void start() {
        if (!plugin.getConfigManager().getConfig().getBoolean("party.compass.enabled", true)) {
            return;
        }
        stop();
        int period = plugin.getConfigManager().getConfig().getInt("party.compass.update-interval", 20);
        // The period is clamped to at least 1, so a configured 0 or negative interval becomes 1.
        taskToken = plugin.getScheduler().globalTimer(this::tick, 10L, Math.max(1L, period));
    }

    private void tick() {
        for (UUID uuid : enabled) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;

            Optional<Party> partyOpt = plugin.getPartyManager().getParty(uuid);
            if (partyOpt.isEmpty()) continue;
            Party party = partyOpt.get();

            // Run all per-player work (world iteration, location, action bar) on the
            // player's own region thread.
            plugin.getScheduler().entity(player, () -> {
                Player target = resolveTarget(player, party);
                // With no eligible target nothing is sent, so the action bar is not updated this
                // tick.
                if (target == null) return;
                String bar = buildBar(player, target);
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(bar));
            });
        }
    }

    /**
     * A focus on an offline or other-world player is kept but bypassed. The compass therefore
     * points at the focused member again once that member is back in the player's world.
     */
    private Player resolveTarget(Player player, Party party) {
        UUID focused = focusedTarget.get(player.getUniqueId());
        if (focused != null) {
            Player t = Bukkit.getPlayer(focused);
            if (t != null && t.isOnline()) {
                // Cross-world targets aren't resolvable here — Location.distance and Vector
                // math both throw IllegalArgumentException across worlds, so skip them.
                try {
                    if (t.getWorld().equals(player.getWorld())) return t;
                } catch (Throwable ignored) { /* entity invalidated mid-check */ }
            }
        }
        return findNearest(player, party);
    }

    /**
     * Scans the party's members, skipping the bearer, offline players and other worlds. The strict
     * less-than keeps the first member found on an exact tie. Returns null when no member
     * qualifies.
     */
    private Player findNearest(Player player, Party party) {
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (UUID memberId : party.getMembers()) {
            if (memberId.equals(player.getUniqueId())) continue;
            Player member = Bukkit.getPlayer(memberId);
            if (member == null || !member.isOnline()) continue;
            try {
                if (!member.getWorld().equals(player.getWorld())) continue;  // no cross-world
                double dist = player.getLocation().distance(member.getLocation());
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = member;
                }
            } catch (Throwable ignored) { /* entity invalidated mid-check — skip member */ }
        }

        return nearest;
    }

    private String buildBar(Player player, Player target) {
        Location pLoc = player.getLocation();
        Location tLoc = target.getLocation();

        double distance = pLoc.distance(tLoc);
        double dx = tLoc.getX() - pLoc.getX();
        double dz = tLoc.getZ() - pLoc.getZ();

        // Minecraft yaw 0 faces +Z and 90 faces -X, so atan2(-dx, dz) is the yaw that would face
        // the target. Example: a target 10 blocks along +X gives atan2(-10, 0) = -90°. With the
        // player at yaw 0, relative = ((-90 - 0) % 360 + 360) % 360 = 270, which getArrow turns
        // into the left arrow.
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        // Java's % keeps the dividend's sign, so adding 360 and applying % again maps any yaw into
        // 0 to under 360, e.g. -90 → 270 and 450 → 90.
        double playerYaw = ((pLoc.getYaw() % 360) + 360) % 360;
        double relative = ((angle - playerYaw) % 360 + 360) % 360;

        String arrow = getArrow(relative);
        String distColor = distance <= 20 ? "§a" : distance <= 50 ? "§e" : "§c";

        // The int cast truncates toward zero, so a rise of 3.9 blocks shows no arrow while 4.2
        // does. The same holds below at -4.
        int yDelta = (int) (tLoc.getY() - pLoc.getY());
        String vertical = "";
        if (yDelta >= 4) vertical = " §b⇑";
        else if (yDelta <= -4) vertical = " §9⇓";

        String focus = target.getUniqueId().equals(focusedTarget.get(player.getUniqueId())) ? "§6★ " : "";

        return "§8[" + focus + "§b" + target.getName() + "§8] " + arrow + " " + distColor + (int) distance + "m" + vertical;
    }

    /**
     * Splits the relative angle into eight 45° sectors centred on 0, 45, 90 and so on. Straight
     * ahead wraps across 337.5 to 22.5, which is why the first test uses or.
     */
    private String getArrow(double angle) {
        if (angle >= 337.5 || angle < 22.5)   return "§a⬆";
        if (angle < 67.5)                      return "§e↗";
        if (angle < 112.5)                     return "§e➡";
        if (angle < 157.5)                     return "§c↘";
        if (angle < 202.5)                     return "§c⬇";
        if (angle < 247.5)                     return "§c↙";
        if (angle < 292.5)                     return "§e⬅";
        return "§e↖";
    }

    public void stop() {
        if (taskToken != null) {
            plugin.getScheduler().cancel(taskToken);
            taskToken = null;
        }
    }

    public void reload() {
        stop();
        start();
    }
}

/*
 * Plays short social effects from one player toward another and rate-limits each sender. A fixed
 * registry of six named emotes, each a particle, sound and count, is built in the constructor.
 * play records the sender's time of use but does not check it, so callers ask canUse or
 * getCooldown first. Both read the cooldown length in seconds from config on each call. Effects
 * are drawn as a particle trail from sender to target, a larger burst at the target and a sound
 * for each player, each run on that player's entity scheduler.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class EmoteManager {

    private final FriendsPlugin plugin;
    /**
     * Sender UUID to the epoch milliseconds of their last play; entries are only removed by
     * clearCooldown.
     */
    private final Map<UUID, Long> cooldowns;
    /**
     * Keys are lowercase and lookups lowercase their input, so "WAVE" finds "wave"; insertion
     * order is kept, so getNames lists emotes as registered.
     */
    private final Map<String, Emote> emotes;

    public EmoteManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.cooldowns = new ConcurrentHashMap<>();
        this.emotes = new LinkedHashMap<>();
        register();
    }

    private void register() {
        emotes.put("wave", new Emote("wave", Particle.VILLAGER_HAPPY, Sound.ENTITY_VILLAGER_CELEBRATE, 5));
        emotes.put("hug", new Emote("hug", Particle.HEART, Sound.ENTITY_CAT_PURREOW, 8));
        emotes.put("highfive", new Emote("highfive", Particle.FIREWORKS_SPARK, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 6));
        emotes.put("fistbump", new Emote("fistbump", Particle.CRIT_MAGIC, Sound.ENTITY_PLAYER_ATTACK_CRIT, 5));
        emotes.put("bow", new Emote("bow", Particle.ENCHANTMENT_TABLE, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 10));
        emotes.put("salute", new Emote("salute", Particle.SPELL_INSTANT, Sound.UI_TOAST_CHALLENGE_COMPLETE, 4));
    }

    /**
     * The config seconds are multiplied by 1000L so the product is a long. Example: cooldown 5 and
     * last use 3000 ms ago gives 3000 < 5000, so false; a player who never played is always
     * allowed.
     */
    public boolean canUse(UUID playerUUID) {
        long cooldownMs = plugin.getConfigManager().getConfig().getInt("emotes.cooldown", 5) * 1000L;
        Long lastUse = cooldowns.get(playerUUID);
        if (lastUse == null) {
            return true;
        }
        return System.currentTimeMillis() - lastUse >= cooldownMs;
    }

    public void clearCooldown(UUID playerUUID) {
        cooldowns.remove(playerUUID);
    }

    /**
     * Whole seconds left, rounded up by adding 1 after integer division. Example: 3200 ms
     * remaining gives 3 + 1 = 4; once the time has passed, or with no recorded use, it returns 0.
     */
    public int getCooldown(UUID playerUUID) {
        long cooldownMs = plugin.getConfigManager().getConfig().getInt("emotes.cooldown", 5) * 1000L;
        Long lastUse = cooldowns.get(playerUUID);
        if (lastUse == null) {
            return 0;
        }
        long remaining = cooldownMs - (System.currentTimeMillis() - lastUse);
        return remaining > 0 ? (int) (remaining / 1000) + 1 : 0;
    }

    /**
     * An unknown name returns before the cooldown is set, so a typo costs the sender nothing.
     * Otherwise the time is stored before any effect is scheduled.
     */
    public void play(Player sender, Player target, String emoteName) {
        Emote emote = emotes.get(emoteName.toLowerCase());
        if (emote == null) {
            return;
        }

        cooldowns.put(sender.getUniqueId(), System.currentTimeMillis());

        // Both points are raised 1.5 blocks above each player's location, and all values are taken
        // now, so the scheduled tasks draw from where the players stood at call time.
        Location senderLoc = sender.getLocation().add(0, 1.5, 0);
        Location targetLoc = target.getLocation().add(0, 1.5, 0);
        double distance = senderLoc.distance(targetLoc);
        Vector direction = targetLoc.toVector().subtract(senderLoc.toVector()).normalize();
        // Uses two steps per block, capped at 20. When the players are under half a block apart,
        // steps is 0 and the trail is skipped, as progress would be 0/0 and, for equal locations,
        // the normalized direction NaN.
        int steps = Math.min((int) (distance * 2), 20);

        plugin.getScheduler().entity(sender, () -> {
            // Runs i from 0 to steps inclusive, giving steps + 1 points from sender to target.
            // Example: 4 blocks apart gives steps 8 and 9 points every 0.5 blocks; 15 blocks apart
            // is capped at 20, spacing points 0.75 blocks.
            for (int i = 0; steps > 0 && i <= steps; i++) {
                double progress = (double) i / steps;
                Location loc = senderLoc.clone().add(direction.clone().multiply(distance * progress));
                sender.getWorld().spawnParticle(emote.particle, loc, emote.count, 0.1, 0.1, 0.1, 0.02);
            }

            // The target burst uses three times the emote's count and a wider spread than each
            // trail point.
            sender.getWorld().spawnParticle(emote.particle, targetLoc, emote.count * 3, 0.3, 0.3, 0.3, 0.05);
            sender.playSound(sender.getLocation(), emote.sound, 0.8f, 1.0f);
        });

        // The target's sound is scheduled separately on the target's own scheduler, so the two
        // tasks may run in either order.
        plugin.getScheduler().entity(target, () -> target.playSound(target.getLocation(), emote.sound, 0.8f, 1.0f));
    }

    public Emote get(String name) {
        return emotes.get(name.toLowerCase());
    }

    public Set<String> getNames() {
        return emotes.keySet();
    }

    /**
     * Immutable description of one emote; count is the particles per trail point.
     */
    public static class Emote {
        public final String name;
        public final Particle particle;
        public final Sound sound;
        public final int count;

        public Emote(String name, Particle particle, Sound sound, int count) {
            this.name = name;
            this.particle = particle;
            this.sound = sound;
            this.count = count;
        }
    }
}

/*
 * Gives party members potion effects whose levels are stored per party in the database. A global
 * timer copies the party list and skips parties with fewer than two online members. For each
 * member with the permission, it schedules work on that member's entity scheduler. That work
 * counts party members within range, derives a size bonus, and asks the database for the party's
 * level of each known effect type. It applies the effect through a further entity task once the
 * answer arrives. loadConfig copies the settings into fields, and reload reruns it before
 * restarting the timer.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Party;
import com.torvovio.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PartyEffectsManager {

    private final FriendsPlugin plugin;
    /**
     * Config key to effect type. applyEffectsForMember uses each key for the database level
     * lookup.
     */
    private final Map<String, PotionEffectType> effectTypes;
    private int proximityRange;
    private boolean effectsEnabled;
    private boolean scalingEffects;
    private boolean proximityRequired;
    private Object taskToken;
    private int scalePercentage;

    public PartyEffectsManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        // Concurrent, as reload refills it while effect tasks may be reading it
        this.effectTypes = new ConcurrentHashMap<>();
        loadConfig();
        startEffectsTask();
    }

    private void loadConfig() {
        effectsEnabled = plugin.getConfigManager().getConfig().getBoolean("party.effects.enabled", true);
        proximityRange = plugin.getConfigManager().getConfig().getInt("party.effects.proximity-range", Constants.PROXIMITY_RANGE);
        proximityRequired = plugin.getConfigManager().getConfig().getBoolean("party.effects.proximity-required", true);
        scalingEffects = plugin.getConfigManager().getConfig().getBoolean("party.effects.scaling-strength", true);
        scalePercentage = plugin.getConfigManager().getConfig().getInt("party.effects.scale-percentage", 10);

        effectTypes.clear();
        effectTypes.put("speed", PotionEffectType.SPEED);
        effectTypes.put("regeneration", PotionEffectType.REGENERATION);
        effectTypes.put("resistance", PotionEffectType.DAMAGE_RESISTANCE);
        effectTypes.put("luck", PotionEffectType.LUCK);

        // Tries HASTE first and falls back to FAST_DIGGING. When neither name resolves, haste is
        // left out of the map and is not applied.
        PotionEffectType haste = PotionEffectType.getByName("HASTE");
        if (haste == null) {
            haste = PotionEffectType.getByName("FAST_DIGGING");
        }
        if (haste != null) {
            effectTypes.put("haste", haste);
        }
    }

    public void startEffectsTask() {
        if (!effectsEnabled) {
            return;
        }

        stopEffectsTask();

        int interval = plugin.getConfigManager().getConfig().getInt("party.effects.update-interval", 100);

        taskToken = plugin.getScheduler().globalTimer(() -> {
            applyPartyEffects();
        }, 20L, interval);
    }

    public void stopEffectsTask() {
        if (taskToken != null) {
            plugin.getScheduler().cancel(taskToken);
            taskToken = null;
        }
    }

    private void applyPartyEffects() {
        if (!plugin.isEnabled() || Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }

        // Copying the live values view fixes the set of parties for this pass, so parties created
        // or disbanded meanwhile don't change the loop.
        List<Party> partySnapshot = new ArrayList<>(plugin.getPartyManager().getAllParties());

        for (Party party : partySnapshot) {
            if (party == null || party.getMembers().size() <= 1) {
                continue;
            }

            // Online here means Bukkit.getPlayer returned non-null. Each member's task captures
            // this list and reuses it for the proximity count.
            List<Player> onlineMembers = party.getMembers().stream()
                    .map(Bukkit::getPlayer)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            if (onlineMembers.size() <= 1) {
                continue;
            }

            final UUID partyId = party.getPartyId();

            for (Player member : onlineMembers) {
                if (!member.hasPermission("friends.party.effects")) {
                    continue;
                }

                // Run the entire per-member proximity / effect-apply block on the
                // player's own region thread.
                plugin.getScheduler().entity(member, () -> {
                    if (!member.isOnline()) return;
                    int nearbyMembers = 0;
                    boolean shouldApplyEffects = true;

                    if (proximityRequired) {
                        for (Player otherMember : onlineMembers) {
                            if (member.equals(otherMember)) continue;
                            // Cross-world members aren't "nearby".
                            try {
                                if (!member.getWorld().equals(otherMember.getWorld())) continue;
                                // Comparing squared distances avoids a square root: with a range
                                // of 30, members at a squared distance up to 900 count.
                                if (member.getLocation().distanceSquared(otherMember.getLocation()) <= (proximityRange * proximityRange)) {
                                    nearbyMembers++;
                                }
                            } catch (Throwable ignored) { /* skip invalidated member */ }
                        }
                        if (nearbyMembers == 0) shouldApplyEffects = false;
                    }

                    if (!shouldApplyEffects) return;

                    // With proximity on, only the member and those in range count. Otherwise every
                    // online member counts.
                    int effectivePartySize = proximityRequired ? nearbyMembers + 1 : onlineMembers.size();
                    int amplifierBonus = 0;
                    if (scalingEffects && effectivePartySize > 1) {
                        // Example with scale-percentage 10: size 4 gives floor(3 × 10 / 100) = 0,
                        // and size 11 gives 1. With 50, size 5 gives floor(200 / 100) = 2. The
                        // next line caps the bonus at 3.
                        amplifierBonus = (int) Math.floor((effectivePartySize - 1) * scalePercentage / 100.0);
                        amplifierBonus = Math.min(amplifierBonus, 3);
                    }

                    applyEffectsForMember(member, partyId, amplifierBonus);
                });
            }
        }
    }

    /**
     * Issues one asynchronous level lookup per effect type. Each answer is handled on its own, so
     * effects may land at different moments, or not at all if the player logs off.
     */
    private void applyEffectsForMember(Player member, UUID partyId, int partyBonus) {
        for (Map.Entry<String, PotionEffectType> entry : effectTypes.entrySet()) {
            String effectKey = entry.getKey();
            final PotionEffectType type = entry.getValue();

            if (type == null) continue;

            plugin.getDatabaseManager().getPartyEffectLevel(partyId, effectKey)
                .thenAccept(level -> {
                    if (level <= 0) return;
                    // Potion amplifiers are zero-based, so a stored level 2 plus a party bonus of
                    // 1 gives amplifier 2, displayed as level III.
                    final int finalAmplifier = (level - 1) + partyBonus;

                    // Re-check online inside the per-member entity task; the player
                    // may have logged off while the level was being looked up.
                    if (member.isOnline()) {
                        plugin.getScheduler().entity(member, () -> {
                            if (member.isOnline()) {
                                // The effect lasts 140 ticks (7 seconds) and runs out unless a
                                // later pass renews it. Ambient and particles are off and the icon
                                // is shown.
                                member.addPotionEffect(new PotionEffect(
                                        type, 140, finalAmplifier, false, false, true
                                ));
                            }
                        });
                    }
                });
        }
    }

    /**
     * Returns the live map, not a copy; loadConfig clears and refills it in place.
     */
    public Map<String, PotionEffectType> getEffectTypes() {
        return effectTypes;
    }

    /**
     * Config is reread first, so the new enabled flag and interval apply. If effects were switched
     * off, stop cancels the timer and start returns without scheduling a new one.
     */
    public void reload() {
        loadConfig();
        stopEffectsTask();
        startEffectsTask();
    }
}

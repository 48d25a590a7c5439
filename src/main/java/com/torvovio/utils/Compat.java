package com.torvovio.utils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Cross-version compatibility layer. Resolves version-fragile Bukkit/Paper APIs
 * by name at runtime instead of compiling against them.
 */
public final class Compat {

    private Compat() {}

    /**
     * Cache keyed by trimmed name; computeIfAbsent does not store null results, so unknown names
     * are resolved again on every call.
     */
    private static final Map<String, String> SOUND_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Particle> PARTICLES = new ConcurrentHashMap<>();
    /**
     * Looked up once at class load; null on servers without the method, which makes teleport use
     * the sync path.
     */
    private static final Method TELEPORT_ASYNC = find(Entity.class, "teleportAsync", Location.class);

    /** Convenience: play a sound name to a player, version-safe. */
    public static void play(Player player, String sound, float volume, float pitch) {
        if (player == null || sound == null || sound.isEmpty()) return;
        try {
            String key = soundKey(sound);
            if (key == null) return;
            // Playing by key string avoids depending on the Sound type, whose shape varies across
            // versions.
            player.playSound(player.getLocation(), key, volume, pitch);
        } catch (Throwable ignored) {
            // A missing/renamed sound must never break the action that triggered it.
        }
    }

    /** Resolve a sound name to a namespaced key string (e.g. "minecraft:ui.button.click"). */
    public static String soundKey(String name) {
        if (name == null || name.isEmpty()) return null;
        return SOUND_KEYS.computeIfAbsent(name.trim(), Compat::resolveSound);
    }

    private static String resolveSound(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Already a key ("ui.button.click" -> "minecraft:ui.button.click").
        if (lower.contains(".") || lower.contains(":")) {
            // Names with a colon are taken as full keys, only lowercased; dotted names get the
            // minecraft namespace.
            return lower.contains(":") ? lower : "minecraft:" + lower;
        }

        // Tried only for plain names such as "UI_BUTTON_CLICK"; the Keyed check skips values that
        // cannot yield a key.
        Object viaEnum = enumLike(Sound.class, name.toUpperCase(Locale.ROOT));
        if (viaEnum instanceof Keyed) {
            return ((Keyed) viaEnum).getKey().toString();
        }

        Registry<Sound> registry = registry(Sound.class);
        if (registry != null) {
            // Fallback match ignores punctuation on both sides, so "ui_button_click" matches key
            // "ui.button.click".
            String wanted = lower.replaceAll("[^a-z0-9]", "");
            for (Object entry : registry) {
                if (!(entry instanceof Keyed keyed)) continue;
                NamespacedKey key = keyed.getKey();
                if (key.getKey().replaceAll("[^a-z0-9]", "").equals(wanted)) {
                    return key.toString();
                }
            }
        }
        return null;
    }

    /** Resolve a particle by enum name; tries each candidate in order. Null if none exist. */
    public static Particle particle(String... names) {
        for (String name : names) {
            // Candidates are tried in order, and the first one found, cached or not, wins even if
            // a later one also exists.
            Particle cached = PARTICLES.get(name);
            if (cached != null) return cached;
            Object found = enumLike(Particle.class, name);
            if (found instanceof Particle p) {
                PARTICLES.put(name, p);
                return p;
            }
        }
        return null;
    }

    /** Safely resolve a potion effect type via registry (new) or fall back to the legacy lookup by name. */
    public static PotionEffectType effect(String modernKey, String... legacyNames) {
        // Each lookup is guarded: a failure or miss on the modern path
        // falls through to the legacy lookup, never escapes.
        NamespacedKey nk = NamespacedKey.minecraft(modernKey.toLowerCase(Locale.ROOT));
        Registry<PotionEffectType> reg = registry(PotionEffectType.class);
        if (reg != null) {
            try {
                PotionEffectType t = reg.get(nk);
                if (t != null) return t;
            } catch (Throwable ignored) {
            }
        }
        try {
            PotionEffectType t = PotionEffectType.getByKey(nk);
            if (t != null) return t;
        } catch (Throwable ignored) {
        }
        for (String legacy : legacyNames) {
            try {
                // Reached via reflection so this compiles and runs where getByName has been
                // removed.
                Method m = PotionEffectType.class.getMethod("getByName", String.class);
                Object t = m.invoke(null, legacy);
                if (t instanceof PotionEffectType eff) return eff;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Teleport async where available, falling back to the sync teleport. */
    public static CompletableFuture<Boolean> teleport(Entity entity, Location location) {
        if (TELEPORT_ASYNC != null) {
            try {
                // A non-future result or any invocation failure falls through to the synchronous
                // teleport.
                Object result = TELEPORT_ASYNC.invoke(entity, location);
                if (result instanceof CompletableFuture<?> future) {
                    @SuppressWarnings("unchecked")
                    CompletableFuture<Boolean> bool = (CompletableFuture<Boolean>) future;
                    return bool;
                }
            } catch (Throwable ignored) {
            }
        }
        return CompletableFuture.completedFuture(entity.teleport(location));
    }

    public static boolean isFolia() {
        try {
            // Detected by class presence; the result is not cached, so each call repeats the
            // lookup.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static <T extends Keyed> Registry<T> registry(Class<T> type) {
        try {
            // Any failure, including the method not existing on older APIs, yields null so callers
            // take their fallback path.
            return Bukkit.getRegistry(type);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object enumLike(Class<?> type, String name) {
        try {
            Method m = type.getMethod("valueOf", String.class);
            return m.invoke(null, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method find(Class<?> type, String method, Class<?>... params) {
        try {
            return type.getMethod(method, params);
        } catch (Throwable ignored) {
            return null;
        }
    }
}

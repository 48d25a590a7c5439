package com.torvovio.utils;

import com.torvovio.FriendsPlugin;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduler that works on both Paper and Folia. Paper keeps using the classic
 * BukkitScheduler; Folia is driven through its region schedulers (global,
 * per-entity, async), resolved reflectively so the plugin still loads on Paper.
 *
 * <p>Use it for everything that touches the live server: on Folia, world, player
 * and inventory calls have to run on the correct region thread, whatever thread
 * you happen to be on.</p>
 */
public class Scheduler {

    private final FriendsPlugin plugin;
    private final boolean folia;

    // reflected Folia entry points (null on Paper)
    private Method getGlobal, globalExecute, globalDelayed, globalRepeat;
    private Method getAsync, asyncRepeat;
    private Method entityScheduler, entityExecute, entityDelayed;

    /**
     * If any Folia method fails to resolve, folia stays false and every call goes through the
     * Bukkit scheduler.
     */
    public Scheduler(FriendsPlugin plugin) {
        this.plugin = plugin;
        boolean detected = Compat.isFolia();
        if (detected) {
            try {
                getGlobal = Server.class.getMethod("getGlobalRegionScheduler");
                Class<?> g = getGlobal.getReturnType();
                globalExecute = g.getMethod("execute", Plugin.class, Runnable.class);
                globalDelayed = g.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                globalRepeat = g.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

                getAsync = Server.class.getMethod("getAsyncScheduler");
                Class<?> a = getAsync.getReturnType();
                asyncRepeat = a.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);

                entityScheduler = Entity.class.getMethod("getScheduler");
                Class<?> es = entityScheduler.getReturnType();
                entityExecute = es.getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                entityDelayed = es.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
            } catch (Throwable t) {
                plugin.getLogger().severe("Folia detected but its scheduler API could not be resolved: " + t);
                detected = false;
            }
        }
        this.folia = detected;
    }

    /** True when running on Folia. */
    public boolean isFolia() { return folia; }

    // ── Global (server-wide / no specific region) ────────────────────────

    /** Run on the global/main thread. */
    public void global(Runnable task) {
        if (folia) {
            try {
                globalExecute.invoke(getGlobal.invoke(Bukkit.getServer()), plugin, task);
                return;
            } catch (Throwable t) { warn(t); }
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Run on the global/main thread after the given number of ticks. */
    public void globalLater(Runnable task, long delayTicks) {
        // A delay of zero or less runs through the immediate path.
        if (delayTicks <= 0) { global(task); return; }
        if (folia) {
            try {
                Consumer<Object> c = unused -> task.run();
                globalDelayed.invoke(getGlobal.invoke(Bukkit.getServer()), plugin, c, delayTicks);
                return;
            } catch (Throwable t) { warn(t); }
        }
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    /** Repeat on the global/main thread. Returns a cancellable handle. */
    public Object globalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Folia's runAtFixedRate is given delay and period of at least 1 tick; the Bukkit path
        // passes the values unchanged.
        if (folia) {
            try {
                Consumer<Object> c = unused -> task.run();
                // Returns Folia's task object on Folia and a BukkitTask otherwise; both are
                // accepted by cancel().
                return globalRepeat.invoke(getGlobal.invoke(Bukkit.getServer()), plugin, c,
                    Math.max(1, delayTicks), Math.max(1, periodTicks));
            } catch (Throwable t) { warn(t); }
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    // ── Per-entity (safe for that player through teleports) ──────────────

    /** Run on the thread that owns this entity. Use for teleports and player actions. */
    public void entity(Entity entity, Runnable task) {
        entity(entity, task, null);
    }

    /**
     * retired runs instead of task when the entity is no longer valid or the player is offline. On
     * Folia the final 1L is the delay in ticks.
     */
    public void entity(Entity entity, Runnable task, Runnable retired) {
        if (folia) {
            try {
                entityExecute.invoke(entityScheduler.invoke(entity), plugin, task, retired, 1L);
                return;
            } catch (Throwable t) { warn(t); }
        }
        // Paper: run on main; if the entity is already gone and a retired callback exists, run that instead
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean gone = entity instanceof Player ? !((Player) entity).isOnline() : !entity.isValid();
            if (retired != null && gone) {
                retired.run();
                return;
            }
            task.run();
        });
    }

    /** Run on an entity's owning thread after the given number of ticks. */
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        if (delayTicks <= 0) { entity(entity, task); return; }
        if (folia) {
            try {
                Consumer<Object> c = unused -> task.run();
                // On Folia the retired callback is null, so the task is dropped if the entity is
                // removed before it runs. The Bukkit path runs it regardless.
                entityDelayed.invoke(entityScheduler.invoke(entity), plugin, c, null, delayTicks);
                return;
            } catch (Throwable t) { warn(t); }
        }
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    // ── Async (I/O and anything that must never block a server thread) ───

    /** Repeat on an async thread. Tick values are converted to real time on Folia. */
    public Object asyncTimer(Runnable task, long delayTicks, long periodTicks) {
        if (folia) {
            try {
                Consumer<Object> c = unused -> task.run();
                // One tick is taken as 50 ms, with a floor of 50 ms. For example, 20 ticks becomes
                // 1000 ms and 0 ticks becomes 50 ms.
                long delayMs = Math.max(50, delayTicks * 50);
                long periodMs = Math.max(50, periodTicks * 50);
                return asyncRepeat.invoke(getAsync.invoke(Bukkit.getServer()), plugin, c,
                    delayMs, periodMs, TimeUnit.MILLISECONDS);
            } catch (Throwable t) { warn(t); }
        }
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    /** Cancel a handle returned by any of the repeating methods above. Null-safe. */
    public void cancel(Object token) {
        if (token == null) return;
        if (token instanceof BukkitTask) {
            ((BukkitTask) token).cancel();
            return;
        }
        try {
            // Folia task handles are cancelled through cancel() on the public task type that
            // runAtFixedRate returns, as the handle's own class may not be public.
            asyncRepeat.getReturnType().getMethod("cancel").invoke(token);
        } catch (Throwable t) { plugin.getLogger().warning("Could not cancel a Folia task: " + t); }
    }

    private void warn(Throwable t) {
        plugin.getLogger().warning("Folia scheduler call failed, falling back to the Bukkit scheduler: " + t);
    }
}

// Stand-in for a server's scheduler (Bukkit's BukkitScheduler): tasks queued by tick for the main thread, or run on worker threads.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Async Worker");
        t.setDaemon(true);
        return t;
    });
    private long tick;
    private int lastId;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = ++lastId;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(0, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", e);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            // A disabled plugin gets IllegalStateException in this stub, where Bukkit throws
            // IllegalPluginAccessException, which is not a subclass of it.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task;
        synchronized (this) {
            task = new Task(plugin, runnable, sync, delay, period);
            tasks.add(task);
        }
        server.activity();
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    /** Runs each task due by the current tick once: sync ones on this thread, async ones on a worker. True if any ran. */
    boolean runDue() {
        List<Task> due;
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.due <= tick)
                .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
            for (Task t : due) {
                if (t.period > 0) {
                    t.due += t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) {
                t.run();
            } else {
                async.execute(() -> {
                    t.run();
                    server.activity();
                });
            }
        }
        return !due.isEmpty();
    }

    /**
     * Ticks advance only when this is called, not on their own 20 times a second as on a running
     * Bukkit server.
     */
    synchronized void tick() {
        tick++;
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    void shutdown() {
        async.shutdownNow();
    }
}

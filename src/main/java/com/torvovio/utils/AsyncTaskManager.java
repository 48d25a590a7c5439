/*
 * Runs plugin work off the main thread on three separately sized executors: a two-thread scheduler
 * for delayed and repeating jobs, a ForkJoinPool for general async work, and a fixed pool for
 * blocking database calls. Callers submit through runAsync or runDatabaseAsync and get a
 * CompletableFuture back, which runSync can hand on to the plugin's global scheduler. The
 * constructor creates all three pools, reading the database config to size the last one. The pools
 * stay alive until shutdown stops them together.
 */
package com.torvovio.utils;

import com.torvovio.FriendsPlugin;
import com.torvovio.database.ConnectionPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;

public class AsyncTaskManager {

    private final FriendsPlugin plugin;
    /**
     * Two threads back both runAsyncLater and runAsyncRepeating, so a long-running timed task
     * delays the other timed jobs.
     */
    private final ScheduledExecutorService scheduledExecutor;
    private final ForkJoinPool asyncPool;
    private final ExecutorService databaseExecutor;

    public AsyncTaskManager(FriendsPlugin plugin) {
        this.plugin = plugin;

        // The async pool gets half the cores, never fewer than two: 8 cores give 4 workers and 2
        // cores give 2.
        int availableProcessors = Runtime.getRuntime().availableProcessors();

        // Dedicated scheduler threads for delayed/repeating non-blocking tasks.
        this.scheduledExecutor = Executors.newScheduledThreadPool(2, r -> {
            Thread thread = new Thread(r);
            thread.setName("Friends-Scheduler-" + thread.getId());
            // Daemon threads do not keep the JVM running if shutdown is never called; the other
            // two factories set the same flag.
            thread.setDaemon(true);
            return thread;
        });

        // ForkJoinPool for CPU-bound async work
        this.asyncPool = new ForkJoinPool(
            Math.max(2, availableProcessors / 2),
            pool -> {
                // Starting from the default factory keeps the worker a proper ForkJoinWorkerThread
                // bound to this pool, and only its name is changed. The null handler and true
                // asyncMode passed after this factory give FIFO order for tasks that are never
                // joined.
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("Friends-Async-" + thread.getId());
                thread.setDaemon(true);
                return thread;
            },
            null,
            true
        );

        // Dedicated pool for database operations (can block)
        int dbThreads = databaseThreads();
        this.databaseExecutor = Executors.newFixedThreadPool(dbThreads, r -> {
            Thread thread = new Thread(r);
            thread.setName("Friends-Database-" + thread.getId());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Any type other than "mysql" after normalizeType gets 3 threads. For mysql the count is the
     * configured max-connections (default 10) raised to at least 4, so 10 gives 10 and 2 gives 4.
     * That only holds if the MariaDB driver class loads; otherwise it is 3 again.
     */
    private int databaseThreads() {
        FileConfiguration db = plugin.getConfigManager().getDatabaseConfig();
        String type = ConnectionPool.normalizeType(db.getString("database.type", "sqlite"));
        if (!type.equals("mysql")) {
            return 3;
        }

        // Only reserve extra database workers when the MariaDB JDBC driver
        // is actually available.
        try {
            Class.forName("org.mariadb.jdbc.Driver");
            return Math.max(4, db.getInt("database.pool.max-connections", 10));
        } catch (ClassNotFoundException ignored) {
            return 3;
        }
    }

    /**
     * Run an async task that returns a result.
     */
    public <T> CompletableFuture<T> runAsync(Callable<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                // The Supplier lambda cannot throw checked exceptions, so they are wrapped and the
                // future completes exceptionally with the original exception as its cause.
                throw new CompletionException(e);
            }
        }, asyncPool);
    }

    /**
     * Run an async fire-and-forget task.
     */
    public CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, asyncPool);
    }

    /**
     * Run a database operation using the dedicated database executor. Accepts
     * {@link Exception}-throwing callables so JDBC operations don't need to
     * catch/wrap their checked exceptions.
     */
    public <T> CompletableFuture<T> runDatabaseAsync(Callable<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                // The failure is logged here on the database thread before rethrowing, so it is
                // recorded even if the caller never inspects the future.
                plugin.getLogger().severe("Database operation failed: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, databaseExecutor);
    }

    /**
     * Run a callback on the plugin's global scheduler once the future completes,
     * as long as the plugin is still enabled.
     */
    public <T> void runSync(CompletableFuture<T> future, Consumer<T> callback) {
        // The callback is skipped if the plugin has been disabled by the time the result arrives.
        // exceptionally is chained after thenAccept, so it logs both a failed input future and an
        // exception from the scheduling step. An exception thrown later inside the callback, on
        // the scheduler, never reaches it.
        future.thenAccept(result -> {
            if (plugin.isEnabled()) {
                plugin.getScheduler().global(() -> callback.accept(result));
            }
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Async task failed: " + throwable.getMessage());
            return null;
        });
    }

    public void runSyncLater(Runnable task, long delay) {
        plugin.getScheduler().globalLater(task, delay);
    }

    public void runAsyncLater(Runnable task, long delay, TimeUnit unit) {
        // The ScheduledFuture is dropped, so an exception thrown by the task is kept inside that
        // future and never surfaces.
        scheduledExecutor.schedule(task, delay, unit);
    }

    public ScheduledFuture<?> runAsyncRepeating(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // scheduleAtFixedRate cancels all later runs once a run throws, so every Throwable is
        // caught and logged to keep the task repeating.
        return scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().warning("Repeating task failed: " + t);
            }
        }, initialDelay, period, unit);
    }

    /**
     * All three pools are told to stop first so they drain in parallel, then each is waited on in
     * turn. In the worst case that takes 5 + 5 + 10 = 20 seconds before the remaining tasks are
     * interrupted.
     */
    public void shutdown() {
        scheduledExecutor.shutdown();
        asyncPool.shutdown();
        databaseExecutor.shutdown();

        try {
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
            if (!asyncPool.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncPool.shutdownNow();
            }
            if (!databaseExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                databaseExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, every pool is forced down at once and the
            // interrupt flag is restored for the caller.
            scheduledExecutor.shutdownNow();
            asyncPool.shutdownNow();
            databaseExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Callers can pass these executors to their own CompletableFuture stages; once shutdown has
     * run, new submissions are rejected.
     */
    public ExecutorService getDatabaseExecutor() {
        return databaseExecutor;
    }

    public ForkJoinPool getAsyncPool() {
        return asyncPool;
    }
}

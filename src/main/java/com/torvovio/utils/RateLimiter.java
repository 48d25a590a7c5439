/*
 * Counts actions per player in fixed time windows, with a separate per-player map for each
 * registered action name. Callers ask tryConsume before acting; it lazily creates the player's
 * window with that action's quota and reports whether the attempt fits. A repeating async task
 * drops windows whose reset time has passed, and the reset methods clear them on demand.
 */
package com.torvovio.utils;

import com.torvovio.FriendsPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RateLimiter {
    
    private final FriendsPlugin plugin;
    private final Map<String, Map<UUID, RateLimit>> limiters;
    
    public RateLimiter(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.limiters = new ConcurrentHashMap<>();
        registerDefaultLimits();
        startCleanupTask();
    }
    
    private void registerDefaultLimits() {
        register("friend_request", 5, 1, TimeUnit.MINUTES);
        register("party_invite", 10, 1, TimeUnit.MINUTES);
        register("mail_send", 20, 5, TimeUnit.MINUTES);
        register("message_send", 30, 1, TimeUnit.MINUTES);
        register("command_use", 50, 1, TimeUnit.MINUTES);
        register("network_message", 100, 1, TimeUnit.MINUTES);
    }
    
    /**
     * Only adds an empty per-player map if the action is absent; the quota a player then gets
     * comes from the switch in tryConsume, with ten per minute for names it does not list.
     */
    public void register(String action, int maxAttempts, long duration, TimeUnit unit) {
        limiters.putIfAbsent(action, new ConcurrentHashMap<>());
    }
    
    public boolean tryConsume(UUID player, String action) {
        return tryConsume(player, action, 1);
    }
    
    /**
     * An action that was never registered is not limited and always returns true. Example:
     * friend_request allows five per minute, so with three used a request for amount 3 is refused
     * whole (3 + 3 > 5) and nothing is consumed.
     */
    public boolean tryConsume(UUID player, String action, int amount) {
        Map<UUID, RateLimit> actionLimits = limiters.get(action);
        if (actionLimits == null) {
            return true;
        }
        
        RateLimit limit = actionLimits.computeIfAbsent(player, k -> {
            switch (action) {
                case "friend_request":
                    return new RateLimit(5, TimeUnit.MINUTES.toMillis(1));
                case "party_invite":
                    return new RateLimit(10, TimeUnit.MINUTES.toMillis(1));
                case "mail_send":
                    return new RateLimit(20, TimeUnit.MINUTES.toMillis(5));
                case "message_send":
                    return new RateLimit(30, TimeUnit.MINUTES.toMillis(1));
                case "command_use":
                    return new RateLimit(50, TimeUnit.MINUTES.toMillis(1));
                case "network_message":
                    return new RateLimit(100, TimeUnit.MINUTES.toMillis(1));
                default:
                    return new RateLimit(10, TimeUnit.MINUTES.toMillis(1));
            }
        });
        
        return limit.tryConsume(amount);
    }
    
    /**
     * Unregistered actions report Integer.MAX_VALUE, matching tryConsume never refusing them; a
     * player with no window yet gets the full quota from getMaxAttempts.
     */
    public int getRemainingAttempts(UUID player, String action) {
        Map<UUID, RateLimit> actionLimits = limiters.get(action);
        if (actionLimits == null) {
            return Integer.MAX_VALUE;
        }
        
        RateLimit limit = actionLimits.get(player);
        if (limit == null) {
            return getMaxAttempts(action);
        }
        
        return limit.getRemainingAttempts();
    }
    
    /**
     * Returns epoch milliseconds when the current window ends, or 0 when there is none; the value
     * can already lie in the past if the window ran out and no attempt has rolled it over.
     */
    public long getResetTime(UUID player, String action) {
        Map<UUID, RateLimit> actionLimits = limiters.get(action);
        if (actionLimits == null) {
            return 0;
        }
        
        RateLimit limit = actionLimits.get(player);
        if (limit == null) {
            return 0;
        }
        
        return limit.getResetTime();
    }
    
    /**
     * These numbers must stay in step with the quotas created in tryConsume, or remaining attempts
     * will be misreported before a player's first attempt.
     */
    private int getMaxAttempts(String action) {
        switch (action) {
            case "friend_request":
                return 5;
            case "party_invite":
                return 10;
            case "mail_send":
                return 20;
            case "message_send":
                return 30;
            case "command_use":
                return 50;
            case "network_message":
                return 100;
            default:
                return 10;
        }
    }
    
    private void startCleanupTask() {
        // Starts after one minute and repeats every minute; a removed window is recreated fresh on
        // the next attempt, the same outcome as the rollover inside tryConsume.
        plugin.getAsyncTaskManager().runAsyncRepeating(() -> {
            long now = System.currentTimeMillis();
            // Registered actions are kept; only expired per-player windows are dropped
            limiters.values().forEach(actionLimits -> {
                actionLimits.entrySet().removeIf(entry -> 
                    entry.getValue().getResetTime() < now
                );
            });
        }, 1, 1, TimeUnit.MINUTES);
    }
    
    /**
     * A null player clears every player's window for all actions; the registered action names
     * stay.
     */
    public void reset(UUID player) {
        if (player == null) {
            limiters.values().forEach(Map::clear);
        } else {
            limiters.values().forEach(actionLimits -> actionLimits.remove(player));
        }
    }
    
    public void reset(UUID player, String action) {
        Map<UUID, RateLimit> actionLimits = limiters.get(action);
        if (actionLimits != null) {
            actionLimits.remove(player);
        }
    }
    
    /**
     * Fixed-window counter: the window starts at creation and restarts on the first consume made
     * more than windowMillis later.
     */
    private static class RateLimit {
        private final int maxAttempts;
        private final long windowMillis;
        private final AtomicInteger attempts;
        private volatile long windowStart;
        
        public RateLimit(int maxAttempts, long windowMillis) {
            this.maxAttempts = maxAttempts;
            this.windowMillis = windowMillis;
            this.attempts = new AtomicInteger(0);
            this.windowStart = System.currentTimeMillis();
        }
        
        /**
         * Synchronized so the window rollover and the check-then-set on attempts happen as one
         * step; at exactly windowMillis elapsed the old window still applies.
         */
        public synchronized boolean tryConsume(int amount) {
            long now = System.currentTimeMillis();
            
            if (now - windowStart > windowMillis) {
                windowStart = now;
                attempts.set(0);
            }
            
            int current = attempts.get();
            if (current + amount <= maxAttempts) {
                attempts.set(current + amount);
                return true;
            }
            
            return false;
        }
        
        /**
         * Reports the full quota once the window has run out, even before tryConsume resets it.
         */
        public int getRemainingAttempts() {
            long now = System.currentTimeMillis();
            if (now - windowStart > windowMillis) {
                return maxAttempts;
            }
            return Math.max(0, maxAttempts - attempts.get());
        }
        
        public long getResetTime() {
            return windowStart + windowMillis;
        }
    }
}

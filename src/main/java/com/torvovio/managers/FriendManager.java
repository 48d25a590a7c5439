/*
 * Manages friendships, friend requests and per-friend settings in a SQL database, reached through
 * a connection pool and fronted by a cache. Reads check the cache first and load from the database
 * on a miss. Writes run on the task manager's database executor. On success they invalidate the
 * affected cache entries, set cooldowns, fire events on the server thread through runSyncLater and
 * message any players online here. addFriend, acceptFriendRequest and deleteGroup wrap several
 * statements in one transaction and restore auto-commit afterwards. Two in-memory maps are shared
 * across calls: one marks requests in flight per sender, the other holds friend-list sizes seen at
 * the last database load.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.cache.CacheManager;
import com.torvovio.database.ConnectionPool;
import com.torvovio.events.FriendAddedEvent;
import com.torvovio.events.FriendRemovedEvent;
import com.torvovio.events.FriendRequestEvent;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendRequest;
import com.torvovio.models.PlayerSettings;
import com.torvovio.utils.AsyncTaskManager;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.Constants;
import com.torvovio.utils.InputValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Most methods return a CompletableFuture and catch SQL errors themselves, logging them and
 * answering false or an empty list, so callers rarely see an exceptional completion from the SQL
 * paths here.
 */
public class FriendManager {

    private final FriendsPlugin plugin;
    private final CacheManager cacheManager;
    private final AsyncTaskManager taskManager;
    private final ConnectionPool connectionPool;
    /**
     * Maps a sender to the receivers whose request is being checked or inserted right now.
     * sendFriendRequest adds a mark and removes it when that attempt ends, cancelFriendRequest
     * removes one mark, and clearCache drops a sender's whole set. The sets come from
     * ConcurrentHashMap.newKeySet because future callbacks touch them from different threads.
     */
    private final Map<UUID, Set<UUID>> ongoingRequests;
    /**
     * Written only when getFriends loads a list from the database, so a cache hit does not refresh
     * it and a player never loaded has no entry.
     */
    private final Map<UUID, Integer> friendCounts;

    /**
     * Pulls the cache, task manager and connection pool from the plugin once, so those services
     * must already exist when this manager is built.
     */
    public FriendManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.cacheManager = plugin.getCacheManager();
        this.taskManager = plugin.getAsyncTaskManager();
        this.connectionPool = plugin.getDatabaseManager().getConnectionPool();
        this.ongoingRequests = new ConcurrentHashMap<>();
        this.friendCounts = new ConcurrentHashMap<>();
    }

    /**
     * A cache hit returns the cached list itself, with no copy. A miss loads through the database
     * manager, then stores the list in the cache and records its size before handing it back.
     */
    public CompletableFuture<List<Friend>> getFriends(UUID playerUUID) {
        // Check cache first
        List<Friend> cached = cacheManager.getFriends(playerUUID);
        // Only null means a miss, so a cached empty list counts as a hit and causes no reload.
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        // Load from database
        return plugin.getDatabaseManager().getFriends(playerUUID).thenApply(friends -> {
            // Update cache
            cacheManager.updateFriends(playerUUID, friends);
            // The one place friendCounts is filled, which getFriendCount later reads without
            // touching the database.
            friendCounts.put(playerUUID, friends.size());
            return friends;
        });
    }

    /**
     * Reads one page straight from the database and neither uses nor fills the cache. Pages are
     * zero-based: page 2 with pageSize 10 gives offset 20, which returns rows 21 to 30 in the
     * query's order.
     */
    public CompletableFuture<List<Friend>> getFriendsPaginated(UUID playerUUID, int page, int pageSize) {
        return taskManager.runDatabaseAsync(() -> {
            List<Friend> friends = new ArrayList<>();
            int offset = page * pageSize;

            // Favourites come first, and within each half the newest friendship comes first.
            String query = "SELECT f.*, p.last_seen FROM friends f " +
                          "LEFT JOIN player_settings p ON f.friend_uuid = p.player_uuid " +
                          "WHERE f.player_uuid = ? " +
                          "ORDER BY f.favorite DESC, f.since DESC " +
                          "LIMIT ? OFFSET ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());
                stmt.setInt(2, pageSize);
                stmt.setInt(3, offset);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID friendUUID = UUID.fromString(rs.getString("friend_uuid"));
                        long since = rs.getTimestamp("since").getTime();
                        String nickname = rs.getString("nickname");
                        boolean favorite = rs.getBoolean("favorite");

                        // Each Friend built here carries only its UUID, start time, nickname and
                        // favourite flag from the row.
                        Friend friend = new Friend(friendUUID, since);
                        friend.setNickname(nickname);
                        friend.setFavorite(favorite);

                        friends.add(friend);
                    }
                }
            } catch (SQLException e) {
                // On an error the rows read so far are still returned, so a failed query yields an
                // empty or partial page rather than a failed future.
                plugin.getLogger().log(Level.SEVERE, "Error loading friends page for " + playerUUID, e);
            }

            return friends;
        });
    }

    /**
     * A player can never add themselves, and that case returns at once without any lookup.
     * Otherwise four lookups start together: a block in each direction, an existing friendship and
     * a pending request in either direction. The answer is true only when all four are false.
     */
    public CompletableFuture<Boolean> canAddFriend(UUID playerUUID, UUID targetUUID) {
        if (playerUUID.equals(targetUUID)) {
            return CompletableFuture.completedFuture(false);
        }

        // Check if blocked
        CompletableFuture<Boolean> isBlocked = plugin.getDatabaseManager().isBlocked(playerUUID, targetUUID);
        // Both directions are checked, so a block by either player refuses the add.
        CompletableFuture<Boolean> isReverseBlocked = plugin.getDatabaseManager().isBlocked(targetUUID, playerUUID);

        // Check if already friends
        CompletableFuture<Boolean> areFriends = areFriends(playerUUID, targetUUID);

        // Check if request already sent/received
        CompletableFuture<Boolean> hasRequest = hasPendingRequest(playerUUID, targetUUID);

        // The join calls cannot wait, because allOf completes only after every input has. If any
        // input fails, allOf fails too and the thenApply step is skipped, so the returned future
        // fails as well.
        return CompletableFuture.allOf(isBlocked, isReverseBlocked, areFriends, hasRequest)
            .thenApply(v -> !isBlocked.join() && !isReverseBlocked.join() &&
                           !areFriends.join() && !hasRequest.join());
    }

    /**
     * Makes two players friends directly, without a request. The friend_add cooldown is checked
     * before any lookup, and it is set only after a successful commit, so a refused or failed
     * attempt does not start a new cooldown.
     */
    public CompletableFuture<Boolean> addFriend(UUID playerUUID, UUID friendUUID) {
        if (cacheManager.hasCooldown(playerUUID, "friend_add")) {
            return CompletableFuture.completedFuture(false);
        }

        return canAddFriend(playerUUID, friendUUID).thenCompose(canAdd -> {
            if (!canAdd) {
                return CompletableFuture.completedFuture(false);
            }

            return taskManager.runDatabaseAsync(() -> {
                try (Connection conn = connectionPool.getConnection()) {
                    // The original auto-commit flag is saved so the finally block can put it back
                    // before the connection returns to the pool.
                    boolean autoCommit = conn.getAutoCommit();
                    try {
                        conn.setAutoCommit(false); // Start transaction

                        // Check max friends limit. Only the adding player's limit is checked;
                        // the friend's own limit is not.
                        if (atFriendLimit(conn, playerUUID)) {
                            // Nothing has been written yet, but the rollback ends the open
                            // transaction before the early return.
                            conn.rollback();
                            return false;
                        }

                        // Add to friends list (both directions)
                        String insertQuery = "INSERT INTO friends (player_uuid, friend_uuid) VALUES (?, ?)";
                        // One prepared statement is run twice with the parameters swapped, storing
                        // the friendship in both directions. That is why areFriends and the count
                        // query can look only at the player_uuid column.
                        try (PreparedStatement stmt = conn.prepareStatement(insertQuery)) {
                            stmt.setString(1, playerUUID.toString());
                            stmt.setString(2, friendUUID.toString());
                            stmt.executeUpdate();

                            stmt.setString(1, friendUUID.toString());
                            stmt.setString(2, playerUUID.toString());
                            stmt.executeUpdate();
                        }

                        // Remove any pending requests
                        String deleteRequest = "DELETE FROM friend_requests WHERE " +
                                              "(sender_uuid = ? AND receiver_uuid = ?) OR " +
                                              "(sender_uuid = ? AND receiver_uuid = ?)";
                        try (PreparedStatement stmt = conn.prepareStatement(deleteRequest)) {
                            stmt.setString(1, playerUUID.toString());
                            stmt.setString(2, friendUUID.toString());
                            stmt.setString(3, friendUUID.toString());
                            stmt.setString(4, playerUUID.toString());
                            stmt.executeUpdate();
                        }

                        // The commit comes before the cache invalidation, so any reload triggered
                        // by the invalidation sees the new rows.
                        conn.commit(); // Commit transaction

                        // Invalidate caches
                        cacheManager.invalidateFriends(playerUUID);
                        cacheManager.invalidateFriends(friendUUID);
                        cacheManager.invalidateRequests(playerUUID);
                        cacheManager.invalidateRequests(friendUUID);

                        // Set cooldown
                        cacheManager.setCooldown(playerUUID, "friend_add", Constants.FRIEND_ADD_COOLDOWN);

                        // Fire event
                        FriendAddedEvent event = new FriendAddedEvent(playerUUID, friendUUID);
                        // The event is queued to the server thread with zero delay, because this
                        // code runs on the database executor and listeners expect the main thread.
                        taskManager.runSyncLater(() -> Bukkit.getPluginManager().callEvent(event), 0L);

                        // Notify players
                        notifyFriendAdded(playerUUID, friendUUID);

                        return true;

                    } catch (SQLException e) {
                        try {
                            conn.rollback();
                        } catch (SQLException ex) {
                            plugin.getLogger().log(Level.SEVERE, "Failed to rollback transaction", ex);
                        }
                        // A unique-constraint violation is spotted by its message text, covering
                        // drivers that say "UNIQUE" and those that say "Duplicate". It is treated
                        // as already being friends and returns false without logging.
                        if (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate")) {
                            return false; // Already friends
                        }
                        plugin.getLogger().log(Level.SEVERE, "Error adding friend", e);
                        return false;
                    } finally {
                        try {
                            conn.setAutoCommit(autoCommit);
                        } catch (SQLException e) {
                            plugin.getLogger().log(Level.WARNING, "Failed to reset autoCommit", e);
                        }
                    }
                } catch (SQLException e) {
                    // Reached when getting the connection or reading its auto-commit flag fails,
                    // before any transaction starts.
                    plugin.getLogger().log(Level.SEVERE, "Failed to get connection", e);
                    return false;
                }
            });
        });
    }

    /**
     * Deletion itself is done by the database manager. Only on success are both friend caches
     * dropped, the removal event fired, the first player messaged and region membership revoked
     * both ways. Request caches are left as they are.
     */
    public CompletableFuture<Boolean> removeFriend(UUID playerUUID, UUID friendUUID) {
        return plugin.getDatabaseManager().removeFriend(playerUUID, friendUUID).thenApply(success -> {
            if (success) {
                // Invalidate caches
                cacheManager.invalidateFriends(playerUUID);
                cacheManager.invalidateFriends(friendUUID);

                // Fire event
                FriendRemovedEvent event = new FriendRemovedEvent(playerUUID, friendUUID);
                taskManager.runSyncLater(() -> Bukkit.getPluginManager().callEvent(event), 0L);

                // Notify player
                notifyFriendRemoved(playerUUID, friendUUID);

                // Remove from shared WorldGuard regions
                if (plugin.getWorldGuardIntegration() != null && plugin.getWorldGuardIntegration().isEnabled()) {
                    plugin.getWorldGuardIntegration().removeMemberFromRegions(playerUUID, friendUUID);
                    plugin.getWorldGuardIntegration().removeMemberFromRegions(friendUUID, playerUUID);
                }
            }
            return success;
        });
    }

    /**
     * Looks only at playerUUID's own list, which is enough because friendships are stored in both
     * directions. The list comes through getFriends, so it may be served from the cache.
     */
    public CompletableFuture<Boolean> areFriends(UUID playerUUID, UUID otherUUID) {
        return getFriends(playerUUID).thenApply(friends ->
            friends.stream().anyMatch(friend -> friend.getUUID().equals(otherUUID))
        );
    }

    /**
     * Returns the newest 50 incoming requests for the player. The result is cached after a
     * successful query, and later calls are served from the cache until something invalidates it.
     */
    public CompletableFuture<List<FriendRequest>> getPendingRequests(UUID playerUUID) {
        // Check cache
        List<FriendRequest> cached = cacheManager.getRequests(playerUUID);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return taskManager.runDatabaseAsync(() -> {
            List<FriendRequest> requests = new ArrayList<>();

            String query = "SELECT sender_uuid, message, sent_time FROM friend_requests " +
                          "WHERE receiver_uuid = ? ORDER BY sent_time DESC LIMIT 50";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID senderUUID = UUID.fromString(rs.getString("sender_uuid"));
                        long sentTime = rs.getTimestamp("sent_time").getTime();
                        String message = rs.getString("message");

                        // The receiver is the player being queried, so every request built here
                        // names that player as receiver.
                        FriendRequest request = new FriendRequest(senderUUID, playerUUID, sentTime);
                        request.setMessage(message);

                        requests.add(request);
                    }
                }

                // Update cache
                cacheManager.updateRequests(playerUUID, requests);

            } catch (SQLException e) {
                // The cache is updated only inside the try, so after a failure the empty list is
                // returned uncached and the next call queries again.
                plugin.getLogger().log(Level.SEVERE, "Error loading friend requests", e);
            }

            return requests;
        });
    }

    /**
     * Same shape as getPendingRequests but for requests this player sent. It is not cached, so
     * each call queries the database.
     */
    public CompletableFuture<List<FriendRequest>> getOutgoingRequests(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<FriendRequest> requests = new ArrayList<>();

            String query = "SELECT receiver_uuid, message, sent_time FROM friend_requests " +
                          "WHERE sender_uuid = ? ORDER BY sent_time DESC LIMIT 50";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID receiverUUID = UUID.fromString(rs.getString("receiver_uuid"));
                        long sentTime = rs.getTimestamp("sent_time").getTime();
                        String message = rs.getString("message");

                        FriendRequest request = new FriendRequest(playerUUID, receiverUUID, sentTime);
                        request.setMessage(message);

                        requests.add(request);
                    }
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading outgoing friend requests", e);
            }

            return requests;
        });
    }

    /**
     * Deletes only the sender-to-receiver request, not a request going the other way. When no row
     * matched, it returns false and leaves caches and marks as they were.
     */
    public CompletableFuture<Boolean> cancelFriendRequest(UUID senderUUID, UUID receiverUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "DELETE FROM friend_requests WHERE sender_uuid = ? AND receiver_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, senderUUID.toString());
                stmt.setString(2, receiverUUID.toString());

                int deleted = stmt.executeUpdate();

                if (deleted > 0) {
                    // Invalidate cache
                    cacheManager.invalidateRequests(receiverUUID);

                    // Remove from ongoing requests
                    Set<UUID> ongoing = ongoingRequests.get(senderUUID);
                    // The sender may have no set at all, for example after clearCache, so a
                    // missing set is skipped rather than created.
                    if (ongoing != null) {
                        ongoing.remove(receiverUUID);
                    }

                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error canceling friend request", e);
            }

            return false;
        });
    }

    /**
     * The rate limiter is checked before anything else, so a refusal there returns false without
     * reading settings or the database. After that come the receiver's settings, the in-flight
     * mark, the add checks and finally the insert.
     */
    public CompletableFuture<Boolean> sendFriendRequest(UUID senderUUID, UUID receiverUUID, String message) {
        // Check rate limit
        if (!plugin.getRateLimiter().tryConsume(senderUUID, "friend_request")) {
            return CompletableFuture.completedFuture(false);
        }

        // Check receiver's settings first, then atomically mark the request as in progress
        return plugin.getSettingsManager().getSettings(receiverUUID).thenCompose(receiverSettings -> {
            // Requests are refused when the receiver has them disabled, auto-declines them or
            // allows nobody. FRIENDS_OF_FRIENDS needs at least one mutual friend, and any other
            // permission value passes.
            PlayerSettings.FriendRequestPermission who = receiverSettings.getFriendRequestPermission();
            if (!receiverSettings.isFriendRequestsEnabled() || receiverSettings.isAutoDeclineRequests()
                    || who == PlayerSettings.FriendRequestPermission.NOBODY) {
                return CompletableFuture.completedFuture(false);
            }
            // Friends of friends: the sender must share at least one friend with the receiver.
            CompletableFuture<Boolean> allowed = who == PlayerSettings.FriendRequestPermission.FRIENDS_OF_FRIENDS
                    ? getMutualFriends(senderUUID, receiverUUID).thenApply(mutual -> !mutual.isEmpty())
                    : CompletableFuture.completedFuture(true);

            // The mutual-friend lookup has already started by this point, but the mark is taken
            // before its result is used. If the sender already has this receiver in the set, add
            // returns false and the second attempt is refused. For example, two commands to the
            // same player close together: the second gets false until the first finishes.
            Set<UUID> ongoing = ongoingRequests.computeIfAbsent(senderUUID, k -> ConcurrentHashMap.newKeySet());
            if (!ongoing.add(receiverUUID)) {
                return CompletableFuture.completedFuture(false); // Already in progress
            }

            // A failed lookup also clears the in-progress mark, or every later request to this
            // receiver would be refused.
            return canAddFriend(senderUUID, receiverUUID).thenCombine(allowed, Boolean::logicalAnd)
                    .whenComplete((ok, ex) -> { if (ex != null) ongoing.remove(receiverUUID); }).thenCompose(canAdd -> {
                // Both the basic add checks and the permission result must pass. When either
                // fails, the mark is released before returning.
                if (!canAdd) {
                    ongoing.remove(receiverUUID);
                    return CompletableFuture.completedFuture(false);
                }

                // The insert runs on the database executor. Whatever happens, the finally block
                // releases the mark once the attempt ends.
                return taskManager.runDatabaseAsync(() -> {
                    String query = "INSERT INTO friend_requests (sender_uuid, receiver_uuid, message) VALUES (?, ?, ?)";

                    try (Connection conn = connectionPool.getConnection();
                         PreparedStatement stmt = conn.prepareStatement(query)) {

                        stmt.setString(1, senderUUID.toString());
                        stmt.setString(2, receiverUUID.toString());
                        // A null message is stored as an empty string rather than SQL NULL.
                        stmt.setString(3, message != null ? message : "");

                        stmt.executeUpdate();

                        // Invalidate cache
                        cacheManager.invalidateRequests(receiverUUID);

                        // Set cooldown
                        cacheManager.setCooldown(senderUUID, "friend_request", Constants.FRIEND_REQUEST_COOLDOWN);

                        // Fire event
                        FriendRequestEvent event = new FriendRequestEvent(senderUUID, receiverUUID);
                        taskManager.runSyncLater(() -> Bukkit.getPluginManager().callEvent(event), 0L);

                        // Notify receiver
                        notifyFriendRequest(senderUUID, receiverUUID);

                        return true;

                    } catch (SQLException e) {
                        // As in addFriend, a unique-constraint message means the request row
                        // already exists, and this returns false without logging.
                        if (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate")) {
                            return false; // Request already exists
                        }
                        plugin.getLogger().log(Level.SEVERE, "Error sending friend request", e);
                        return false;
                    } finally {
                        // The mark lasts only while the attempt runs. An existing request row
                        // still blocks the next attempt, through hasPendingRequest inside
                        // canAddFriend.
                        ongoing.remove(receiverUUID);
                    }
                });
            });
        });
    }

    /**
     * True when a request exists in either direction, so a player cannot send a request to someone
     * who already sent them one. A query error returns false, the same answer as no request.
     */
    public CompletableFuture<Boolean> hasPendingRequest(UUID senderUUID, UUID receiverUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "SELECT 1 FROM friend_requests WHERE " +
                          "(sender_uuid = ? AND receiver_uuid = ?) OR " +
                          "(sender_uuid = ? AND receiver_uuid = ?) LIMIT 1";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, senderUUID.toString());
                stmt.setString(2, receiverUUID.toString());
                stmt.setString(3, receiverUUID.toString());
                stmt.setString(4, senderUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error checking pending request", e);
                return false;
            }
        });
    }

    /**
     * The receiver accepts the sender's request; note the parameter order. One transaction checks
     * that the request exists, checks the receiver's limit, stores the friendship both ways and
     * deletes the request. Side effects run only after the commit.
     */
    public CompletableFuture<Boolean> acceptFriendRequest(UUID receiverUUID, UUID senderUUID) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                boolean autoCommit = conn.getAutoCommit();
                try {
                    conn.setAutoCommit(false); // Start transaction

                    // Check if request exists
                    String checkQuery = "SELECT 1 FROM friend_requests WHERE sender_uuid = ? AND receiver_uuid = ? LIMIT 1";
                    try (PreparedStatement checkStmt = conn.prepareStatement(checkQuery)) {
                        checkStmt.setString(1, senderUUID.toString());
                        checkStmt.setString(2, receiverUUID.toString());

                        try (ResultSet rs = checkStmt.executeQuery()) {
                            // No matching request means nothing to accept: the empty transaction
                            // is rolled back and false is returned.
                            if (!rs.next()) {
                                conn.rollback();
                                return false; // Request doesn't exist
                            }
                        }
                    }

                    // The accepting player's max friends limit, checked as addFriend checks it
                    if (atFriendLimit(conn, receiverUUID)) {
                        conn.rollback();
                        return false;
                    }

                    // Add to friends
                    String insertFriend = "INSERT INTO friends (player_uuid, friend_uuid) VALUES (?, ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(insertFriend)) {
                        stmt.setString(1, receiverUUID.toString());
                        stmt.setString(2, senderUUID.toString());
                        stmt.executeUpdate();

                        stmt.setString(1, senderUUID.toString());
                        stmt.setString(2, receiverUUID.toString());
                        stmt.executeUpdate();
                    }

                    // Remove request
                    String deleteRequest = "DELETE FROM friend_requests WHERE sender_uuid = ? AND receiver_uuid = ?";
                    // Only the accepted direction is deleted; a request going the other way is
                    // left in place.
                    try (PreparedStatement stmt = conn.prepareStatement(deleteRequest)) {
                        stmt.setString(1, senderUUID.toString());
                        stmt.setString(2, receiverUUID.toString());
                        stmt.executeUpdate();
                    }

                    conn.commit(); // Commit transaction

                    // Invalidate caches
                    cacheManager.invalidateFriends(receiverUUID);
                    cacheManager.invalidateFriends(senderUUID);
                    // Only the receiver's incoming-request cache is dropped, since the deleted
                    // request was incoming for them.
                    cacheManager.invalidateRequests(receiverUUID);

                    // Set cooldown
                    cacheManager.setCooldown(receiverUUID, "friend_add", Constants.FRIEND_ADD_COOLDOWN);

                    // Fire event
                    FriendAddedEvent event = new FriendAddedEvent(receiverUUID, senderUUID);
                    taskManager.runSyncLater(() -> Bukkit.getPluginManager().callEvent(event), 0L);

                    // Notify players
                    notifyFriendAdded(receiverUUID, senderUUID);

                    return true;

                } catch (SQLException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to rollback transaction", ex);
                    }
                    // A unique-constraint error on the friend insert means the pair were already
                    // friends. It returns false, and the request row stays because the whole
                    // transaction was rolled back.
                    if (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate")) {
                        return false; // Already friends
                    }
                    plugin.getLogger().log(Level.SEVERE, "Error accepting friend request", e);
                    return false;
                } finally {
                    try {
                        conn.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to reset autoCommit", e);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to get connection", e);
                return false;
            }
        });
    }

    /**
     * Deletes the sender's request to the receiver. The receiver's request cache is dropped and
     * the sender is told only when a row was actually removed.
     */
    public CompletableFuture<Boolean> denyFriendRequest(UUID receiverUUID, UUID senderUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "DELETE FROM friend_requests WHERE sender_uuid = ? AND receiver_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, senderUUID.toString());
                stmt.setString(2, receiverUUID.toString());

                int deleted = stmt.executeUpdate();

                if (deleted > 0) {
                    // Invalidate cache
                    cacheManager.invalidateRequests(receiverUUID);

                    // Notify sender
                    notifyRequestDenied(senderUUID, receiverUUID);

                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error denying friend request", e);
            }

            return false;
        });
    }

    /**
     * Keeps only friends reporting isOnline, then puts favourites first. Stream sorting is stable
     * here, so within each group the getFriends order is kept. The comparator puts true before
     * false: for a favourite a and a non-favourite b, Boolean.compare(false, true) is -1, so a
     * comes first.
     */
    public CompletableFuture<List<Friend>> getOnlineFriends(UUID playerUUID) {
        return getFriends(playerUUID).thenApply(friends ->
            friends.stream()
                .filter(Friend::isOnline)
                .sorted((a, b) -> {
                    // Sort favorites first
                    return Boolean.compare(b.isFavorite(), a.isFavorite());
                })
                .collect(Collectors.toList())
        );
    }

    /**
     * Loads both lists at once and keeps the entries of player1's list whose UUID also appears in
     * player2's list. The returned Friend objects are player1's, carrying player1's nicknames and
     * flags.
     */
    public CompletableFuture<List<Friend>> getMutualFriends(UUID player1, UUID player2) {
        CompletableFuture<List<Friend>> friends1Future = getFriends(player1);
        CompletableFuture<List<Friend>> friends2Future = getFriends(player2);

        return friends1Future.thenCombine(friends2Future, (friends1, friends2) -> {
            // A UUID set makes each membership test constant time instead of scanning player2's
            // list for every friend of player1.
            Set<UUID> friends2UUIDs = friends2.stream()
                .map(Friend::getUUID)
                .collect(Collectors.toSet());

            return friends1.stream()
                .filter(friend -> friends2UUIDs.contains(friend.getUUID()))
                .collect(Collectors.toList());
        });
    }

    /**
     * Never queries the database: it returns the size recorded at the last getFriends load, or 0
     * when none was recorded or clearCache removed it.
     */
    public int getFriendCount(UUID playerUUID) {
        return friendCounts.getOrDefault(playerUUID, 0);
    }

    /**
     * True when the player's friend rows, counted on the caller's connection, have reached their
     * limit. An empty result passes the check. A limit of 0 refuses every add, and
     * Integer.MAX_VALUE never refuses.
     */
    private boolean atFriendLimit(Connection conn, UUID playerUUID) throws SQLException {
        // Runs on the caller's connection, so inside a transaction the count sees that
        // transaction's own state. It counts the rows whose player_uuid is this player. For
        // example, 25 rows against a limit of 25 gives true and the add is refused.
        String countQuery = "SELECT COUNT(*) as count FROM friends WHERE player_uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(countQuery)) {
            stmt.setString(1, playerUUID.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt("count") >= getMaxFriends(playerUUID);
            }
        }
    }

    // Resolve the effective max-friends limit for a player.
    // Priority: 1) LuckPerms limit when friend limits are enabled there
    //           2) permission nodes friends.limit.N / friends.limit.unlimited,
    //              using the highest value found.
    public int getMaxFriends(UUID playerUUID) {
        // LuckPerms is authoritative when enabled
        if (plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isFriendLimitsEnabled()) {
            int lp = plugin.getLuckPermsIntegration().getPlayerFriendLimit(playerUUID);
            // A negative value from the integration means it set no limit, so resolution falls
            // through to the permission nodes. A value of 0 or more is used as is.
            if (lp >= 0) return lp;
        }

        Player player = Bukkit.getPlayer(playerUUID);
        // Permission nodes can only be read from an online Player, so an offline player gets the
        // default and no nodes are checked.
        if (player == null) return Constants.DEFAULT_FRIEND_LIMIT; // default for offline

        // Manual permission node fallback: check friends.limit.unlimited first (exact),
        // then scan friends.limit.N and return the highest N found.
        if (player.hasPermission("friends.limit.unlimited")) return Integer.MAX_VALUE;

        // -1 means no numeric node was found yet; any node of 0 or more replaces it. For example,
        // with friends.limit.10 and friends.limit.25 both granted, the result is 25.
        int highest = -1;
        for (org.bukkit.permissions.PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Permissions granted as false are skipped, so a negated friends.limit.50 does not
            // raise the limit.
            if (!info.getValue()) continue;
            // Lower-casing lets nodes written in mixed case still match the prefix and the
            // "unlimited" suffix.
            String perm = info.getPermission().toLowerCase();
            if (!perm.startsWith("friends.limit.")) continue;
            String suffix = perm.substring("friends.limit.".length());
            if (suffix.equals("unlimited")) return Integer.MAX_VALUE;
            try {
                // A suffix that is not a number, such as "vip", is ignored by the catch. A
                // negative one such as "-5" parses but is not above -1, so it never counts.
                int n = Integer.parseInt(suffix);
                if (n > highest) highest = n;
            } catch (NumberFormatException ignored) {}
        }
        return highest >= 0 ? highest : Constants.DEFAULT_FRIEND_LIMIT;
    }

    /** Records each player's friend count for the Most Friends board and /fstats. */
    void updateFriendCounts(UUID... players) {
        // Each lookup goes through getFriends. Callers drop the friend caches first, so these
        // lookups reload from the database and refresh friendCounts along the way. The leaderboard
        // is updated when each load finishes.
        for (UUID u : players) {
            getFriends(u).thenAccept(friends -> plugin.getLeaderboardManager().updateFriendCount(u, friends.size()));
        }
    }

    /**
     * Messages each of the two players who is online here. A player not online here is named
     * through the offline-player lookup, and "Unknown" is used when no name is known.
     */
    private void notifyFriendAdded(UUID player1, UUID player2) {
        updateFriendCounts(player1, player2);
        Player p1 = Bukkit.getPlayer(player1);
        Player p2 = Bukkit.getPlayer(player2);

        if (p1 != null) {
            String p2Name = p2 != null ? p2.getName() : Bukkit.getOfflinePlayer(player2).getName();
            if (p2Name == null) p2Name = "Unknown";
            p1.sendMessage(ColorScheme.success("✓ You are now friends with ") +
                         ColorScheme.highlight(p2Name) + ColorScheme.success("!"));
        }

        if (p2 != null) {
            String p1Name = p1 != null ? p1.getName() : Bukkit.getOfflinePlayer(player1).getName();
            if (p1Name == null) p1Name = "Unknown";
            p2.sendMessage(ColorScheme.success("✓ You are now friends with ") +
                         ColorScheme.highlight(p1Name) + ColorScheme.success("!"));
        }

        // A friend on another server is told over the network, carried by the one online here.
        Player carrier = p1 != null ? p1 : p2;
        // The network message is sent only when exactly one player is online here. If both are
        // online, each is messaged directly above; if neither is, nothing is sent. The target is
        // whichever UUID the online carrier is not.
        if (carrier != null && (p1 == null || p2 == null)) {
            plugin.getScheduler().entity(carrier, () -> plugin.getNetworkManager()
                    .sendFriendAdd(carrier.getUniqueId(), carrier == p1 ? player2 : player1, carrier));
        }
    }

    /**
     * Refreshes both counts but messages only player1, the one who removed the friend. The other
     * name always comes from the offline-player lookup.
     */
    private void notifyFriendRemoved(UUID player1, UUID player2) {
        updateFriendCounts(player1, player2);
        Player p1 = Bukkit.getPlayer(player1);

        if (p1 != null) {
            // Use OfflinePlayer for friends who aren't online
            String p2Name = Bukkit.getOfflinePlayer(player2).getName();
            if (p2Name == null) p2Name = "Unknown";

            p1.sendMessage(ColorScheme.error("✖ You are no longer friends with ") +
                         ColorScheme.highlight(p2Name));
        }
    }

    /**
     * Nothing is sent when the receiver is not online here. Otherwise the receiver's settings are
     * read and, if request notifications are on, the message runs on the receiver's entity
     * scheduler.
     */
    private void notifyFriendRequest(UUID sender, UUID receiver) {
        Player receiverPlayer = Bukkit.getPlayer(receiver);
        if (receiverPlayer != null) {
            // Check if receiver wants request notifications
            plugin.getSettingsManager().getSettings(receiver).thenAccept(settings -> {
                if (!settings.isRequestNotifications()) return;

                plugin.getScheduler().entity(receiverPlayer, () -> {
                    String senderName = Bukkit.getOfflinePlayer(sender).getName();
                    if (senderName == null) senderName = "Unknown";
                    receiverPlayer.sendMessage(com.torvovio.utils.ChatUtils.formatHeader("Friend Request"));
                    receiverPlayer.sendMessage("");
                    receiverPlayer.sendMessage("§b" + senderName + "§7 wants to be your friend!");
                    receiverPlayer.sendMessage("");
                    // The accept and deny buttons are built from the sender's name, which is
                    // passed to ChatUtils along with the "friend" label.
                    receiverPlayer.spigot().sendMessage(
                        com.torvovio.utils.ChatUtils.createAcceptDenyButtons(senderName, "friend"));
                    receiverPlayer.sendMessage("");
                    receiverPlayer.sendMessage(com.torvovio.utils.ChatUtils.formatFooter());
                });
            });
        }
    }

    /**
     * Only a sender online here is told. The receiver's name comes from the offline-player lookup,
     * with "Unknown" as the fallback.
     */
    private void notifyRequestDenied(UUID sender, UUID receiver) {
        Player senderPlayer = Bukkit.getPlayer(sender);
        if (senderPlayer != null) {
            String receiverName = Bukkit.getOfflinePlayer(receiver).getName();
            if (receiverName == null) receiverName = "Unknown";
            senderPlayer.sendMessage(ColorScheme.highlight(receiverName) +
                ColorScheme.error(" denied your friend request"));
        }
    }

    /**
     * Changes only the player's own row for this friend, so the flag is one-sided and only that
     * player's cache is dropped. Returns false when no row matched, for example when the two are
     * not friends.
     */
    public CompletableFuture<Boolean> setBestFriend(UUID playerUUID, UUID friendUUID, boolean bestFriend) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "UPDATE friends SET best_friend = ? WHERE player_uuid = ? AND friend_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setBoolean(1, bestFriend);
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, friendUUID.toString());

                int updated = stmt.executeUpdate();

                if (updated > 0) {
                    cacheManager.invalidateFriends(playerUUID);
                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting best friend", e);
            }

            return false;
        });
    }

    /**
     * Filters the possibly cached friend list; the flag it reads is the one setBestFriend writes.
     */
    public CompletableFuture<List<Friend>> getBestFriends(UUID playerUUID) {
        return getFriends(playerUUID).thenApply(friends ->
            friends.stream()
                .filter(Friend::isBestFriend)
                .collect(Collectors.toList())
        );
    }

    /**
     * Stores the group name on the player's own row as given and then adjusts region membership
     * for the new group. Returns false, with no region change, when no row matched.
     */
    public CompletableFuture<Boolean> setFriendGroup(UUID playerUUID, UUID friendUUID, String groupName) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "UPDATE friends SET friend_group = ? WHERE player_uuid = ? AND friend_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, groupName);
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, friendUUID.toString());

                int updated = stmt.executeUpdate();

                if (updated > 0) {
                    cacheManager.invalidateFriends(playerUUID);

                    // Update shared WorldGuard regions based on new group
                    syncWorldGuardForGroup(playerUUID, friendUUID, groupName);

                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting friend group", e);
            }

            return false;
        });
    }

    /**
     * Does nothing unless the region integration exists and is enabled. A group it reports as
     * shared adds the friend to the owner's regions; any other group removes them.
     */
    private void syncWorldGuardForGroup(UUID owner, UUID friend, String newGroup) {
        if (plugin.getWorldGuardIntegration() == null || !plugin.getWorldGuardIntegration().isEnabled()) return;

        // If new group is a shared group, add as member; otherwise remove membership
        if (plugin.getWorldGuardIntegration().isSharedGroup(newGroup)) {
            plugin.getWorldGuardIntegration().addMemberToRegions(owner, friend);
        } else {
            plugin.getWorldGuardIntegration().removeMemberFromRegions(owner, friend);
        }
    }

    /**
     * Keeps friends whose group equals groupName exactly, so the match is case-sensitive and
     * ungrouped friends never match.
     */
    public CompletableFuture<List<Friend>> getFriendsByGroup(UUID playerUUID, String groupName) {
        return getFriends(playerUUID).thenApply(friends ->
            friends.stream()
                .filter(f -> groupName.equals(f.getGroup()))
                .collect(Collectors.toList())
        );
    }

    /**
     * The note is validated before any database work. A note that passes is sanitized, while a
     * null that passes validation is written as null and clears the column.
     */
    public CompletableFuture<Boolean> setFriendNote(UUID playerUUID, UUID friendUUID, String note) {
        if (!InputValidator.isValidNote(note)) {
            return CompletableFuture.completedFuture(false);
        }
        String sanitizedNote = note != null ? InputValidator.sanitize(note) : null;

        return taskManager.runDatabaseAsync(() -> {
            String query = "UPDATE friends SET note = ? WHERE player_uuid = ? AND friend_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, sanitizedNote);
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, friendUUID.toString());

                int updated = stmt.executeUpdate();

                if (updated > 0) {
                    cacheManager.invalidateFriends(playerUUID);
                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting friend note", e);
            }

            return false;
        });
    }

    /**
     * Same flow as setFriendNote: validate, sanitize unless null, update the player's own row, and
     * drop only that player's friend cache on success.
     */
    public CompletableFuture<Boolean> setFriendNickname(UUID playerUUID, UUID friendUUID, String nickname) {
        if (!InputValidator.isValidNickname(nickname)) {
            return CompletableFuture.completedFuture(false);
        }
        String sanitizedNickname = nickname != null ? InputValidator.sanitize(nickname) : null;

        return taskManager.runDatabaseAsync(() -> {
            String query = "UPDATE friends SET nickname = ? WHERE player_uuid = ? AND friend_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, sanitizedNickname);
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, friendUUID.toString());

                int updated = stmt.executeUpdate();

                if (updated > 0) {
                    cacheManager.invalidateFriends(playerUUID);
                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting friend nickname", e);
            }

            return false;
        });
    }

    /**
     * Sets the flag that getFriendsPaginated and getOnlineFriends sort on. Only the player's own
     * row changes.
     */
    public CompletableFuture<Boolean> setFavorite(UUID playerUUID, UUID friendUUID, boolean favorite) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "UPDATE friends SET favorite = ? WHERE player_uuid = ? AND friend_uuid = ?";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setBoolean(1, favorite);
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, friendUUID.toString());

                int updated = stmt.executeUpdate();

                if (updated > 0) {
                    cacheManager.invalidateFriends(playerUUID);
                    return true;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting favorite", e);
            }

            return false;
        });
    }

    /**
     * Returns only the group names, highest priority first. An error yields the names read so far.
     */
    public CompletableFuture<List<String>> getPlayerGroups(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<String> groups = new ArrayList<>();

            String query = "SELECT group_name FROM friend_groups WHERE player_uuid = ? ORDER BY priority DESC";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        groups.add(rs.getString("group_name"));
                    }
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading friend groups", e);
            }

            return groups;
        });
    }

    /**
     * The name is validated and sanitized before the insert, and a null colour is stored as
     * "WHITE". A duplicate group returns false without logging, while other errors are logged and
     * also return false.
     */
    public CompletableFuture<Boolean> createGroup(UUID playerUUID, String groupName, String color) {
        if (!InputValidator.isValidGroupName(groupName)) {
            return CompletableFuture.completedFuture(false);
        }
        String sanitizedGroupName = InputValidator.sanitize(groupName);
        return taskManager.runDatabaseAsync(() -> {
            String query = "INSERT INTO friend_groups (player_uuid, group_name, group_color) VALUES (?, ?, ?)";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, sanitizedGroupName);
                stmt.setString(3, color != null ? color : "WHITE");

                stmt.executeUpdate();
                return true;

            } catch (SQLException e) {
                if (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate")) {
                    return false; // Group already exists
                }
                plugin.getLogger().log(Level.SEVERE, "Error creating friend group", e);
            }

            return false;
        });
    }

    /**
     * First clears the group from every friend row of this player that uses it, then deletes the
     * group itself, both in one transaction so neither change is kept without the other.
     */
    public CompletableFuture<Boolean> deleteGroup(UUID playerUUID, String groupName) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                boolean autoCommit = conn.getAutoCommit();
                try {
                    conn.setAutoCommit(false);

                    // Remove group from friends
                    String updateFriends = "UPDATE friends SET friend_group = NULL WHERE player_uuid = ? AND friend_group = ?";
                    try (PreparedStatement stmt = conn.prepareStatement(updateFriends)) {
                        stmt.setString(1, playerUUID.toString());
                        stmt.setString(2, groupName);
                        stmt.executeUpdate();
                    }

                    // Delete group
                    String deleteGroup = "DELETE FROM friend_groups WHERE player_uuid = ? AND group_name = ?";
                    try (PreparedStatement stmt = conn.prepareStatement(deleteGroup)) {
                        stmt.setString(1, playerUUID.toString());
                        stmt.setString(2, groupName);
                        stmt.executeUpdate();
                    }

                    conn.commit();
                    cacheManager.invalidateFriends(playerUUID);
                    return true;

                } catch (SQLException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to rollback", ex);
                    }
                    // Rethrowing hands the error to the outer catch, which logs it once and lets
                    // the method return false.
                    throw e;
                } finally {
                    try {
                        conn.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to reset autoCommit", e);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error deleting friend group", e);
            }

            return false;
        });
    }

    /**
     * Completes with null when friendUUID is not in the player's list.
     */
    public CompletableFuture<Friend> getFriend(UUID playerUUID, UUID friendUUID) {
        return getFriends(playerUUID).thenApply(friends ->
            friends.stream()
                .filter(f -> f.getUUID().equals(friendUUID))
                .findFirst()
                .orElse(null)
        );
    }

    /**
     * Drops both cache entries, the recorded count and this player's own in-flight request marks.
     * Marks naming this player as receiver in other senders' sets stay.
     */
    public void clearCache(UUID playerUUID) {
        cacheManager.invalidateFriends(playerUUID);
        cacheManager.invalidateRequests(playerUUID);
        friendCounts.remove(playerUUID);
        ongoingRequests.remove(playerUUID);
    }
}

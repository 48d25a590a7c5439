/*
 * Creates and migrates the plugin's relational schema, then serves asynchronous reads and writes
 * for friendships, blocks, presence and effect levels. connect() must run first: it initializes
 * the connection pool and then creates all tables. After that, each query method borrows a pooled
 * connection inside a lambda passed to the task manager's runDatabaseAsync and returns the
 * resulting future. The pool's database type picks between "mysql" syntax and a second dialect for
 * indexes and upserts. Failed queries are logged and become fallback results (false, 0, null, or
 * an empty or partial list) rather than being thrown.
 */
package com.torvovio.database;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.utils.AsyncTaskManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

/**
 * Holds no mutable state of its own. All persistence goes through the one ConnectionPool built in
 * the constructor, so every method shares that pool and its database type.
 */
public class DatabaseManager {

    /**
     * Used only for its logger. Every failure path in this class logs through it before returning
     * a fallback value or rethrowing.
     */
    private final FriendsPlugin plugin;
    /**
     * Created eagerly in the constructor but not usable until connect() calls initialize(). Any
     * query method called before connect() reaches an uninitialized pool.
     */
    private final ConnectionPool connectionPool;
    /**
     * Read once from the plugin at construction and kept in a final field. The plugin's async task
     * manager must therefore already exist when this manager is built; a manager created later
     * would never be seen here.
     */
    private final AsyncTaskManager taskManager;

    /**
     * Only wires dependencies and opens no connection. Callers must follow construction with
     * connect() before issuing queries.
     */
    public DatabaseManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.connectionPool = new ConnectionPool(plugin);
        this.taskManager = plugin.getAsyncTaskManager();
    }

    /**
     * Order matters here: the pool must be initialized before setupTables, because table creation
     * borrows a connection from it. Any failure is logged at severe level and rethrown unchecked,
     * so startup cannot continue with a half-built database.
     */
    public void connect() {
        try {
            connectionPool.initialize();
            setupTables();
        } catch (Exception e) {
            // The RuntimeException that setupTables throws is also caught here and wrapped again.
            // The resulting cause chain is therefore two levels deep before reaching the
            // SQLException.
            plugin.getLogger().severe("Database failed: " + e.getMessage());
            throw new RuntimeException("Database initialization failed", e);
        }
    }

    /**
     * Runs every CREATE statement on a single connection and Statement. IF NOT EXISTS makes a
     * repeat startup a no-op for existing tables, but it never changes the columns of a table that
     * already exists, so migrateSchema runs last to add any missing columns. Any SQLException
     * stops the sequence part-way and is rethrown unchecked.
     */
    private void setupTables() {
        // Only the exact string "mysql" selects the first branch of each pair below. Any other
        // value, including a different case, gets the branch that creates indexes as separate
        // statements.
        String dbType = connectionPool.getDbType();

        try (Connection conn = connectionPool.getConnection();
             Statement stmt = conn.createStatement()) {

            // Because the keyword is picked with the same test as the branches, the "mysql"
            // branches always get "AUTO_INCREMENT" and the others always get "AUTOINCREMENT". For
            // example, dbType "mysql" yields "id INTEGER PRIMARY KEY AUTO_INCREMENT".
            String autoIncrement = dbType.equals("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";

            // The pairs of definitions differ only in where the indexes are declared. The "mysql"
            // form lists INDEX clauses inside CREATE TABLE, while the other form creates them
            // afterwards with CREATE INDEX IF NOT EXISTS. Column lists must be kept identical in
            // both when either one is edited.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friends (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "friend_uuid VARCHAR(36) NOT NULL, " +
                        "since TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "nickname VARCHAR(32), " +
                        "favorite BOOLEAN DEFAULT FALSE, " +
                        "best_friend BOOLEAN DEFAULT FALSE, " +
                        "friend_group VARCHAR(32), " +
                        "note TEXT, " +
                        "UNIQUE(player_uuid, friend_uuid), " +
                        "INDEX idx_player (player_uuid), " +
                        "INDEX idx_friend (friend_uuid)" +
                        ")");
            } else {
                // The UNIQUE pair on player_uuid and friend_uuid is directional: a row for A→B and
                // a row for B→A are distinct. This is why addFriend inserts both directions and
                // relies on this constraint to reject a second add.
                stmt.execute("CREATE TABLE IF NOT EXISTS friends (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "friend_uuid VARCHAR(36) NOT NULL, " +
                        "since TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "nickname VARCHAR(32), " +
                        "favorite BOOLEAN DEFAULT FALSE, " +
                        "best_friend BOOLEAN DEFAULT FALSE, " +
                        "friend_group VARCHAR(32), " +
                        "note TEXT, " +
                        "UNIQUE(player_uuid, friend_uuid)" +
                        ")");
                // Created after the table statement so the table exists. IF NOT EXISTS lets these
                // index statements run on every startup without error.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player ON friends(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_friend ON friends(friend_uuid)");
            }

            // The UNIQUE pair allows at most one pending request per sender and receiver in each
            // direction. addFriend deletes both directions once a friendship is formed.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_requests (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "message TEXT, " +
                        "sent_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "UNIQUE(sender_uuid, receiver_uuid), " +
                        "INDEX idx_receiver (receiver_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_requests (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "message TEXT, " +
                        "sent_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "UNIQUE(sender_uuid, receiver_uuid)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_receiver ON friend_requests(receiver_uuid)");
            }

            // Mail rows have no uniqueness constraint, so repeated sends always create new rows.
            // The composite (receiver_uuid, is_read) index serves lookups filtered on both
            // columns.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS mail (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "subject VARCHAR(128), " +
                        "content TEXT NOT NULL, " +
                        "sent_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "is_read BOOLEAN DEFAULT FALSE, " +
                        "is_deleted BOOLEAN DEFAULT FALSE, " +
                        "has_attachment BOOLEAN DEFAULT FALSE, " +
                        "attachment_data TEXT, " +
                        "INDEX idx_receiver_mail (receiver_uuid), " +
                        "INDEX idx_read_status (receiver_uuid, is_read)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS mail (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "subject VARCHAR(128), " +
                        "content TEXT NOT NULL, " +
                        "sent_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "is_read BOOLEAN DEFAULT FALSE, " +
                        "is_deleted BOOLEAN DEFAULT FALSE, " +
                        "has_attachment BOOLEAN DEFAULT FALSE, " +
                        "attachment_data TEXT" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_receiver_mail ON mail(receiver_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_read_status ON mail(receiver_uuid, is_read)");
            }

            // A single definition serves both database types because this table has no secondary
            // indexes. Timestamps here are BIGINT: last_seen receives System.currentTimeMillis()
            // from the update methods below, so it holds epoch milliseconds, and 0 is the default
            // for players never stamped.
            stmt.execute("CREATE TABLE IF NOT EXISTS player_settings (" +
                    "player_uuid VARCHAR(36) PRIMARY KEY, " +
                    "friend_requests_enabled BOOLEAN DEFAULT TRUE, " +
                    "party_invites_enabled BOOLEAN DEFAULT TRUE, " +
                    "private_messages_enabled BOOLEAN DEFAULT TRUE, " +
                    "show_online_status BOOLEAN DEFAULT TRUE, " +
                    "friend_join_notifications BOOLEAN DEFAULT TRUE, " +
                    "friend_leave_notifications BOOLEAN DEFAULT TRUE, " +
                    "request_notifications BOOLEAN DEFAULT TRUE, " +
                    "party_notifications BOOLEAN DEFAULT TRUE, " +
                    "party_chat_enabled BOOLEAN DEFAULT TRUE, " +
                    "friend_chat_enabled BOOLEAN DEFAULT TRUE, " +
                    "friend_request_permission VARCHAR(32) DEFAULT 'EVERYONE', " +
                    "auto_decline_requests BOOLEAN DEFAULT FALSE, " +
                    "last_seen BIGINT DEFAULT 0, " +
                    "current_server VARCHAR(64), " +
                    "status_message VARCHAR(64) DEFAULT ''" +
                    ")");

            // Like friends, the block pair is directional. isBlocked checks only the (player_uuid,
            // blocked_uuid) order, and blockPlayer depends on this UNIQUE constraint to fail when
            // a block already exists.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS blocked_players (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "blocked_uuid VARCHAR(36) NOT NULL, " +
                        "blocked_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "reason VARCHAR(255), " +
                        "UNIQUE(player_uuid, blocked_uuid), " +
                        "INDEX idx_player_blocked (player_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS blocked_players (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "blocked_uuid VARCHAR(36) NOT NULL, " +
                        "blocked_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "reason VARCHAR(255), " +
                        "UNIQUE(player_uuid, blocked_uuid)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_blocked ON blocked_players(player_uuid)");
            }

            // party_data must be created before party_members, because the "mysql" definition of
            // party_members references party_id here through a foreign key.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS party_data (" +
                        "party_id VARCHAR(36) PRIMARY KEY, " +
                        "leader_uuid VARCHAR(36) NOT NULL, " +
                        "created_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "max_members INTEGER DEFAULT 10, " +
                        "is_public BOOLEAN DEFAULT FALSE, " +
                        "party_name VARCHAR(32), " +
                        "INDEX idx_leader (leader_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS party_data (" +
                        "party_id VARCHAR(36) PRIMARY KEY, " +
                        "leader_uuid VARCHAR(36) NOT NULL, " +
                        "created_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "max_members INTEGER DEFAULT 10, " +
                        "is_public BOOLEAN DEFAULT FALSE, " +
                        "party_name VARCHAR(32)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_leader ON party_data(leader_uuid)");
            }

            // In the "mysql" branch, deleting a party_data row cascades to its members. The other
            // branch declares no foreign key, so there party_members rows are removed only by
            // statements that target them directly.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS party_members (" +
                        "party_id VARCHAR(36) NOT NULL, " +
                        "member_uuid VARCHAR(36) NOT NULL, " +
                        "joined_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "role VARCHAR(16) DEFAULT 'MEMBER', " +
                        "PRIMARY KEY (party_id, member_uuid), " +
                        "FOREIGN KEY (party_id) REFERENCES party_data(party_id) ON DELETE CASCADE" +
                        ")");
            } else {
                // The composite primary key limits each member to one row per party.
                stmt.execute("CREATE TABLE IF NOT EXISTS party_members (" +
                        "party_id VARCHAR(36) NOT NULL, " +
                        "member_uuid VARCHAR(36) NOT NULL, " +
                        "joined_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        "role VARCHAR(16) DEFAULT 'MEMBER', " +
                        "PRIMARY KEY (party_id, member_uuid)" +
                        ")");
            }

            // Group names are unique per owning player, not across all players.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_groups (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "group_name VARCHAR(32) NOT NULL, " +
                        "group_color VARCHAR(16) DEFAULT 'WHITE', " +
                        "priority INTEGER DEFAULT 0, " +
                        "UNIQUE(player_uuid, group_name), " +
                        "INDEX idx_player_groups (player_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_groups (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "group_name VARCHAR(32) NOT NULL, " +
                        "group_color VARCHAR(16) DEFAULT 'WHITE', " +
                        "priority INTEGER DEFAULT 0, " +
                        "UNIQUE(player_uuid, group_name)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_groups ON friend_groups(player_uuid)");
            }

            // Unlike most tables here, sent_time is a BIGINT with NOT NULL and no default. Every
            // insert into friend_gifts must therefore supply the time itself.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_gifts (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "item_data TEXT NOT NULL, " +
                        "message VARCHAR(128), " +
                        "sent_time BIGINT NOT NULL, " +
                        "claimed BOOLEAN DEFAULT FALSE, " +
                        "claimed_time BIGINT, " +
                        "expired BOOLEAN DEFAULT FALSE, " +
                        "INDEX idx_receiver_gifts (receiver_uuid), " +
                        "INDEX idx_sender_gifts (sender_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_gifts (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "sender_uuid VARCHAR(36) NOT NULL, " +
                        "receiver_uuid VARCHAR(36) NOT NULL, " +
                        "item_data TEXT NOT NULL, " +
                        "message VARCHAR(128), " +
                        "sent_time BIGINT NOT NULL, " +
                        "claimed BOOLEAN DEFAULT FALSE, " +
                        "claimed_time BIGINT, " +
                        "expired BOOLEAN DEFAULT FALSE" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_receiver_gifts ON friend_gifts(receiver_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_sender_gifts ON friend_gifts(sender_uuid)");
            }

            // One row per player. The DESC indexes on total_friends and gifts_sent serve
            // descending orderings on those counters.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_stats (" +
                        "player_uuid VARCHAR(36) PRIMARY KEY, " +
                        "total_friends INTEGER DEFAULT 0, " +
                        "gifts_sent INTEGER DEFAULT 0, " +
                        "gifts_received INTEGER DEFAULT 0, " +
                        "messages_sent INTEGER DEFAULT 0, " +
                        "longest_friendship BIGINT DEFAULT 0, " +
                        "first_friend_date BIGINT, " +
                        "INDEX idx_total_friends (total_friends DESC), " +
                        "INDEX idx_gifts_sent (gifts_sent DESC)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_stats (" +
                        "player_uuid VARCHAR(36) PRIMARY KEY, " +
                        "total_friends INTEGER DEFAULT 0, " +
                        "gifts_sent INTEGER DEFAULT 0, " +
                        "gifts_received INTEGER DEFAULT 0, " +
                        "messages_sent INTEGER DEFAULT 0, " +
                        "longest_friendship BIGINT DEFAULT 0, " +
                        "first_friend_date BIGINT" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_total_friends ON friend_stats(total_friends DESC)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_gifts_sent ON friend_stats(gifts_sent DESC)");
            }

            // A single shared definition suffices because the composite primary key is the only
            // index. That key is what the ON CONFLICT(player_uuid, effect_key) and ON DUPLICATE
            // KEY upserts in setPlayerEffectLevel resolve against.
            stmt.execute("CREATE TABLE IF NOT EXISTS player_effects (" +
                    "player_uuid VARCHAR(36) NOT NULL, " +
                    "effect_key VARCHAR(32) NOT NULL, " +
                    "effect_level INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (player_uuid, effect_key)" +
                    ")");

            // Keyed by party and effect, which is the conflict target used by setPartyEffectLevel.
            // clearPartyEffects removes every row for one party_id.
            stmt.execute("CREATE TABLE IF NOT EXISTS party_effects (" +
                    "party_id VARCHAR(36) NOT NULL, " +
                    "effect_key VARCHAR(32) NOT NULL, " +
                    "effect_level INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (party_id, effect_key)" +
                    ")");

            // Keyed on the pair (uuid_a, uuid_b), with a separate index on each column. This
            // allows lookups starting from either member of the pair.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_streaks (" +
                        "uuid_a VARCHAR(36) NOT NULL, " +
                        "uuid_b VARCHAR(36) NOT NULL, " +
                        "count INTEGER DEFAULT 0, " +
                        "longest INTEGER DEFAULT 0, " +
                        "last_day BIGINT DEFAULT 0, " +
                        "sender_today VARCHAR(36), " +
                        "warned_day BIGINT DEFAULT 0, " +
                        "PRIMARY KEY (uuid_a, uuid_b), " +
                        "INDEX idx_streak_a (uuid_a), " +
                        "INDEX idx_streak_b (uuid_b)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_streaks (" +
                        "uuid_a VARCHAR(36) NOT NULL, " +
                        "uuid_b VARCHAR(36) NOT NULL, " +
                        "count INTEGER DEFAULT 0, " +
                        "longest INTEGER DEFAULT 0, " +
                        "last_day BIGINT DEFAULT 0, " +
                        "sender_today VARCHAR(36), " +
                        "warned_day BIGINT DEFAULT 0, " +
                        "PRIMARY KEY (uuid_a, uuid_b)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_streak_a ON friend_streaks(uuid_a)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_streak_b ON friend_streaks(uuid_b)");
            }

            // Only uuid_a has a secondary index here, so a search by uuid_b alone has no dedicated
            // index.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_trust (" +
                        "uuid_a VARCHAR(36) NOT NULL, " +
                        "uuid_b VARCHAR(36) NOT NULL, " +
                        "points INTEGER DEFAULT 0, " +
                        "updated_at BIGINT DEFAULT 0, " +
                        "PRIMARY KEY (uuid_a, uuid_b), " +
                        "INDEX idx_trust_a (uuid_a)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_trust (" +
                        "uuid_a VARCHAR(36) NOT NULL, " +
                        "uuid_b VARCHAR(36) NOT NULL, " +
                        "points INTEGER DEFAULT 0, " +
                        "updated_at BIGINT DEFAULT 0, " +
                        "PRIMARY KEY (uuid_a, uuid_b)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_trust_a ON friend_trust(uuid_a)");
            }

            // Each player can list a given material once; the UNIQUE pair rejects a second row for
            // the same material.
            if (dbType.equals("mysql")) {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_wishlists (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "material VARCHAR(64) NOT NULL, " +
                        "amount INTEGER DEFAULT 1, " +
                        "note VARCHAR(128), " +
                        "added_at BIGINT DEFAULT 0, " +
                        "UNIQUE(player_uuid, material), " +
                        "INDEX idx_wishlist_player (player_uuid)" +
                        ")");
            } else {
                stmt.execute("CREATE TABLE IF NOT EXISTS friend_wishlists (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "material VARCHAR(64) NOT NULL, " +
                        "amount INTEGER DEFAULT 1, " +
                        "note VARCHAR(128), " +
                        "added_at BIGINT DEFAULT 0, " +
                        "UNIQUE(player_uuid, material)" +
                        ")");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_wishlist_player ON friend_wishlists(player_uuid)");
            }

            // Runs last, on the same connection and Statement, so every table it inspects has
            // already been created. Its SQLExceptions are handled inside and do not abort setup.
            migrateSchema(conn, stmt);

        } catch (SQLException e) {
            // The whole table pass is reported as one failure. The unchecked rethrow is caught
            // again by connect().
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables", e);
            throw new RuntimeException("Table creation failed", e);
        }
    }

    /**
     * For each listed column, asks the JDBC metadata whether it exists and adds it with ALTER
     * TABLE if not. On a freshly created schema every column is already present, so nothing runs
     * and nothing is logged. All checks share one try block, so a failure stops the remaining
     * checks. That failure is logged only as a warning and startup proceeds.
     */
    private void migrateSchema(Connection conn, Statement stmt) {
        try {
            // Column presence is read from DatabaseMetaData rather than by catching errors from a
            // trial query. An empty getColumns result means the column is absent.
            DatabaseMetaData meta = conn.getMetaData();
            int migrated = 0;
            // Each ResultSet is closed before the next lookup by its own try-with-resources, while
            // the shared Statement stays open for the ALTER calls.
            try (ResultSet rs = meta.getColumns(null, null, "friends", "best_friend")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE friends ADD COLUMN best_friend BOOLEAN DEFAULT FALSE");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "friends", "friend_group")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE friends ADD COLUMN friend_group VARCHAR(32)");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "friends", "note")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE friends ADD COLUMN note TEXT");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "player_settings", "last_seen")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE player_settings ADD COLUMN last_seen BIGINT DEFAULT 0");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "player_settings", "current_server")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE player_settings ADD COLUMN current_server VARCHAR(64)");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "player_settings", "party_chat_enabled")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE player_settings ADD COLUMN party_chat_enabled BOOLEAN DEFAULT TRUE");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "player_settings", "status_message")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE player_settings ADD COLUMN status_message VARCHAR(64) DEFAULT ''");
                    migrated++;
                }
            }
            try (ResultSet rs = meta.getColumns(null, null, "player_settings", "friend_chat_enabled")) {
                if (!rs.next()) {
                    stmt.execute("ALTER TABLE player_settings ADD COLUMN friend_chat_enabled BOOLEAN DEFAULT TRUE");
                    migrated++;
                }
            }
            // Counts only columns actually added. For example, a friends table lacking best_friend
            // and note gives migrated = 2 and logs "2 columns added", while a complete schema logs
            // nothing.
            if (migrated > 0) {
                plugin.getLogger().info("Database schema updated (" + migrated + " columns added)");
            }
        } catch (SQLException e) {
            // Deliberately not rethrown: a failed migration leaves the tables as they were and
            // lets the plugin start.
            plugin.getLogger().log(Level.WARNING, "Schema migration failed", e);
        }
    }

    /**
     * Returns the player's friend list enriched with the friend's presence data. Errors do not
     * fail the future: whatever rows were read before the exception are returned, which may be an
     * empty list.
     */
    public CompletableFuture<List<Friend>> getFriends(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            List<Friend> friends = new ArrayList<>();
            // The LEFT JOIN keeps friends who have no player_settings row. The ORDER BY ranks best
            // friends first, then favorites, then newest friendships; for example, an old best
            // friend sorts above a new favorite. At most 500 rows are returned.
            String query = "SELECT f.*, p.last_seen, p.current_server, p.status_message FROM friends f " +
                    "LEFT JOIN player_settings p ON f.friend_uuid = p.player_uuid " +
                    "WHERE f.player_uuid = ? " +
                    "ORDER BY f.best_friend DESC, f.favorite DESC, f.since DESC " +
                    "LIMIT 500";

            // Both the connection and the statement are closed by try-with-resources, which
            // returns the connection to the pool even when the query throws.
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Reads the row's own friend_uuid, not the joined
                        // player_settings.player_uuid, which is null when no settings row matched.
                        UUID friendUUID = UUID.fromString(rs.getString("friend_uuid"));
                        // since is a SQL TIMESTAMP, while last_seen is a BIGINT. Both end up as
                        // epoch milliseconds on the Friend object.
                        long since = rs.getTimestamp("since").getTime();
                        String nickname = rs.getString("nickname");
                        boolean favorite = rs.getBoolean("favorite");
                        boolean bestFriend = rs.getBoolean("best_friend");
                        String friendGroup = rs.getString("friend_group");
                        String note = rs.getString("note");
                        // For an unmatched LEFT JOIN row, JDBC getLong returns 0 for SQL NULL, so
                        // lastSeen reads as 0. The server and status strings read as null.
                        long lastSeen = rs.getLong("last_seen");
                        String server = rs.getString("current_server");

                        Friend friend = new Friend(friendUUID, since);
                        friend.setNickname(nickname);
                        friend.setFavorite(favorite);
                        friend.setBestFriend(bestFriend);
                        friend.setGroup(friendGroup);
                        friend.setNote(note);
                        friend.setLastSeen(lastSeen);
                        friend.setServer(server);
                        friend.setStatusMessage(rs.getString("status_message"));
                        friends.add(friend);
                    }
                }
            } catch (SQLException e) {
                // Logged and swallowed. The method still returns the list built so far.
                plugin.getLogger().log(Level.SEVERE, "Error loading friends for " + playerUUID, e);
            }

            // Declared outside the try block so that a partly filled list survives a mid-iteration
            // failure.
            return friends;
        });
    }

    /**
     * Creates a mutual friendship as two directional rows and clears any pending requests between
     * the two players, all in one transaction. It resolves to true only after commit. A duplicate
     * friendship or any other SQL error rolls everything back and resolves to false.
     */
    public CompletableFuture<Boolean> addFriend(UUID playerUUID, UUID friendUUID) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                // The original auto-commit mode is saved so the finally block can restore it
                // before the connection goes back to the pool.
                boolean autoCommit = conn.getAutoCommit();
                try {
                    // Without this, each insert and the delete would commit separately. A failure
                    // on the second insert would then leave a one-sided friendship.
                    conn.setAutoCommit(false);

                    String insertQuery = "INSERT INTO friends (player_uuid, friend_uuid) VALUES (?, ?)";

                    // One prepared statement is reused for both directions by rebinding its
                    // parameters.
                    try (PreparedStatement stmt = conn.prepareStatement(insertQuery)) {
                        stmt.setString(1, playerUUID.toString());
                        stmt.setString(2, friendUUID.toString());
                        stmt.executeUpdate();

                        // The reverse row B→A. If either direction already exists, the UNIQUE
                        // constraint throws and the catch block rolls back the other insert as
                        // well.
                        stmt.setString(1, friendUUID.toString());
                        stmt.setString(2, playerUUID.toString());
                        stmt.executeUpdate();
                    }

                    // Removes requests in both directions, so a request A→B and a crossing request
                    // B→A are both cleared once the friendship exists.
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

                    // Commits only after both inserts and the delete have all succeeded.
                    conn.commit();
                    return true;
                } catch (SQLException e) {
                    try {
                        // Undoes any insert that already ran. A failed rollback is logged but does
                        // not change the false result.
                        conn.rollback();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to rollback transaction", ex);
                    }

                    // Duplicate-key failures are detected by message text and return false without
                    // logging. Other errors fall through to be logged and also return false, so
                    // callers cannot tell the two cases apart from the result.
                    if (e.getMessage().contains("UNIQUE") || e.getMessage().contains("Duplicate")) {
                        return false;
                    }

                    plugin.getLogger().log(Level.SEVERE, "Error adding friend", e);
                    return false;
                } finally {
                    try {
                        // Runs after commit or rollback and before try-with-resources closes the
                        // connection, so the pool gets the connection back in its original
                        // auto-commit mode.
                        conn.setAutoCommit(autoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to reset autoCommit", e);
                    }
                }
            } catch (SQLException e) {
                // Reached when no connection can be borrowed or its auto-commit mode cannot be
                // read; no transaction has started at that point.
                plugin.getLogger().log(Level.SEVERE, "Failed to get connection", e);
                return false;
            }
        });
    }

    /**
     * Deletes both directional rows in one statement. It resolves to true if at least one row was
     * removed; for example, a lopsided state with only A→B present deletes 1 row, and 1 > 0 gives
     * true.
     */
    public CompletableFuture<Boolean> removeFriend(UUID playerUUID, UUID friendUUID) {
        return taskManager.runDatabaseAsync(() -> {
            // The OR covers both directions, so the argument order of playerUUID and friendUUID
            // does not matter.
            String query = "DELETE FROM friends WHERE " +
                    "(player_uuid = ? AND friend_uuid = ?) OR " +
                    "(player_uuid = ? AND friend_uuid = ?)";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, friendUUID.toString());
                stmt.setString(3, friendUUID.toString());
                stmt.setString(4, playerUUID.toString());

                // executeUpdate returns the number of deleted rows, normally 2 for a mutual
                // friendship and 0 when none existed.
                return stmt.executeUpdate() > 0;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error removing friend", e);
                return false;
            }
        });
    }

    /**
     * Directional check: isBlocked(A, B) is true only when A blocked B, not when B blocked A.
     * Callers needing both directions must call it twice.
     */
    public CompletableFuture<Boolean> isBlocked(UUID playerUUID, UUID targetUUID) {
        return taskManager.runDatabaseAsync(() -> {
            // SELECT 1 with LIMIT 1 only tests whether a row exists; it reads no columns.
            String query = "SELECT 1 FROM blocked_players WHERE player_uuid = ? AND blocked_uuid = ? LIMIT 1";

            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {

                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, targetUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error checking blocked status", e);
                // An SQL error reads the same as "not blocked", so a failing database lets the
                // checked action proceed.
                return false;
            }
        });
    }

    /**
     * Records the block and removes any friendship in both directions in one transaction, so the
     * two players are never left both blocked and friends. An existing block makes the insert hit
     * the UNIQUE constraint; that rolls back, logs at severe level and resolves to false.
     */
    public CompletableFuture<Boolean> blockPlayer(UUID playerUUID, UUID targetUUID, String reason) {
        return taskManager.runDatabaseAsync(() -> {
            try (Connection conn = connectionPool.getConnection()) {
                boolean autoCommit = conn.getAutoCommit();
                try {
                    // Inside this transaction, the friendship delete is only kept if the block
                    // insert also succeeds.
                    conn.setAutoCommit(false);

                    // reason is stored as given; the column is nullable.
                    String insertBlock = "INSERT INTO blocked_players (player_uuid, blocked_uuid, reason) VALUES (?, ?, ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(insertBlock)) {
                        stmt.setString(1, playerUUID.toString());
                        stmt.setString(2, targetUUID.toString());
                        stmt.setString(3, reason);
                        stmt.executeUpdate();
                    }

                    // Same two-direction delete as removeFriend, but committed together with the
                    // block. It removes 0 rows when the players were not friends.
                    String removeFriend = "DELETE FROM friends WHERE " +
                            "(player_uuid = ? AND friend_uuid = ?) OR " +
                            "(player_uuid = ? AND friend_uuid = ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(removeFriend)) {
                        stmt.setString(1, playerUUID.toString());
                        stmt.setString(2, targetUUID.toString());
                        stmt.setString(3, targetUUID.toString());
                        stmt.setString(4, playerUUID.toString());
                        stmt.executeUpdate();
                    }

                    conn.commit();
                    return true;

                } catch (SQLException e) {
                    // Undoes the block insert if the later friendship delete failed, or undoes
                    // nothing if the insert itself failed.
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to rollback", ex);
                    }
                    plugin.getLogger().log(Level.SEVERE, "Error blocking player", e);
                    return false;
                } finally {
                    try {
                        // Restores the caller-visible auto-commit mode before the connection is
                        // returned to the pool, as in addFriend.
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
     * Immutable result pair for getSeen. lastSeen is epoch milliseconds as written by the update
     * methods, or 0 when never stamped; server is null when no current server is recorded.
     */
    public static class SeenInfo {
        public final long lastSeen;
        public final String server;

        public SeenInfo(long lastSeen, String server) {
            this.lastSeen = lastSeen;
            this.server = server;
        }
    }

    /**
     * Resolves to null both when the player has no player_settings row and when the query fails. A
     * non-null result always reflects a real row.
     */
    public CompletableFuture<SeenInfo> getSeen(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "SELECT last_seen, current_server FROM player_settings WHERE player_uuid = ?";
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return new SeenInfo(rs.getLong("last_seen"), rs.getString("current_server"));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error loading seen for " + playerUUID, e);
            }
            // Shared fallback for "no row" and "SQL error", reached after the resources are
            // closed.
            return null;
        });
    }

    /**
     * Upserts the player's settings row with last_seen set to now. A first call creates the row
     * with every other column at its defaults; later calls change only last_seen.
     */
    public CompletableFuture<Boolean> updateLastSeen(UUID playerUUID) {
        return taskManager.runDatabaseAsync(() -> {
            String dbType = connectionPool.getDbType();
            String query;
            // Both dialects express the same upsert. The current time is bound twice: once in the
            // VALUES list and once for the update clause.
            if (dbType.equals("mysql")) {
                query = "INSERT INTO player_settings (player_uuid, last_seen) VALUES (?, ?) ON DUPLICATE KEY UPDATE last_seen = ?";
            } else {
                query = "INSERT INTO player_settings (player_uuid, last_seen) VALUES (?, ?) ON CONFLICT(player_uuid) DO UPDATE SET last_seen = ?";
            }
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                // A single timestamp is taken so the inserted and updated values are identical.
                long now = System.currentTimeMillis();
                stmt.setString(1, playerUUID.toString());
                stmt.setLong(2, now);
                stmt.setLong(3, now);
                stmt.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error updating last seen for " + playerUUID, e);
                return false;
            }
        });
    }

    /**
     * Upserts both current_server and last_seen. It binds five parameters: the three VALUES, then
     * the same server name and time again for the update clause.
     */
    public CompletableFuture<Boolean> updateCurrentServer(UUID playerUUID, String serverName) {
        return taskManager.runDatabaseAsync(() -> {
            String dbType = connectionPool.getDbType();
            String query;
            if (dbType.equals("mysql")) {
                // "mysql" resolves the conflict through ON DUPLICATE KEY on the player_uuid
                // primary key, while the other branch names player_uuid explicitly in ON CONFLICT.
                query = "INSERT INTO player_settings (player_uuid, current_server, last_seen) VALUES (?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE current_server = ?, last_seen = ?";
            } else {
                query = "INSERT INTO player_settings (player_uuid, current_server, last_seen) VALUES (?, ?, ?) " +
                        "ON CONFLICT(player_uuid) DO UPDATE SET current_server = ?, last_seen = ?";
            }
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                // Parameters 4 and 5 must mirror 2 and 3. Changing one pair without the other
                // would insert one value but update with another.
                long now = System.currentTimeMillis();
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, serverName);
                stmt.setLong(3, now);
                stmt.setString(4, serverName);
                stmt.setLong(5, now);
                stmt.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error updating current server for " + playerUUID, e);
                return false;
            }
        });
    }

    /**
     * Clears current_server only if the row still names serverName, and stamps last_seen in the
     * same update. If the row already names another server, it is left untouched; for example,
     * clearing "lobby" after the row was set to "survival" changes nothing.
     */
    public CompletableFuture<Boolean> clearCurrentServer(UUID playerUUID, String serverName) {
        return taskManager.runDatabaseAsync(() -> {
            // Matches with SQL equality, so a null serverName or a row whose current_server is
            // already NULL matches no row. No settings row is created when none exists.
            String query = "UPDATE player_settings SET current_server = NULL, last_seen = ? " +
                    "WHERE player_uuid = ? AND current_server = ?";
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setLong(1, System.currentTimeMillis());
                stmt.setString(2, playerUUID.toString());
                stmt.setString(3, serverName);
                stmt.executeUpdate();
                // Returns true whenever the statement ran, even if zero rows matched.
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error clearing current server for " + playerUUID, e);
                return false;
            }
        });
    }

    /**
     * Returns the stored level, or 0 when no row exists or the query fails. A missing effect and a
     * level of 0 therefore look the same to callers.
     */
    public CompletableFuture<Integer> getPlayerEffectLevel(UUID playerUUID, String effectKey) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "SELECT effect_level FROM player_effects WHERE player_uuid = ? AND effect_key = ?";
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, effectKey);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) return rs.getInt("effect_level");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error getting effect level", e);
            }
            // Reached for both the no-row case and the error case.
            return 0;
        });
    }

    /**
     * Upserts one effect level on the (player_uuid, effect_key) primary key; the level is bound
     * twice, for the insert and for the update. Any int is stored as given.
     */
    public CompletableFuture<Boolean> setPlayerEffectLevel(UUID playerUUID, String effectKey, int level) {
        return taskManager.runDatabaseAsync(() -> {
            String dbType = connectionPool.getDbType();
            String query;
            // The ON CONFLICT target must match the table's composite primary key exactly,
            // otherwise the non-mysql upsert has no conflict to resolve.
            if (dbType.equals("mysql")) {
                query = "INSERT INTO player_effects (player_uuid, effect_key, effect_level) VALUES (?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE effect_level = ?";
            } else {
                query = "INSERT INTO player_effects (player_uuid, effect_key, effect_level) VALUES (?, ?, ?) " +
                        "ON CONFLICT(player_uuid, effect_key) DO UPDATE SET effect_level = ?";
            }
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, effectKey);
                stmt.setInt(3, level);
                // Parameter 4 repeats the level for the update clause, so re-setting an existing
                // key overwrites its level.
                stmt.setInt(4, level);
                stmt.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting effect level", e);
                return false;
            }
        });
    }

    /**
     * Party counterpart of getPlayerEffectLevel. The party UUID is stored as its string form in
     * party_id, and a missing row or a failure yields 0.
     */
    public CompletableFuture<Integer> getPartyEffectLevel(UUID partyId, String effectKey) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "SELECT effect_level FROM party_effects WHERE party_id = ? AND effect_key = ?";
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, partyId.toString());
                stmt.setString(2, effectKey);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) return rs.getInt("effect_level");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error getting party effect level", e);
            }
            return 0;
        });
    }

    /**
     * Upserts a party's effect level on the (party_id, effect_key) key, binding the level for both
     * the insert and the update clause.
     */
    public CompletableFuture<Boolean> setPartyEffectLevel(UUID partyId, String effectKey, int level) {
        return taskManager.runDatabaseAsync(() -> {
            String dbType = connectionPool.getDbType();
            String query;
            if (dbType.equals("mysql")) {
                query = "INSERT INTO party_effects (party_id, effect_key, effect_level) VALUES (?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE effect_level = ?";
            } else {
                query = "INSERT INTO party_effects (party_id, effect_key, effect_level) VALUES (?, ?, ?) " +
                        "ON CONFLICT(party_id, effect_key) DO UPDATE SET effect_level = ?";
            }
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, partyId.toString());
                stmt.setString(2, effectKey);
                stmt.setInt(3, level);
                stmt.setInt(4, level);
                stmt.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error setting party effect level", e);
                return false;
            }
        });
    }

    /**
     * Removes every effect row for the party in one delete. It resolves to true even when the
     * party had none.
     */
    public CompletableFuture<Boolean> clearPartyEffects(UUID partyId) {
        return taskManager.runDatabaseAsync(() -> {
            String query = "DELETE FROM party_effects WHERE party_id = ?";
            try (Connection conn = connectionPool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, partyId.toString());
                stmt.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error clearing party effects", e);
                return false;
            }
        });
    }

    /**
     * Closes the shared pool. Any later query method would borrow from a closed pool, so this
     * belongs at shutdown, after pending work.
     */
    public void disconnect() {
        if (connectionPool != null) {
            connectionPool.close();
        }
    }

    /**
     * Exposes the same pool this manager uses, so connections taken through it share its limits
     * and database type.
     */
    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }
}

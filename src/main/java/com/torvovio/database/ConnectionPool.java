package com.torvovio.database;

import com.torvovio.FriendsPlugin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * HikariCP pool for both back ends; closing a connection from getConnection returns it to the
 * pool.
 */
public class ConnectionPool {

    private final FriendsPlugin plugin;
    private HikariDataSource dataSource;
    private String dbType;

    public ConnectionPool(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * SQLite gets a single connection, so the database workers take turns on it instead of
     * failing on the file lock; no caller asks for a second connection while holding one.
     */
    public void initialize() {
        FileConfiguration db = plugin.getConfigManager().getDatabaseConfig();
        // A missing type means sqlite. normalizeType turns anything other than mysql or mariadb
        // into sqlite.
        dbType = normalizeType(db.getString("database.type", "sqlite"));

        HikariConfig config = new HikariConfig();
        config.setPoolName("Friends-Pool");
        if (dbType.equals("mysql")) {
            // MySQL and MariaDB both use the MariaDB driver.
            config.setDriverClassName("org.mariadb.jdbc.Driver");
            config.setJdbcUrl("jdbc:mariadb://" + db.getString("database.host", "localhost") + ":"
                    + db.getInt("database.port", 3306) + "/" + db.getString("database.name", "friends"));
            config.setUsername(db.getString("database.username", "root"));
            config.setPassword(db.getString("database.password", ""));
            // Ten connections unless database.pool.max-connections says otherwise.
            config.setMaximumPoolSize(db.getInt("database.pool.max-connections", 10));
        } else {
            // Created first, because SQLite cannot create friends.db inside a missing folder.
            plugin.getDataFolder().mkdirs();
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:" + new File(plugin.getDataFolder(), "friends.db").getAbsolutePath());
            config.setMaximumPoolSize(1);
        }
        // Building the data source starts the pool here, so bad connection settings surface during
        // initialize.
        dataSource = new HikariDataSource(config);
    }

    public Connection getConnection() throws SQLException {
        // Callers must close what they get. Under SQLite an unclosed connection keeps the only
        // slot and the next caller waits.
        return dataSource.getConnection();
    }

    /**
     * Either "sqlite" or "mysql".
     */
    public String getDbType() {
        // Null until initialize has run.
        return dbType;
    }

    public void close() {
        // Guards a close when initialize never ran.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * MariaDB speaks the MySQL dialect, so it maps to "mysql"; anything else unknown is SQLite.
     */
    public static String normalizeType(String type) {
        // A null type gives "sqlite", because equalsIgnoreCase(null) is false.
        return "mysql".equalsIgnoreCase(type) || "mariadb".equalsIgnoreCase(type) ? "mysql" : "sqlite";
    }
}

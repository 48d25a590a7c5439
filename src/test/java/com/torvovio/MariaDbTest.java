package com.torvovio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The plug-in on a real MariaDB: database friends_test, user friends / friends on 127.0.0.1 at the
 * port in MARIADB_PORT (.ci/run starts one); skipped when MARIADB_PORT is not set.
 */
class MariaDbTest extends PluginTest {

    /**
     * When unset, assumeTrue in emptyDatabase skips every test here.
     */
    static final String PORT = System.getenv("MARIADB_PORT");

    @BeforeAll
    static void emptyDatabase() throws SQLException {
        assumeTrue(PORT != null, "MARIADB_PORT not set: no MariaDB to run on");
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + PORT + "/", "friends", "friends");
             Statement stmt = conn.createStatement()) {
            // A fresh database each run, so rows from an earlier run cannot affect counts.
            stmt.execute("DROP DATABASE IF EXISTS friends_test");
            stmt.execute("CREATE DATABASE friends_test");
        }
    }

    /** Runs before the server starts, so database.yml is in place when the plug-in enables. */
    @Override
    protected String config() {
        try {
            // type mysql is the setting used for this MariaDB server.
            Files.writeString(new File(dir, "plugins/Friends/database.yml").toPath(), "database:\n  type: mysql\n"
                    + "  host: 127.0.0.1\n  port: " + PORT + "\n  name: friends_test\n  username: friends\n  password: friends\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return OFFLINE;
    }

    @Test
    void friendsPartyAndMailOnMariaDb() {
        // The driver probe sizes the database workers by max-connections (SQLite: 3).
        assertEquals(10, ((ThreadPoolExecutor) plugin.getAsyncTaskManager().getDatabaseExecutor()).getMaximumPoolSize());
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        got(alice, "bob accepted your friend request");
        assertTrue(friends("alice", "bob"));

        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        got(bob, "You joined alice's party.");

        run(alice, "mail send bob See you at spawn");
        run(bob, "mail read 1 1");
        got(bob, "See you at spawn");
        // The mail clean-up job's DATE_SUB: a day ahead makes today's deleted mail old enough.
        run(bob, "mail delete 1");
        // Exactly one row, the mail bob deleted.
        assertEquals(1, plugin.getMailManager().cleanupOldMail(-1).join());
    }
}

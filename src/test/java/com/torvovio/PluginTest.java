package com.torvovio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server in a temporary folder and enables the real plug-in from its plugin.yml
 * on SQLite, the way a server does; each test then drives it as players would.
 */
public abstract class PluginTest {

    /**
     * JUnit gives each test a new folder, so no data carries from one test to the next.
     */
    @TempDir
    protected File dir;
    protected StandInServer server;
    protected FriendsPlugin plugin;

    /**
     * The update check and the profile lookup would reach the outside network: off, and a closed
     * loopback port. Tests that need them point them at the web stand-in instead.
     */
    protected static final String OFFLINE = "update-checker:\n  enabled: false\nlookup:\n  profile-url: http://127.0.0.1:1/\n";

    @BeforeEach
    void startServer() throws IOException {
        File data = new File(dir, "plugins/Friends");
        data.mkdirs();
        // Written before the server starts so the plug-in reads it on enable.
        Files.writeString(new File(data, "config.yml").toPath(), config());
        server = StandInServer.start(dir);
        // Enabled before Friends, as its softdepend asks, so its hooks find them.
        for (String name : standIns()) server.enable(server.loadFromClasspath("standin/" + name + ".yml"));
        plugin = (FriendsPlugin) server.loadFromClasspath();
        server.enable(plugin);
        // A failing onEnable does not throw here, so the enabled flag is the only sign.
        assertTrue(plugin.isEnabled(), "onEnable failed");
    }

    /** The config.yml a test class starts with; the plug-in adds every other key's default. */
    protected String config() {
        return OFFLINE;
    }

    /** Stand-in plug-ins (stubs/src/main/resources/standin/<name>.yml) the server has. */
    protected String[] standIns() {
        return new String[0];
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected StandInPlayer join(String name) {
        // A new player joins online; every test refers to players by name.
        return server.join(name, false);
    }

    protected void run(StandInPlayer player, String line) {
        server.command(player, line);
    }

    /** Asserts that some message the player received contains the text, and returns it. */
    protected static String got(StandInPlayer player, String text) {
        List<String> messages = player.getMessages();
        return messages.stream().filter(m -> m.contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError(player.getName() + " never got \"" + text + "\" in " + messages));
    }

    /**
     * Both players must be online: a sends the request and b accepts it by a's name.
     */
    protected void befriend(StandInPlayer a, StandInPlayer b) {
        run(a, "friend add " + b.getName());
        run(b, "friend accept " + a.getName());
    }

    protected static long count(StandInPlayer player, String text) {
        return player.getMessages().stream().filter(m -> m.contains(text)).count();
    }

    protected static UUID id(String name) {
        // The same name gives the same UUID throughout a test, so ids can be looked up by name at
        // any point.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    protected boolean friends(String a, String b) {
        // Blocks until the friend manager answers.
        return plugin.getFriendManager().areFriends(id(a), id(b)).join();
    }
}

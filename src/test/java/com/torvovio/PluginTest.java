package com.torvovio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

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

    @TempDir
    protected File dir;
    protected StandInServer server;
    protected FriendsPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        File data = new File(dir, "plugins/Friends");
        data.mkdirs();
        // The update check and the profile lookup would reach the outside network; tests that need
        // them point them at a loopback stand-in.
        Files.writeString(new File(data, "config.yml").toPath(),
                "update-checker:\n  enabled: false\nlookup:\n  profile-url: http://127.0.0.1:1/\n" + config());
        server = StandInServer.start(dir);
        plugin = (FriendsPlugin) server.loadFromClasspath();
        server.enable(plugin);
        assertTrue(plugin.isEnabled(), "onEnable failed");
    }

    /** Extra config.yml lines for a test class. */
    protected String config() {
        return "";
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    protected StandInPlayer join(String name) {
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

    protected boolean friends(String a, String b) {
        return plugin.getFriendManager().areFriends(Bukkit.getOfflinePlayer(a).getUniqueId(),
                Bukkit.getOfflinePlayer(b).getUniqueId()).join();
    }
}

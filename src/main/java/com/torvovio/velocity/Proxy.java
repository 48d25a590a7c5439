package com.torvovio.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Velocity side of the cross-server support. On startup it checks whether
 * bungee-plugin-message-channel is switched off in velocity.toml and warns if so;
 * otherwise it reports how many backend servers are registered.
 */
@Plugin(
    id = "friends",
    name = "Friends",
    version = "1.6.1",
    description = "Cross-server support for the Friends plugin",
    authors = {"ExampleAuthor"}
)
public class Proxy {

    private final ProxyServer server;
    private final Logger log;
    private final Path dataDir;

    @Inject
    public Proxy(ProxyServer server, Logger log, @DataDirectory Path dataDir) {
        this.server = server;
        this.log = log;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        if (bungeeChannelOff()) {
            log.warn("bungee-plugin-message-channel is set to false in velocity.toml, so friend"
                + " requests, messages and parties will not travel between servers until it is true again");
            return;
        }
        log.info("Cross-server support active for {} backend servers", server.getAllServers().size());
    }

    // Any failure (no parent directory, file missing or unreadable) counts as "not off", so the
    // warning is only logged when the key is actually read.
    private boolean bungeeChannelOff() {
        // plugins/<dir>/ -> plugins/ -> the proxy root that holds velocity.toml
        Path dir = dataDir.toAbsolutePath().getParent();
        Path root = dir == null ? null : dir.getParent();
        if (root == null) return false;
        try {
            // Only the first line starting with the key is checked.
            for (String line : Files.readAllLines(root.resolve("velocity.toml"))) {
                String trimmed = line.trim();
                if (trimmed.startsWith("bungee-plugin-message-channel")) {
                    // Only the value counts: after "=", before any "#" comment.
                    return trimmed.substring(trimmed.indexOf('=') + 1).split("#", 2)[0].trim().equals("false");
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }
}

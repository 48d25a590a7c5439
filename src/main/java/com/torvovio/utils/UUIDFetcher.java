package com.torvovio.utils;

import com.google.gson.JsonParser;
import com.torvovio.FriendsPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Resolves names the server has never seen through the Mojang profile lookup, on its own threads
 * so a slow lookup never holds up the plugin's pools.
 */
public class UUIDFetcher {

    private static final String DEFAULT_URL = "https://api.mojang.com/users/profiles/minecraft/";

    private final Logger logger;
    private final ExecutorService executor;

    public UUIDFetcher(Logger logger) {
        this.logger = logger;
        // Two daemon threads: at most two lookups run at once, and they never keep the JVM from
        // exiting.
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread thread = new Thread(r);
            thread.setName("Friends-UUIDFetcher-" + thread.getId());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Completes with null for an unknown name (204 or 404) and also when the lookup fails, so
     * callers that join never see an exception.
     */
    public CompletableFuture<UUID> getUUID(String name) {
        return CompletableFuture.supplyAsync(() -> {
            // The base URL is a setting so a test can point it at a local stand-in.
            FriendsPlugin plugin = FriendsPlugin.getInstance();
            // Without a plugin instance, the default lookup URL is used.
            String base = plugin != null
                    ? plugin.getConfigManager().getConfig().getString("lookup.profile-url", DEFAULT_URL)
                    : DEFAULT_URL;
            try {
                // The name is URL-encoded so spaces or symbols cannot break the path.
                HttpURLConnection conn = (HttpURLConnection) new URL(base
                        + URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection();
                conn.setConnectTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT);
                conn.setReadTimeout(Constants.DEFAULT_READ_TIMEOUT);
                int code = conn.getResponseCode();
                // Other error codes make getInputStream throw, which is logged below.
                if (code == 204 || code == 404) {
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    // A body without an id field throws here and ends as null through the catch.
                    String id = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("id").getAsString();
                    // The id comes without dashes: 32 hex digits, the two halves of the UUID.
                    return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16),
                            Long.parseUnsignedLong(id.substring(16), 16));
                }
            } catch (Exception e) {
                logger.warning("UUID lookup for " + name + " failed: " + e.getMessage());
                return null;
            }
        }, executor);
    }

    public void shutdown() {
        // Queued lookups are dropped, so their futures never complete; running ones are
        // interrupted.
        executor.shutdownNow();
    }
}

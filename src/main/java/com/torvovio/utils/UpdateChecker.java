package com.torvovio.utils;

import com.torvovio.FriendsPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks the resource page for the latest release and tells admins (friends.admin) when it is newer
 * than the running version.
 */
public class UpdateChecker implements Listener {

    private final FriendsPlugin plugin;
    private final int resourceId;
    /**
     * Volatile because the async check writes these fields while the main thread reads them.
     */
    private volatile String latestVersion;
    private volatile boolean updateAvailable;

    public UpdateChecker(FriendsPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /**
     * Completes with the latest release version, or null when the check failed; the URL is a
     * setting so no run depends on the outside network. The body is the plain version string.
     */
    public CompletableFuture<String> checkForUpdates() {
        return plugin.getAsyncTaskManager().runAsync(() -> {
            // {id} is replaced with the resource id; a setting without it is used as it stands.
            String url = plugin.getConfigManager().getConfig()
                    .getString("update-checker.url", "https://api.spigotmc.org/legacy/update.php?resource={id}")
                    .replace("{id}", String.valueOf(resourceId));
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT);
                conn.setReadTimeout(Constants.DEFAULT_READ_TIMEOUT);
                try (InputStream in = conn.getInputStream()) {
                    String version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    // An empty or non-numeric body parses as zeros, so it never counts as newer.
                    updateAvailable = isNewer(version, plugin.getDescription().getVersion());
                    latestVersion = version;
                    return version;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
                return null;
            }
        });
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Does nothing unless the last check found a newer release.
     */
    public void notifyUpdate() {
        // A failed check leaves the previous result in place.
        if (!updateAvailable) return;
        plugin.getLogger().info("Friends v" + latestVersion + " is available (running v"
                + plugin.getDescription().getVersion() + ").");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("friends.admin")) {
                sendNotice(player);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (updateAvailable && player.hasPermission("friends.admin")) {
            sendNotice(player);
        }
    }

    /** Same wording as /fupdate. */
    private void sendNotice(Player player) {
        player.sendMessage(ColorScheme.warning("\u26A1 Friends ") + ColorScheme.warning("v" + latestVersion) +
                           ColorScheme.warning(" is available! ") + ColorScheme.accent("(You're on ") +
                           ColorScheme.secondary("v" + plugin.getDescription().getVersion()) + ColorScheme.accent(")"));
        player.sendMessage(ColorScheme.accent("   Download: ") +
                           ColorScheme.highlight("https://spigotmc.org/resources/" + resourceId));
    }

    /**
     * Compares dot-separated numbers, so 1.10 is newer than 1.9; non-digits in a part are ignored.
     */
    private static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        // A missing part counts as 0: 1.10 against 1.9 gives 10 > 9, newer; 1.2 against 1.2.0 is
        // equal, not newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long number(String part) {
        // 2-SNAPSHOT gives 2 and v3 gives 3; a part with no digits is 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

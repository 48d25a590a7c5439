/*
 * Starts, stops and reloads a server plugin for friends, parties, mail, gifts and related
 * features, and holds each manager and integration it builds in a field. onEnable builds
 * components in a fixed order: configuration, schedulers and the database first, then the feature
 * managers, networking and GUI, then optional third-party hooks, listeners and commands, and
 * finally the public API, metrics, update checks and repeating background jobs. Other classes
 * reach these components through the static instance and the getters. onDisable shuts components
 * down with the database last, and reload re-reads configuration and refreshes the components that
 * have a reload step.
 */
package com.torvovio;

import com.torvovio.api.FriendsAPI;
import com.torvovio.cache.CacheManager;
import com.torvovio.cache.PlaceholderCache;
import com.torvovio.commands.CommandRegistry;
import com.torvovio.commands.party.PartyCommand;
import com.torvovio.config.ConfigManager;
import com.torvovio.database.DatabaseManager;
import com.torvovio.gui.GUIManager;
import com.torvovio.integrations.FriendsPlaceholderExpansion;
import com.torvovio.integrations.GriefPreventionIntegration;
import com.torvovio.integrations.LuckPermsIntegration;
import com.torvovio.integrations.VaultIntegration;
import com.torvovio.integrations.WorldGuardIntegration;
import com.torvovio.listeners.MentionListener;
import com.torvovio.listeners.PlayerListeners;
import com.torvovio.managers.BlockManager;
import com.torvovio.managers.ChatInputManager;
import com.torvovio.managers.EmoteManager;
import com.torvovio.managers.FriendChatManager;
import com.torvovio.managers.FriendManager;
import com.torvovio.managers.GiftManager;
import com.torvovio.managers.LeaderboardManager;
import com.torvovio.managers.LevelManager;
import com.torvovio.managers.MailManager;
import com.torvovio.managers.MessageManager;
import com.torvovio.managers.PartyCompass;
import com.torvovio.managers.PartyEffectsManager;
import com.torvovio.managers.PartyManager;
import com.torvovio.managers.RpsManager;
import com.torvovio.managers.SettingsManager;
import com.torvovio.managers.StreakManager;
import com.torvovio.managers.TrustManager;
import com.torvovio.managers.WishlistManager;
import com.torvovio.network.NetworkManager;
import org.bstats.bukkit.Metrics;
import com.torvovio.utils.AsyncTaskManager;
import com.torvovio.utils.PlayerUtils;
import com.torvovio.utils.RateLimiter;
import com.torvovio.utils.Scheduler;
import com.torvovio.utils.UUIDFetcher;
import com.torvovio.utils.UpdateChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class FriendsPlugin extends JavaPlugin {

    /**
     * Set as the first step of onEnable, before any component is constructed, and not cleared
     * anywhere in this class.
     */
    private static FriendsPlugin instance;
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private AsyncTaskManager asyncTaskManager;
    private Scheduler scheduler;
    private CacheManager cacheManager;
    private PlaceholderCache placeholderCache;

    private FriendManager friendManager;
    private MessageManager messageManager;
    private MailManager mailManager;
    private PartyManager partyManager;
    private PartyEffectsManager partyEffectsManager;
    private NetworkManager networkManager;
    private GUIManager guiManager;
    private SettingsManager settingsManager;
    private GiftManager giftManager;
    private LeaderboardManager leaderboardManager;
    private ChatInputManager chatInputManager;
    private BlockManager blockManager;
    private EmoteManager emoteManager;
    private FriendChatManager friendChatManager;
    private PartyCompass partyCompass;
    private StreakManager streakManager;
    private TrustManager trustManager;
    private LevelManager levelManager;
    private WishlistManager wishlistManager;
    private RpsManager rpsManager;

    private PlayerUtils playerUtils;
    private UUIDFetcher uuidFetcher;
    private RateLimiter rateLimiter;
    /**
     * The four integration fields stay null when the matching server plugin is absent, so every
     * caller of their getters must handle null.
     */
    private GriefPreventionIntegration griefPreventionIntegration;
    private LuckPermsIntegration luckPermsIntegration;
    private VaultIntegration vaultIntegration;
    private WorldGuardIntegration worldGuardIntegration;

    private UpdateChecker updateChecker;
    private Metrics metrics;

    private PartyCommand partyCommand;

    @Override
    public void onEnable() {
        // Assigned before any component is built, so constructors that call getInstance get this
        // object rather than null.
        instance = this;

        // Any exception in this sequence skips the remaining steps and disables the plugin.
        // Components built before the failure stay in their fields, which is why onDisable and
        // reload null-check most of them.
        try {
            configManager = new ConfigManager(this);
            // Configuration is ready before anything else exists; checkForUpdates and
            // scheduleTasks, later in this method, read settings from it.
            configManager.loadConfigurations();
            scheduler = new Scheduler(this);
            asyncTaskManager = new AsyncTaskManager(this);
            uuidFetcher = new UUIDFetcher(getLogger());
            playerUtils = new PlayerUtils(this);
            databaseManager = new DatabaseManager(this);
            // The database is connected before the feature managers are built. The final log line
            // of this method reads the database type from its connection pool.
            databaseManager.connect();
            cacheManager = new CacheManager(this);
            placeholderCache = new PlaceholderCache(this);
            rateLimiter = new RateLimiter(this);

            friendManager = new FriendManager(this);
            messageManager = new MessageManager(this);
            mailManager = new MailManager(this);
            partyManager = new PartyManager(this);
            // Parties are loaded immediately after PartyManager is built, before the effects
            // manager and the remaining managers are constructed.
            partyManager.loadParties();
            partyEffectsManager = new PartyEffectsManager(this);
            settingsManager = new SettingsManager(this);
            giftManager = new GiftManager(this);
            leaderboardManager = new LeaderboardManager(this);
            chatInputManager = new ChatInputManager(this);
            blockManager = new BlockManager(this);
            emoteManager = new EmoteManager(this);
            friendChatManager = new FriendChatManager(this);
            partyCompass = new PartyCompass(this);
            trustManager = new TrustManager(this);
            levelManager = new LevelManager(this);
            streakManager = new StreakManager(this);
            wishlistManager = new WishlistManager(this);
            rpsManager = new RpsManager(this);

            networkManager = new NetworkManager(this);
            // Initialized only after all feature managers exist.
            networkManager.initialize();

            // Must be built before registerListeners, which registers this object itself as an
            // event listener.
            guiManager = new GUIManager(this);

            // Runs after placeholderCache exists, because the PlaceholderAPI branch starts that
            // cache.
            setupIntegrations();

            registerListeners();
            registerCommands();

            // The API receives the plugin only after listeners and commands are registered. If an
            // earlier step throws, this line never runs.
            FriendsAPI.setPlugin(this);

            metrics = new Metrics(this, 27027);
            updateChecker = new UpdateChecker(this, 123310);
            // The update checker also listens for server events, so it is registered like the
            // other listeners.
            getServer().getPluginManager().registerEvents(updateChecker, this);
            // One check at startup; scheduleTasks adds a repeating check when the same setting is
            // on.
            checkForUpdates();

            scheduleTasks();

            getLogger().info("Friends v" + getDescription().getVersion() + " enabled! (" + databaseManager.getConnectionPool().getDbType() + ")");

        } catch (Exception e) {
            // Logs the cause, then disables this plugin so the server does not keep it
            // half-started.
            getLogger().log(Level.SEVERE, "Failed to enable Friends plugin", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Each hook is created only when a plugin with that exact name is loaded. LuckPerms,
     * GriefPrevention and PlaceholderAPI count as hooked on presence alone, while Vault and
     * WorldGuard are listed only when their isEnabled returns true. A Vault or WorldGuard
     * integration that is not enabled still stays in its field.
     */
    private void setupIntegrations() {
        List<String> hooks = new ArrayList<>();

        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            luckPermsIntegration = new LuckPermsIntegration(this);
            hooks.add("LuckPerms");
        }

        if (Bukkit.getPluginManager().getPlugin("GriefPrevention") != null) {
            griefPreventionIntegration = new GriefPreventionIntegration(this);
            hooks.add("GriefPrevention");
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The placeholder cache is started only when PlaceholderAPI is present. onDisable
            // still calls stop on it in every case.
            new FriendsPlaceholderExpansion(this).register();
            placeholderCache.start();
            hooks.add("PlaceholderAPI");
        }

        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            vaultIntegration = new VaultIntegration(this);
            if (vaultIntegration.isEnabled()) {
                hooks.add("Vault");
            }
        }

        if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
            // Catching Throwable, not just Exception, covers Errors raised while building the
            // WorldGuard hook. Such a failure logs a warning and leaves the field as it is,
            // instead of propagating out of onEnable.
            try {
                worldGuardIntegration = new WorldGuardIntegration(this);
                if (worldGuardIntegration.isEnabled()) {
                    hooks.add("WorldGuard");
                }
            } catch (Throwable t) {
                getLogger().warning("WorldGuard integration failed to initialize: " + t.getMessage());
            }
        }

        // Nothing is logged when no hook was made.
        if (!hooks.isEmpty()) {
            getLogger().info("Hooked: " + String.join(", ", hooks));
        }
    }

    @Override
    public void onDisable() {
        // GUIs close first, while the other managers still exist. The database disconnects last,
        // after the async task manager that runs the repeating database jobs from scheduleTasks.
        // One catch covers the whole sequence, so a throw in any step skips all the steps after
        // it.
        try {
            if (guiManager != null) guiManager.closeAllGUIs();

            if (networkManager != null) networkManager.shutdown();
            if (partyEffectsManager != null) partyEffectsManager.stopEffectsTask();
            if (partyCompass != null) partyCompass.stop();
            if (levelManager != null) levelManager.stop();
            if (placeholderCache != null) placeholderCache.stop();
            if (cacheManager != null) cacheManager.clearAllCaches();
            if (uuidFetcher != null) uuidFetcher.shutdown();
            if (asyncTaskManager != null) asyncTaskManager.shutdown();
            if (databaseManager != null) databaseManager.disconnect();

            getLogger().info("Friends has been disabled!");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during plugin disable", e);
        }
    }

    /**
     * guiManager and chatInputManager are registered directly as listeners, so both must already
     * be constructed; onEnable builds them before calling this.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerListeners(this), this);
        getServer().getPluginManager().registerEvents(new MentionListener(this), this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(chatInputManager, this);
    }

    private void registerCommands() {
        CommandRegistry.registerCommands(this);
    }

    /**
     * The setting defaults to true when the key is missing. A null version from the check means no
     * notification. The notification is handed to scheduler.global rather than run on the thread
     * that completes the future.
     */
    private void checkForUpdates() {
        if (configManager.getConfig().getBoolean("update-checker.enabled", true)) {
            updateChecker.checkForUpdates().thenAccept(version -> {
                if (version != null) {
                    scheduler.global(() -> updateChecker.notifyUpdate());
                }
            });
        }
    }

    /**
     * These jobs are scheduled once, at enable time. Each enabled flag and the mail age are read
     * once here, so reload does not start, stop or retime any of them.
     */
    private void scheduleTasks() {
        if (levelManager != null) levelManager.start();

        // Expired cooldowns are cleaned every minute, separately from the full cache clear every
        // 30 minutes below.
        asyncTaskManager.runAsyncRepeating(() -> cacheManager.cleanupExpiredCooldowns(), 1L, 1L, TimeUnit.MINUTES);
        // Refreshes the last-seen time of every player online when the job runs. Players who have
        // left keep whatever value was stored earlier.
        asyncTaskManager.runAsyncRepeating(() -> Bukkit.getOnlinePlayers().forEach(player -> databaseManager.updateLastSeen(player.getUniqueId())), 5L, 5L, TimeUnit.MINUTES);
        // Clears the player-utility cache and all manager caches together. Any cached data is
        // therefore rebuilt at least every 30 minutes.
        asyncTaskManager.runAsyncRepeating(() -> {
            playerUtils.clearCache();
            cacheManager.clearAllCaches();
        }, 30L, 30L, TimeUnit.MINUTES);

        if (configManager.getConfig().getBoolean("update-checker.enabled", true)) {
            asyncTaskManager.runAsyncRepeating(() -> updateChecker.checkForUpdates(), 6L, 6L, TimeUnit.HOURS);
        }

        if (configManager.getConfig().getBoolean("mail.auto-cleanup.enabled", true)) {
            // With the key unset, days is 30, and every run of the job passes 30 to
            // cleanupOldMail.
            int days = configManager.getConfig().getInt("mail.auto-cleanup.days-old", 30);
            asyncTaskManager.runAsyncRepeating(() -> mailManager.cleanupOldMail(days), 1L, 24L, TimeUnit.HOURS);
        }

        if (configManager.getConfig().getBoolean("gifts.enabled", true)) {
            asyncTaskManager.runAsyncRepeating(() -> giftManager.expireOldGifts(), 1L, 6L, TimeUnit.HOURS);
        }

        // The null check guards the case where streakManager was never assigned.
        if (streakManager != null && streakManager.isEnabled()) {
            // Run the streak expiry check every 30 minutes.
            asyncTaskManager.runAsyncRepeating(() -> streakManager.runExpiryCheck(), 1L, 30L, TimeUnit.MINUTES);
        }
    }

    /**
     * Returns null before onEnable has run.
     */
    public static FriendsPlugin getInstance() { return instance; }

    public PlaceholderCache getPlaceholderCache() { return placeholderCache; }

    public ConfigManager getConfigManager() { return configManager; }

    public DatabaseManager getDatabaseManager() { return databaseManager; }

    public AsyncTaskManager getAsyncTaskManager() { return asyncTaskManager; }

    public Scheduler getScheduler() { return scheduler; }

    public CacheManager getCacheManager() { return cacheManager; }

    public FriendManager getFriendManager() { return friendManager; }

    public MessageManager getMessageManager() { return messageManager; }

    public MailManager getMailManager() { return mailManager; }

    public PartyManager getPartyManager() { return partyManager; }

    public PartyEffectsManager getPartyEffectsManager() { return partyEffectsManager; }

    public NetworkManager getNetworkManager() { return networkManager; }

    public PlayerUtils getPlayerUtils() { return playerUtils; }

    public UUIDFetcher getUUIDFetcher() { return uuidFetcher; }

    public RateLimiter getRateLimiter() { return rateLimiter; }

    public GriefPreventionIntegration getGriefPreventionIntegration() { return griefPreventionIntegration; }

    public LuckPermsIntegration getLuckPermsIntegration() { return luckPermsIntegration; }

    public VaultIntegration getVaultIntegration() { return vaultIntegration; }

    public WorldGuardIntegration getWorldGuardIntegration() { return worldGuardIntegration; }

    public UpdateChecker getUpdateChecker() { return updateChecker; }

    public GUIManager getGUIManager() { return guiManager; }

    public SettingsManager getSettingsManager() { return settingsManager; }

    public GiftManager getGiftManager() { return giftManager; }

    public LeaderboardManager getLeaderboardManager() { return leaderboardManager; }

    public ChatInputManager getChatInputManager() { return chatInputManager; }

    public BlockManager getBlockManager() { return blockManager; }

    public EmoteManager getEmoteManager() { return emoteManager; }

    public PartyCompass getPartyCompass() {
        return partyCompass;
    }

    public PartyCommand getPartyCommand() { return partyCommand; }

    /**
     * No code in this class assigns partyCommand except this setter, so getPartyCommand returns
     * null until some caller sets it.
     */
    public void setPartyCommand(PartyCommand partyCommand) {
        this.partyCommand = partyCommand;
    }

    public FriendChatManager getFriendChatManager() {
        return friendChatManager;
    }

    public StreakManager getStreakManager() { return streakManager; }

    public TrustManager getTrustManager() { return trustManager; }

    public LevelManager getLevelManager() { return levelManager; }

    public WishlistManager getWishlistManager() { return wishlistManager; }

    public RpsManager getRpsManager() { return rpsManager; }

    /**
     * Configuration is re-read first, so each component's reload below sees the new values.
     * cacheManager and rateLimiter are not null-checked, so this must run only after an enable
     * that reached them. The set of hooks and the scheduled jobs are not re-evaluated here.
     */
    public void reload() {
        configManager.reloadConfigurations();
        if (partyEffectsManager != null) partyEffectsManager.reload();
        if (partyCompass != null) partyCompass.reload();
        if (griefPreventionIntegration != null) griefPreventionIntegration.reload();
        if (luckPermsIntegration != null) luckPermsIntegration.reload();
        if (trustManager != null) trustManager.reload();
        if (levelManager != null) levelManager.reload();
        if (worldGuardIntegration != null) worldGuardIntegration.reload();
        cacheManager.clearAllCaches();
        rateLimiter.reset(null);
        getLogger().info("Plugin reloaded successfully");
    }
}

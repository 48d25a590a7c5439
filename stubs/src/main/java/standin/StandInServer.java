// Stand-in for a Minecraft server (Bukkit's Server, like CraftServer) running real plug-ins, plus the driver API the host and tests use.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.potion.PotionEffectType;

public final class StandInServer implements Server {
    private static final Logger LOG = serverLogger();
    /** settle() returns once nothing has happened for this long. */
    private static final long QUIET_MS = 150;

    private final File pluginsDir;
    private final File userCacheFile;
    private final YamlConfiguration userCache;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final StandInMessenger messenger = new StandInMessenger();
    private final ServicesManager servicesManager = new ServicesManager();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, StandInWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });
    private final Console console = new Console();
    private final Object activityLock = new Object();
    private long lastActivity = System.nanoTime();
    private long activityCount;
    private volatile Consumer<String> output = line -> { };
    volatile StandInProxy proxy;

    /** A plugin message a plug-in sent through a player's connection (towards the proxy). */
    public record PluginMessage(String channel, byte[] data) {
    }

    private StandInServer(File runDir) {
        pluginsDir = new File(runDir, "plugins");
        userCacheFile = new File(runDir, "usercache.yml");
        userCache = userCacheFile.exists() ? YamlConfiguration.loadConfiguration(userCacheFile) : new YamlConfiguration();
        world("world");
    }

    /**
     * Starts a server in runDir (plug-in data in runDir/plugins/&lt;name&gt;/) on the calling thread, which becomes its
     * main thread. bStats is switched off in runDir/plugins/bStats/config.yml, as an owner who opted out.
     */
    public static StandInServer start(File runDir) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is already running");
        StandInServer server = new StandInServer(runDir);
        Bukkit.setServer(server);
        File bStats = new File(server.pluginsDir, "bStats/config.yml");
        YamlConfiguration config = bStats.exists() ? YamlConfiguration.loadConfiguration(bStats) : new YamlConfiguration();
        config.set("enabled", false);
        try {
            config.save(bStats);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + bStats, e);
        }
        LOG.info("Starting " + server.getVersion() + " in " + runDir);
        return server;
    }

    // ---- plug-ins ----

    /** Loads the plug-in whose plugin.yml is on the classpath (as tests do). */
    public JavaPlugin loadFromClasspath() {
        return loadFromClasspath("plugin.yml");
    }

    /** Loads a plug-in described by another resource on the classpath (e.g. a stand-in for a plug-in hooked into). */
    public JavaPlugin loadFromClasspath(String descriptionResource) {
        return load(null, descriptionResource);
    }

    /** Loads a plug-in jar through its plugin.yml, with its own class loader, as a server loads plugins/*.jar. */
    public JavaPlugin load(File jar) {
        return load(jar, "plugin.yml");
    }

    private JavaPlugin load(File jar, String descriptionResource) {
        try {
            ClassLoader parent = jar == null ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
            PluginDescriptionFile description;
            if (jar == null) {
                URL yml = parent.getResource(descriptionResource);
                if (yml == null) throw new IllegalStateException("No " + descriptionResource + " on the classpath");
                try (Reader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                    description = new PluginDescriptionFile(r);
                }
            } else {
                try (JarFile file = new JarFile(jar);
                     Reader r = new InputStreamReader(file.getInputStream(file.getJarEntry("plugin.yml")), StandardCharsets.UTF_8)) {
                    description = new PluginDescriptionFile(r);
                }
            }
            LOG.info("Loading " + description.getFullName());
            PluginClassLoader loader = new PluginClassLoader(jar, parent, description, new File(pluginsDir, description.getName()), loaders);
            loaders.add(loader);
            JavaPlugin plugin = loader.createPlugin();
            pluginManager.plugins.add(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Could not load " + (jar == null ? "the plug-in on the classpath" : jar), e);
        }
    }

    /** Registers its plugin.yml commands and permissions and runs onEnable (check isEnabled() afterwards). */
    public void enable(JavaPlugin plugin) {
        pluginManager.enablePlugin(plugin);
        settle();
    }

    /** Disables the plug-ins (last loaded first) as on shutdown; a new server may start afterwards. */
    public void stop() {
        LOG.info("Stopping server");
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.plugins);
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        online.forEach(p -> p.online = false);
        online.clear();
        if (proxy != null) proxy.close();
        scheduler.shutdown();
        chatThread.shutdownNow();
        HandlerList.unregisterAll();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
        Bukkit.setServer(null);
    }

    // ---- driving it, as players and the console would (each step then settles) ----

    /** A player connects (offline-mode UUID from the name); op makes them a server operator. */
    public StandInPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean playedBefore = knownName(id) != null;
        remember(id, name);
        if (op) ops.add(id);
        StandInPlayer player = new StandInPlayer(this, id, name, new Location(world("world"), 0.5, 64, 0.5), playedBefore);
        online.add(player);
        LOG.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        settle();
        return player;
    }

    /** The player disconnects: their open inventory closes, then PlayerQuitEvent. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.online = false;
        LOG.info(name + " left the game");
        settle();
    }

    /** The online player with that name, or null. */
    public StandInPlayer player(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    /** Runs a command line ("/friend add bob" or without the slash) through the command map; false when unknown. */
    public boolean command(CommandSender sender, String line) {
        boolean known = dispatchCommand(sender, line.startsWith("/") ? line.substring(1) : line);
        settle();
        return known;
    }

    /** The completions a client would get for a partly typed command line (with or without slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        List<String> result = commandMap.tabComplete(sender, line.startsWith("/") ? line.substring(1) : line);
        return result == null ? List.of() : result;
    }

    /** The player says something: AsyncPlayerChatEvent off the main thread; unless cancelled, recipients get "&lt;name&gt; text". */
    public void chat(Player player, String text) {
        try {
            chatThread.submit(() -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(online));
                pluginManager.callEvent(event);
                if (event.isCancelled()) return;
                String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
                LOG.info(line);
                event.getRecipients().forEach(r -> r.sendMessage(line));
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** A click on a raw slot of the player's open view (top inventory first). */
    public void click(Player player, int rawSlot, ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, click);
        pluginManager.callEvent(event);
        // A shift-click left standing in the player's own inventory moves that stack into the view's top inventory.
        Inventory from = event.getClickedInventory();
        // Of all clicks, only this shift-click from the bottom inventory moves items here. On a
        // real server every uncancelled click changes the slots, such as a pickup, a placement or
        // a shift-click from the top inventory.
        if (!event.isCancelled() && event.isShiftClick() && from == event.getView().getBottomInventory() && from.getItem(event.getSlot()) != null) {
            from.setItem(event.getSlot(), event.getView().getTopInventory().addItem(from.getItem(event.getSlot())).get(0));
        }
        settle();
    }

    /** Where every line a player (or the console) receives is printed as "[name] text": nowhere until set. */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void print(String line) {
        output.accept(line);
    }

    /** What the console was told (colour codes stripped). */
    public List<String> getConsoleMessages() {
        return List.copyOf(console.messages);
    }

    public List<PluginMessage> getPluginMessages() {
        return List.copyOf(pluginMessages);
    }

    void pluginMessageSent(Player player, String channel, byte[] data) {
        pluginMessages.add(new PluginMessage(channel, data.clone()));
        if (proxy != null) proxy.sent(player, channel, data);
        activity();
    }

    /** The world of that name, created empty when there is none yet. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(this, n));
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    // ---- the main thread: main-thread tasks, ticks ----

    /** Something happened (a task queued or ran, a message sent): settle() waits for a quiet spell after it. */
    void activity() {
        synchronized (activityLock) {
            activityCount++;
            lastActivity = System.nanoTime();
            activityLock.notifyAll();
        }
    }

    /** Runs the due main-thread tasks, then waits up to maxWaitMs unless something happened meanwhile; returns the activity count. */
    private long pump(long maxWaitMs) {
        long seen;
        synchronized (activityLock) {
            seen = activityCount;
        }
        if (proxy != null) proxy.runArrived();
        while (scheduler.runDue()) {
            activity();
        }
        synchronized (activityLock) {
            try {
                if (activityCount == seen && maxWaitMs > 0) activityLock.wait(maxWaitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return activityCount;
        }
    }

    private long quietLeftMs() {
        synchronized (activityLock) {
            return QUIET_MS - (System.nanoTime() - lastActivity) / 1_000_000;
        }
    }

    /**
     * Runs queued main-thread tasks until nothing new has happened for 150 ms and no other thread is busy:
     * plug-ins do their database work on their own threads and hop back to the main thread with the result.
     * Gives up waiting for busy threads after 10 s.
     */
    public void settle() {
        long start = System.nanoTime();
        activity();
        while (!Thread.currentThread().isInterrupted()) {
            pump(quietLeftMs());
            if (quietLeftMs() <= 0) {
                if (!othersBusy() || System.nanoTime() - start > 10_000_000_000L) return;
                activity();
            }
        }
    }

    /**
     * True while another thread runs code: a worker mid-task, a database write, a client waiting for
     * an answer (HTTP, MariaDB). Threads waiting for work, or for input from outside, are idle.
     */
    private static boolean othersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] stack = e.getValue();
            if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE || stack.length == 0
                    || t.getThreadGroup() == null || t.getThreadGroup().getName().equals("system")) continue;
            String top = stack[0].getClassName();
            boolean input = stack[0].isNativeMethod()
                    && (top.startsWith("sun.nio.ch.") || top.startsWith("java.io.") || top.startsWith("java.net."));
            if (!input || Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("sun.net.www.")
                    || f.getClassName().startsWith("org.mariadb."))) return true;
        }
        return false;
    }

    /** Lets time pass as a server does: 20 ticks a second, each running the tasks then due; then settles. */
    public void waitSeconds(double seconds) {
        long start = System.nanoTime();
        for (long tick = 1; tick <= Math.round(seconds * 20); tick++) {
            long until = start + tick * 50_000_000L;
            for (long now; (now = System.nanoTime()) < until; ) {
                pump(Math.max(1, (until - now) / 1_000_000));
            }
            // The tick advances only here. While only settle() runs, runTaskLater with a delay of
            // 1 or more and the later runs of timers never come due. A real server ticks 20 times
            // a second on its own.
            scheduler.tick();
        }
        settle();
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() { return "StandIn"; }

    /**
     * This is a fixed string. A real server puts its own build name before the "(MC: ...)" part.
     */
    @Override
    public String getVersion() { return "StandIn (MC: 1.20.4)"; }

    /** Offline mode: player UUIDs come from their names. */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public Logger getLogger() { return LOG; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        synchronized (userCache) {
            for (String id : userCache.getKeys(false)) {
                if (name.equalsIgnoreCase(userCache.getString(id))) return new Offline(UUID.fromString(id), null);
            }
        }
        return new Offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Names of players who ever joined, kept in runDir/usercache.yml across restarts. */
    private String knownName(UUID id) {
        synchronized (userCache) {
            return userCache.getString(id.toString());
        }
    }

    private void remember(UUID id, String name) {
        synchronized (userCache) {
            if (name.equals(userCache.getString(id.toString()))) return;
            userCache.set(id.toString(), name);
            try {
                userCache.save(userCacheFile);
            } catch (IOException e) {
                LOG.warning("Cannot save " + userCacheFile + ": " + e);
            }
        }
    }

    /** A player who is not online, known by UUID (and by name once they have joined). */
    private final class Offline implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Offline(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public String getName() {
            String known = knownName(id);
            return known != null ? known : name;
        }

        @Override
        public boolean isOnline() { return getPlayer(id) != null; }

        @Override
        public boolean hasPlayedBefore() { return knownName(id) != null; }
    }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInMessenger getMessenger() { return messenger; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    /** Not in the Bukkit API, but public on real servers: plug-ins reach it by reflection. */
    public StandInCommandMap getCommandMap() { return commandMap; }

    @Override
    public CommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand p ? p : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        List<T> all = (List<T>) (type == Sound.class ? List.of(Sound.values())
            : type == PotionEffectType.class ? List.of(PotionEffectType.values()) : null);
        // Only Sound and PotionEffectType have a registry in this stub, and any other type gives
        // null. Bukkit returns registries for many more types, such as Material or Enchantment.
        if (all == null) return null;
        return new Registry<T>() {
            @Override
            public T get(NamespacedKey key) {
                return all.stream().filter(t -> t.getKey().equals(key)).findFirst().orElse(null);
            }

            @Override
            public java.util.Iterator<T> iterator() {
                return all.iterator();
            }
        };
    }

    /** The server console: holds every permission; what it is told is printed as "[CONSOLE] text". */
    private final class Console implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n", -1)) {
                messages.add(ChatColor.stripColor(line));
                print("[CONSOLE] " + ChatColor.stripColor(line));
            }
            activity();
        }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }
    }

    /** The "Minecraft" logger, which plug-in loggers log through: to System.err (as it is at the time). */
    private static Logger serverLogger() {
        Logger log = Logger.getLogger("Minecraft");
        log.setUseParentHandlers(false);
        if (log.getHandlers().length == 0) {
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord r) {
                    System.err.print(getFormatter().format(r));
                }

                @Override
                public void flush() {
                    System.err.flush();
                }

                @Override
                public void close() {
                }
            };
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord r) {
                    StringWriter out = new StringWriter();
                    out.write(String.format("[%1$tT %2$s]: %3$s%n", r.getMillis(), r.getLevel(), formatMessage(r)));
                    if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(out));
                    return out.toString();
                }
            });
            log.addHandler(handler);
        }
        return log;
    }
}

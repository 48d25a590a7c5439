// Example host: does a server's part for plug-in jars on the stand-in server, driven by typed lines on stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Usage: {@code java -jar friends-stubs.jar <runDir> [web:<port>] [<stand-in plug-in>...] <plugin jar>...}. Lines: {@code join <name> [op]},
 * {@code quit <name>}, {@code <name> /<command>}, {@code console /<command>}, {@code <name> chat <text>},
 * {@code <name> click <slot> [left|right|shift_right]}, {@code <name> menu}, {@code <name> effects}, {@code <name> hand <material> [amount]},
 * {@code <name> perm <permission> <true|false>}, {@code <name> at <world> <x> <y> <z>}, {@code <name> tab <partial command>},
 * {@code wait <seconds>}, {@code <stand-in plug-in> <line>}, {@code web <line>}, {@code stop}. What players receive goes to stdout as "[name] text"; the log to stderr.
 */
public final class ExampleHost {
    private final StandInServer server;
    private WebStandIn web;

    public ExampleHost(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        if (args.length < 2) {
            System.err.println("Usage: java -jar friends-stubs.jar <runDir> <plugin jar>...");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[0]));
        StandInProxy.fromProperties(server);
        server.setOutput(System.out::println);
        ExampleHost host = new ExampleHost(server);
        for (int i = 1; i < args.length; i++) {
            // "web:<port>" starts the web stand-in; a name without ".jar" is a stand-in plug-in, enabled in the order given.
            if (args[i].startsWith("web:")) {
                host.web = new WebStandIn(Integer.parseInt(args[i].substring(4)));
                continue;
            }
            JavaPlugin plugin = args[i].endsWith(".jar") ? server.load(new File(args[i])) : server.loadFromClasspath("standin/" + args[i] + ".yml");
            server.enable(plugin);
        }
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /**
     * Reads lines until "stop" (or the end of input, which stops too), printing to out; the server is stopped after.
     * While it waits for a line, the main thread keeps running the tasks other threads hand it.
     */
    public void run(BufferedReader in, PrintStream out) throws InterruptedException {
        server.setOutput(out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.err.println("host: " + e);
            }
            lines.add("stop");
        }, "Host Input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line;
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                server.settle();
            }
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            try {
                step(line, out);
            } catch (RuntimeException e) {
                System.err.println("host: " + line + ": " + e.getMessage());
            }
        }
        server.stop();
    }

    private void step(String line, PrintStream out) {
        String[] w = line.strip().split(" ", 3);
        String rest = line.strip().substring(w[0].length()).strip();
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(w[1]);
            case "wait" -> server.waitSeconds(Double.parseDouble(w[1]));
            case "web" -> out.println("web: " + Objects.requireNonNull(web, "start the host with web:<port>").hostLine(rest));
            default -> {
                if (server.getPluginManager().getPlugin(w[0]) instanceof StandInPlugin p) {
                    out.println(w[0] + ": " + p.hostLine(rest));
                    return;
                }
                CommandSender sender = w[0].equals("console") ? server.getConsoleSender() : server.player(w[0]);
                if (sender == null) throw new IllegalArgumentException(w[0] + " is not online");
                if (rest.startsWith("/")) {
                    server.command(sender, rest);
                    return;
                }
                StandInPlayer p = (StandInPlayer) sender;
                String[] a = w.length > 2 ? w[2].split(" ") : new String[0];
                switch (w[1]) {
                    case "chat" -> server.chat(p, w.length > 2 ? w[2] : "");
                    case "click" -> server.click(p, Integer.parseInt(a[0]),
                        a.length > 1 ? ClickType.valueOf(a[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                    case "menu" -> printMenu(p, out);
                    case "effects" -> out.println("effects " + p.getName() + ": " + p.getEffects());
                    case "hand" -> p.getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(a[0].toUpperCase(Locale.ROOT)), a.length > 1 ? Integer.parseInt(a[1]) : 1));
                    case "perm" -> p.setPermission(a[0], Boolean.parseBoolean(a[1]));
                    case "at" -> p.teleport(new Location(server.world(a[0]),
                        Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
                    case "tab" -> out.println("tab " + p.getName() + ": "
                        + String.join(", ", server.tabComplete(p, line.substring(line.indexOf(" tab ") + 5))));
                    default -> throw new IllegalArgumentException("unknown line");
                }
            }
        }
    }

    /** The open menu's title, then "  slot MATERIAL name" for each filled slot and its lore lines under it. */
    private static void printMenu(StandInPlayer p, PrintStream out) {
        Inventory top = p.getOpenInventory().getTopInventory();
        if (top.getHolder() == p) {
            out.println("menu " + p.getName() + ": none open");
            return;
        }
        out.println("menu " + p.getName() + ": " + ChatColor.stripColor(p.getOpenInventory().getTitle()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            String name = item.getItemMeta().getDisplayName();
            out.println("  " + slot + " " + item.getType() + (item.getAmount() != 1 ? " x" + item.getAmount() : "")
                + (name != null ? " " + ChatColor.stripColor(name) : ""));
            if (item.getItemMeta().hasLore()) {
                for (String line : item.getItemMeta().getLore()) out.println("      " + ChatColor.stripColor(line));
            }
        }
    }
}

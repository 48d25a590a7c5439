// Stand-in for a proxy (as BungeeCord links servers): carries plugin messages between stand-in servers on loopback and moves a player on "Connect".
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.entity.Player;

/**
 * Each server runs its part of the proxy: it listens on its own loopback port and knows the others' ports by name.
 * A plugin message a player's connection sends reaches every other server's listeners on that channel, carried by
 * one of their online players (dropped where nobody is online); "Connect" on "BungeeCord" makes the player quit
 * here and join the named server. One delivery per connection: a channel and its bytes, or channel "" and a name.
 */
public final class StandInProxy {
    private final StandInServer server;
    private final String name;
    private final Map<String, Integer> servers;
    private final ServerSocket socket;
    private final Queue<Runnable> arrived = new ConcurrentLinkedQueue<>();

    /** This server is name; servers maps every server's name (this one's too) to its loopback port. */
    public StandInProxy(StandInServer server, String name, Map<String, Integer> servers) throws IOException {
        this.server = server;
        this.name = name;
        this.servers = servers;
        socket = new ServerSocket(servers.get(name), 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::listen, "Proxy " + name);
        t.setDaemon(true);
        t.start();
        server.proxy = this;
        server.getLogger().info("Proxy: server " + name + " on port " + socket.getLocalPort() + ", servers " + servers);
    }

    /** From -Dproxy.server=A -Dproxy.servers=A:25601,B:25602 when set, as the example host starts. */
    static void fromProperties(StandInServer server) {
        String name = System.getProperty("proxy.server");
        if (name == null) return;
        Map<String, Integer> servers = new LinkedHashMap<>();
        for (String s : System.getProperty("proxy.servers", "").split(",")) {
            servers.put(s.substring(0, s.indexOf(':')), Integer.parseInt(s.substring(s.indexOf(':') + 1)));
        }
        try {
            new StandInProxy(server, name, servers);
        } catch (IOException e) {
            throw new IllegalStateException("Proxy: cannot listen on port " + servers.get(name), e);
        }
    }

    private void listen() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                String channel = in.readUTF();
                byte[] data = in.readNBytes(in.readInt());
                arrived.add(channel.isEmpty() ? () -> server.join(new String(data, StandardCharsets.UTF_8), false) : () -> {
                    Player carrier = server.getOnlinePlayers().stream().findFirst().orElse(null);
                    if (carrier != null) server.getMessenger().dispatchIncomingMessage(carrier, channel, data);
                });
                server.activity();
            } catch (IOException e) {
                if (!socket.isClosed()) server.getLogger().warning("Proxy: " + e);
            }
        }
    }

    /** On the main thread: what other servers sent. */
    void runArrived() {
        for (Runnable r; (r = arrived.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                server.getLogger().warning("Proxy: " + e.getMessage());
            }
        }
    }

    /** A plugin message the player's connection sent. */
    void sent(Player player, String channel, byte[] data) {
        if (!channel.equals("BungeeCord")) {
            servers.keySet().stream().filter(s -> !s.equals(name)).forEach(s -> send(s, channel, data));
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String target;
            // Only the "Connect" subchannel is handled. BungeeCord also answers others such as
            // "GetServer", "PlayerCount" and "Forward", which this stub drops without any reply.
            if (!in.readUTF().equals("Connect") || (target = in.readUTF()).equals(name) || !servers.containsKey(target)) return;
            if (send(target, "", player.getName().getBytes(StandardCharsets.UTF_8))) {
                arrived.add(() -> server.quit(player.getName()));
                server.activity();
            }
        } catch (IOException e) {
            server.getLogger().warning("Proxy: unreadable BungeeCord message from " + player.getName());
        }
    }

    private boolean send(String to, String channel, byte[] data) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), servers.get(to));
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            out.writeUTF(channel);
            out.writeInt(data.length);
            out.write(data);
            return true;
        } catch (IOException e) {
            server.getLogger().warning("Proxy: server " + to + " not reachable: " + e.getMessage());
            return false;
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}

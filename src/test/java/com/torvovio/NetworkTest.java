/*
 * Tests features that cross servers. One test starts server B as a second JVM through main. B gets
 * its own folder, a symbolic link to A's database file, and a StandInProxy joining both servers on
 * two free ports; the test drives B by lines on its stdin and watches its stdout. The other tests
 * stay on server A: they feed plugin messages on the "friends:network" channel straight into the
 * messenger, or read back the messages the plugin sent.
 */
package com.torvovio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;
import standin.StandInPlayer;
import standin.StandInProxy;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

/** Cross-server messages: this test's server is A; the relay test runs server B in a second JVM on the same database. */
class NetworkTest extends PluginTest {

    @Override
    protected String config() {
        // Names this server A; the second JVM writes its own config naming itself B.
        return OFFLINE + "network:\n  server-name: A\n";
    }

    @Test
    void requestAcceptMessageSeenAndJumpReachTheOtherServer() throws Exception {
        // Both ports are picked before B starts, since each side is given both numbers.
        int portA = freePort(), portB = freePort();
        new StandInProxy(server, "A", Map.of("A", portA, "B", portB));
        server.join("bob", false);
        server.quit("bob");
        File b = new File(dir, "b/plugins/Friends");
        b.mkdirs();
        Files.writeString(new File(b, "config.yml").toPath(), "update-checker:\n  enabled: false\nlookup:\n  profile-url: http://127.0.0.1:1/\nnetwork:\n  server-name: B\n");
        // Both servers use the same database file through the link, so friendships, requests and
        // last-server records written on one are read on the other.
        Files.createSymbolicLink(new File(b, "friends.db").toPath(), new File(dir, "plugins/Friends/friends.db").toPath());
        // Runs this class's main in a new JVM with the same classpath, passing B's folder and both
        // ports; B's stderr goes to b.log.
        Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbstats.relocatecheck=false", NetworkTest.class.getName(), new File(dir, "b").getPath(), "" + portA, "" + portB)
                .redirectError(new File(dir, "b.log")).start();
        List<String> out = new CopyOnWriteArrayList<>();
        // A background thread copies B's output lines into a list that the test thread can read
        // while it grows.
        new Thread(() -> new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(out::add)).start();
        try (PrintStream to = new PrintStream(host.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // alice is seen once on B and then leaves; bob stays on B and asks when alice was
            // seen. Lines B prints for bob begin with "[bob]", so the first such line shows B is
            // up and running commands.
            to.println("join alice\nquit alice\njoin bob\nbob /friend seen alice");
            await(() -> out.stream().anyMatch(l -> l.startsWith("[bob]")), out);
            // alice now joins A and sends a request to bob, who is on B.
            StandInPlayer alice = join("alice");
            run(alice, "friend add bob");
            await(() -> out.contains("[bob] You received a friend request from alice. Use /friend accept alice"), out);
            to.println("bob /friend accept alice\nbob /msg alice hi");
            // Waits for the message, which B runs after the accept, before checking the accept
            // notices.
            await(() -> alice.getMessages().contains("[bob -> You] hi"), alice.getMessages());
            got(alice, "bob accepted your friend request!");
            got(alice, "You are now friends with bob!");
            run(alice, "friend seen bob");
            // The last server bob was seen on is B.
            got(alice, "Last server: B");
            // The jump takes alice off A, and B then reports her coming online to bob.
            run(alice, "friend jump bob");
            await(() -> out.contains("[bob] + alice is now online."), out);
            assertNull(server.player("alice"));
            // "stop" asks B to end; destroyForcibly in finally kills the process if it is still
            // running or the test failed.
            to.println("stop");
            host.waitFor(30, TimeUnit.SECONDS);
        } finally {
            host.destroyForcibly();
        }
    }

    /** Server B for the relay test: args are its run folder and the ports of A and B; lines come on stdin. */
    public static void main(String[] args) throws Exception {
        // Starts server B in its folder, connects it to the proxy, enables the plugin from the
        // classpath, then hands stdin to ExampleHost until input ends; System.exit ends the JVM
        // afterwards.
        StandInServer b = StandInServer.start(new File(args[0]));
        new StandInProxy(b, "B", Map.of("A", Integer.parseInt(args[1]), "B", Integer.parseInt(args[2])));
        b.enable(b.loadFromClasspath());
        new ExampleHost(b).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    @Test
    void receiveSideDropsOversizedUnpermittedAndTooFrequentMessages() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        byte[] hi = message("Message", alice.getUniqueId().toString(), bob.getUniqueId().toString(), "alice", "hi");
        // Padded to 32769 bytes, one over 32768, the message must be dropped.
        server.getMessenger().dispatchIncomingMessage(alice, "friends:network", Arrays.copyOf(hi, 32769));
        // Without the friends.network permission on the sender, the message is also dropped, so
        // bob has nothing before the loop.
        alice.setPermission("friends.network", false);
        server.getMessenger().dispatchIncomingMessage(alice, "friends:network", hi);
        assertEquals(0, bob.getMessages().stream().filter("[alice -> You] hi"::equals).count());
        alice.setPermission("friends.network", true);
        // 101 valid messages in a row, of which only 100 must be delivered.
        for (int i = 0; i < 101; i++) {
            server.getMessenger().dispatchIncomingMessage(alice, "friends:network", hi);
        }
        assertEquals(100, bob.getMessages().stream().filter("[alice -> You] hi"::equals).count());
    }

    @Test
    void partyDisbandReachesMembersOnTheOtherSide() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        UUID partyId = plugin.getPartyManager().getParty(alice.getUniqueId()).orElseThrow().getPartyId();
        // A disband arriving from the network tells the local members.
        server.getMessenger().dispatchIncomingMessage(alice, "friends:network", message("PartyDisband", partyId.toString()));
        got(bob, "Your party was disbanded.");
        // bob is on another server now: the disband is sent over the network too
        server.quit("bob");
        run(alice, "party disband");
        // The plugin's outgoing message carries the command name and then the party id, the same
        // layout that message() builds.
        ByteArrayDataInput sent = ByteStreams.newDataInput(last("friends:network"));
        assertEquals(List.of("PartyDisband", partyId.toString()), List.of(sent.readUTF(), sent.readUTF()));
    }

    @Test
    void jumpAsksTheProxyToConnect() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        // Jumping needs friendship.
        run(alice, "friend jump bob");
        got(alice, "You can only jump to friends.");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        server.quit("bob");
        // bob, offline here, is recorded as being on server B.
        plugin.getDatabaseManager().updateCurrentServer(bob.getUniqueId(), "B").join();
        server.quit("alice");
        alice = join("alice");
        run(alice, "friend jump bob");
        got(alice, "Connecting to server: B");
        // The request goes on the "BungeeCord" channel as the "Connect" subchannel, followed by
        // the target server name.
        ByteArrayDataInput sent = ByteStreams.newDataInput(last("BungeeCord"));
        assertEquals(List.of("Connect", "B"), List.of(sent.readUTF(), sent.readUTF()));
    }

    private byte[] last(String channel) {
        // Keeps only the last message sent on the channel; throws if none was sent.
        return server.getPluginMessages().stream().filter(m -> m.channel().equals(channel)).reduce((x, y) -> y).orElseThrow().data();
    }

    private static byte[] message(String... fields) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        for (String f : fields) {
            // writeUTF writes a two-byte length and then modified UTF-8, the form readUTF reads
            // back field by field.
            out.writeUTF(f);
        }
        return out.toByteArray();
    }

    /** Runs server A until the check holds (what B sends arrives meanwhile), for up to 30 s. */
    private void await(BooleanSupplier check, Object seen) {
        // Each turn advances server A by 0.1 s, letting its tasks run and data from B arrive, then
        // checks again; past the 30 s deadline the test fails and shows what was seen.
        for (long end = System.currentTimeMillis() + 30_000; !check.getAsBoolean(); server.waitSeconds(0.1)) {
            if (System.currentTimeMillis() > end) fail("Timed out; got " + seen);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system choose a free port, which is read before the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}

package com.torvovio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.velocity.VelocityExample;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The proxy plug-in, started by the Velocity example the way the README runs it. */
class VelocityTest {

    /** What the example logs for a proxy root with that velocity.toml (none when null). */
    private static String start(File root, String toml, String... backends) throws Exception {
        // The file is written, or deleted when null, before each start, so each call sees only its
        // own toml.
        File file = new File(root, "velocity.toml");
        if (toml == null) file.delete();
        else Files.writeString(file.toPath(), toml);
        // The compiled classes stand for the jar, which is packaged after the tests run.
        String[] args = Stream.concat(Stream.of("target/classes", root.getPath()), Stream.of(backends)).toArray(String[]::new);
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Both streams go to one buffer, so warnings on either appear in the returned log.
        System.setOut(new PrintStream(log, true));
        System.setErr(System.out);
        try {
            VelocityExample.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void warnsWhenBungeeChannelIsOffElseCountsBackends(@TempDir File root) throws Exception {
        assertTrue(start(root, "bungee-plugin-message-channel = false\n", "lobby").contains("WARN friends - bungee-plugin-message-channel is set to false"));
        // A trailing TOML comment on the line must not stop the value being read as true.
        String on = start(root, "bungee-plugin-message-channel = true # set false to disable\n", "lobby", "survival", "creative");
        assertTrue(on.contains("Cross-server support active for 3 backend servers") && !on.contains("WARN"), on);
        // With no velocity.toml there is no warning, and the backends are still counted.
        String none = start(root, null, "lobby");
        assertTrue(none.contains("Cross-server support active for 1 backend servers") && !none.contains("WARN"), none);
    }
}

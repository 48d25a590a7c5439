/*
 * Runs the example host as a whole on a fresh server built in a temporary folder and checks its
 * printed transcript. In it, two players become friends, then alice opens the friends menu and
 * clicks into the list. The printout must show the acceptance message, the All Friends menu and
 * bob's head with an online status.
 */
package com.torvovio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ExampleHost;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleHostTest {

    @Test
    void friendListMenuShowsNewFriend(@TempDir File dir) throws Exception {
        File data = new File(dir, "plugins/Friends");
        data.mkdirs();
        // Turns update checks off and points profile lookups at a closed local port, so the run
        // needs no outside network.
        Files.writeString(new File(data, "config.yml").toPath(), "update-checker:\n  enabled: false\nlookup:\n  profile-url: http://127.0.0.1:1/\n");
        StandInServer server = StandInServer.start(dir);
        server.enable(server.loadFromClasspath());
        String lines = "join alice\njoin bob\nalice /friend add bob\nbob /friend accept alice\n"
                + "alice /friend\nalice click 20\nalice menu\nstop\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExampleHost(server).run(new BufferedReader(new StringReader(lines)), new PrintStream(out, true, "UTF-8"));
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("[alice] bob accepted your friend request!"), printed);
        assertTrue(printed.contains("menu alice: All Friends"), printed);
        assertTrue(printed.contains(" PLAYER_HEAD bob\n      ━━"), printed);
        assertTrue(printed.contains("\n      Status: ● Online\n"), printed);
    }
}

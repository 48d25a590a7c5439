package com.torvovio;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FriendCommandTest extends PluginTest {

    @Test
    void requestThenAcceptMakesFriends() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend add bob");
        got(alice, "Friend request sent to bob");
        got(bob, "Accept [/friend accept alice]");
        run(bob, "friend accept alice");
        got(bob, "You are now friends with alice");
        got(alice, "bob accepted your friend request");
        assertTrue(friends("alice", "bob"));
    }
}

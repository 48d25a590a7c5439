/*
 * Drives the friend rules through chat commands run as joined players and through direct
 * friend-manager calls. It then checks the replies with got and reads the stored state from the
 * manager's futures. Each future is joined, so every assertion sees finished work.
 */
package com.torvovio;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules /friend rests on: rate limit, cooldown, friend limit, length limits, blocking. */
class FriendRulesTest extends PluginTest {

    /**
     * Adds the friendship straight through the manager, skipping the request and accept steps, and
     * blocks on the future; false means a rule refused the add.
     */
    private boolean apiAdd(StandInPlayer a, StandInPlayer b) {
        return plugin.getFriendManager().addFriend(a.getUniqueId(), b.getUniqueId()).join();
    }

    @Test
    void sixthRequestInAMinuteIsRefused() {
        StandInPlayer alice = join("alice");
        join("bob");
        StandInPlayer carol = join("carol");
        // The first run sends the request to bob and the four repeats still count toward the
        // per-minute rate, so the add to carol is the sixth request.
        for (int i = 0; i < 5; i++) run(alice, "friend add bob");
        run(alice, "friend add carol");
        // The refusal reply checked here is the same text a duplicate request gets; the two
        // assertions below show carol received neither a stored request nor any message.
        got(alice, "You already sent a request to carol");
        assertTrue(plugin.getFriendManager().getPendingRequests(carol.getUniqueId()).join().isEmpty());
        assertTrue(carol.getMessages().isEmpty(), carol.getMessages().toString());
    }

    @Test
    void acceptStartsAddCooldownAndLimitCapsFriends() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        StandInPlayer dave = join("dave");
        // Caps bob at two friends: alice fills one slot and the direct add of carol fills the
        // second.
        bob.setPermission("friends.limit.2", true);
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        // The accept just made starts bob's add cooldown, so a direct add right after it is
        // refused.
        assertFalse(apiAdd(bob, carol), "friend_add cooldown after accept");
        // Waiting 1.1 s lets the cooldown lapse under this configuration, as the following add
        // succeeds.
        server.waitSeconds(1.1);
        assertTrue(apiAdd(bob, carol));
        server.waitSeconds(1.1);
        // Bob now has alice and carol, two friends, so the cap refuses dave even after the
        // cooldown.
        assertFalse(apiAdd(bob, dave), "friend limit 2 reached");
        run(dave, "friend add bob");
        run(bob, "friend accept dave");
        // The accept is refused by the same cap, and the request stays pending, which is why the
        // second accept below can succeed.
        assertFalse(friends("bob", "dave"));
        // The unlimited permission lifts the cap while friends.limit.2 is still set.
        bob.setPermission("friends.limit.unlimited", true);
        run(bob, "friend accept dave");
        assertTrue(friends("bob", "dave"));
    }

    @Test
    void lengthLimitsOnNicknameNoteStatusGroup() {
        StandInPlayer alice = join("alice");
        join("bob");
        run(alice, "friend add bob");
        run(server.player("bob"), "friend accept alice");
        // Each limit is probed one over and exactly at the maximum: 33 against 32 characters for
        // nicknames, 257 against 256 for notes.
        run(alice, "friend nick bob " + "n".repeat(33));
        got(alice, "Nickname too long (max 32 characters)");
        run(alice, "friend nick bob " + "n".repeat(32));
        got(alice, "Set nickname for bob");
        run(alice, "friend note bob " + "x".repeat(257));
        got(alice, "Failed to set note");
        run(alice, "friend note bob " + "x".repeat(256));
        got(alice, "Note set for bob");
        run(alice, "friend status " + "s".repeat(65));
        got(alice, "Status message too long (max 64 characters).");
        // Neither a 33-character name nor one containing '!' creates a group; the count of 1 below
        // shows only the 32-character group was stored.
        run(alice, "friend group create " + "g".repeat(33));
        run(alice, "friend group create bad!name");
        run(alice, "friend group create " + "g".repeat(32));
        got(alice, "Created group: " + "g".repeat(32));
        assertEquals(1, plugin.getFriendManager().getPlayerGroups(alice.getUniqueId()).join().size());
    }

    @Test
    void blockedPairCannotRequestMessageMailOrTeleport() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        // Bob blocks alice while they are still friends, and from then on requests are refused in
        // both directions.
        run(bob, "friend block alice");
        run(alice, "friend add bob");
        got(alice, "You already sent a request to bob");
        run(bob, "friend add alice");
        got(bob, "You already sent a request to alice");
        // Neither side has a pending request, so the blocked adds were refused rather than stored.
        assertTrue(plugin.getFriendManager().getPendingRequests(alice.getUniqueId()).join().isEmpty());
        assertTrue(plugin.getFriendManager().getPendingRequests(bob.getUniqueId()).join().isEmpty());
        run(alice, "msg bob hi");
        got(alice, "You cannot message this player.");
        run(alice, "mail send bob hi");
        got(alice, "You cannot mail this player.");
        run(alice, "friend tp bob");
        got(alice, "You can only teleport to friends.");
        run(bob, "friend unblock alice");
        run(alice, "friend add bob");
        // Two matches: the request from the start of the test and the one sent after unblocking.
        assertEquals(2, alice.getMessages().stream().filter(m -> m.contains("Friend request sent to bob")).count());
    }
}

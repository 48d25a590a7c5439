/*
 * Checks the friend-request and party-invite privacy settings by writing PlayerSettings through
 * the settings manager, then issuing commands and reading pending requests from the friend
 * manager. The single test runs the rules in sequence, so each step depends on friendships built
 * or removed before it.
 */
package com.torvovio;

import com.torvovio.models.PlayerSettings;
import com.torvovio.models.PlayerSettings.FriendRequestPermission;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrivacyRulesTest extends PluginTest {

    /**
     * Each future is joined, so the changed settings are stored before the next command runs.
     */
    private void set(StandInPlayer player, Consumer<PlayerSettings> change) {
        PlayerSettings settings = plugin.getSettingsManager().getSettings(player.getUniqueId()).join();
        change.accept(settings);
        plugin.getSettingsManager().saveSettings(settings).join();
    }

    /**
     * Checks one direction only: a request from sender to receiver, not the reverse.
     */
    private boolean requested(StandInPlayer sender, StandInPlayer receiver) {
        return plugin.getFriendManager().hasPendingRequest(sender.getUniqueId(), receiver.getUniqueId()).join();
    }

    @Test
    void requestPermissionAutoDeclineAndPartyInvitesOff() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol"), dave = join("dave");
        run(bob, "friend add carol");
        run(carol, "friend accept bob");

        set(bob, s -> s.setFriendRequestPermission(FriendRequestPermission.NOBODY));
        // With NOBODY set, even carol, a friend until a moment ago, cannot leave a pending
        // request.
        run(carol, "friend remove bob");
        run(carol, "friend add bob");
        assertFalse(requested(carol, bob));

        set(bob, s -> s.setFriendRequestPermission(FriendRequestPermission.FRIENDS_OF_FRIENDS));
        run(alice, "friend add bob");
        assertFalse(requested(alice, bob));          // alice shares no friend with bob yet
        run(dave, "friend add bob");
        assertFalse(requested(dave, bob));
        run(bob, "friend add alice");
        run(alice, "friend accept bob");
        run(dave, "friend add alice");
        run(alice, "friend accept dave");
        run(carol, "friend add bob");
        assertFalse(requested(carol, bob));          // carol's only friend link to bob was removed
        run(dave, "friend add bob");
        assertTrue(requested(dave, bob));            // dave and bob share alice

        set(carol, s -> s.setAutoDeclineRequests(true));
        run(alice, "friend add carol");
        // With auto-decline on, alice's request leaves nothing pending for carol.
        assertFalse(requested(alice, carol));

        set(bob, s -> s.setPartyInvitesEnabled(false));
        run(carol, "party create");
        run(carol, "party invite bob");
        // bob has party invites off, so carol is told the invite failed, while alice, whose
        // invites are on, gets a message naming carol.
        got(carol, "Could not invite bob");
        run(carol, "party invite alice");
        got(alice, "carol");
    }
}

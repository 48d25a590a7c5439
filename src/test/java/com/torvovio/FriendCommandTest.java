/*
 * Drives the /friend command on a test server, one test per group of subcommands. Each test checks
 * what the players are told and what state results. The groups are requests and their answers,
 * removal, blocking, metadata and groups, teleport requests, emotes, the party compass, status,
 * seen, help and reload. The befriend helper here takes a name, joins that player and completes a
 * request and an accept, then returns the new player.
 */
package com.torvovio;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FriendCommandTest extends PluginTest {

    /**
     * Sends the request from a and accepts it as the new player, so the two are friends before the
     * test's own steps begin.
     */
    private StandInPlayer befriend(StandInPlayer a, String name) {
        StandInPlayer b = join(name);
        run(a, "friend add " + name);
        run(b, "friend accept " + a.getName());
        return b;
    }

    /**
     * Title of the menu the player has open, used to tell which menu a command opened.
     */
    private static String title(StandInPlayer p) {
        return p.getOpenInventory().getTitle();
    }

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

    @Test
    void bareCommandAndMenuOpenMainMenu() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend");
        run(bob, "friend gui");
        assertTrue(title(alice).contains("Friends Menu"), title(alice));
        assertTrue(title(bob).contains("Friends Menu"), title(bob));
    }

    @Test
    void addRefusesBadTargets() {
        StandInPlayer alice = join("alice");
        befriend(alice, "bob");
        join("carol");
        run(alice, "friend add");
        got(alice, "Usage: /friend add <player>");
        run(alice, "friend add nobody_here");
        got(alice, "Player not found: nobody_here");
        // Name matching ignores case, so ALICE is still alice and is refused as herself.
        run(alice, "friend add ALICE");
        got(alice, "You cannot add yourself as a friend.");
        run(alice, "friend add bob");
        got(alice, "You are already friends with bob");
        // The already-friends check comes first, so no duplicate-request message appears for bob.
        assertTrue(alice.getMessages().stream().noneMatch(m -> m.contains("already sent a request to bob")));
        run(alice, "friend add carol");
        run(alice, "friend add carol");
        // Only the second request to carol is refused as a repeat.
        got(alice, "You already sent a request to carol");
    }

    @Test
    void denyAndCancelAnswerRequests() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "friend add bob");
        run(alice, "friend add carol");
        run(bob, "friend deny alice");
        got(bob, "Denied friend request from alice");
        got(alice, "bob denied your friend request");
        run(alice, "friend cancel carol");
        got(alice, "Canceled friend request to carol");
        run(alice, "friend cancel carol");
        got(alice, "No pending friend request to carol");
        // Carol's request was canceled above, so there is nothing to accept.
        run(carol, "friend accept alice");
        got(carol, "No friend request from alice");
        run(bob, "friend deny");
        got(bob, "Usage: /friend deny <player>");
        assertFalse(friends("alice", "bob") || friends("alice", "carol"));
    }

    @Test
    void removeEndsFriendshipBothWays() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = befriend(alice, "bob");
        run(alice, "friend remove bob");
        got(alice, "Removed friend: bob");
        got(bob, "You are no longer friends with alice");
        assertFalse(friends("alice", "bob") || friends("bob", "alice"));
        run(alice, "friend remove bob");
        got(alice, "You are not friends with bob");
    }

    /**
     * bob and carl are offline, while bobby and carla, whose names begin with theirs, are online;
     * each command naming bob or carl must act on that exact player, not on the online one with
     * the longer name.
     */
    @Test
    void offlineNamesAreNotTakenForOnlinePrefixes() {
        StandInPlayer alice = join("alice");
        befriend(alice, "bob");
        join("carl");
        server.quit("bob");
        server.quit("carl");
        befriend(alice, "bobby");
        StandInPlayer carla = join("carla");
        run(alice, "friend seen bob");
        got(alice, "bob was last seen");
        run(alice, "friend remove bob");
        got(alice, "Removed friend: bob");
        // Removing bob left the friendship with bobby in place.
        assertTrue(friends("alice", "bobby"));
        run(alice, "mail send carl hi");
        run(alice, "friend add carl");
        got(alice, "Friend request sent to carl");
        assertEquals(0, count(alice, "carla"));
        // The mail and the request went to offline carl; carla is never mentioned to alice and
        // gets no mail.
        assertEquals(0, count(carla, "mail"));
    }

    @Test
    void listAndRequestsOpenTheirMenus() {
        StandInPlayer alice = join("alice");
        befriend(alice, "bob");
        run(alice, "friend list");
        assertTrue(title(alice).contains("All Friends"), title(alice));
        run(alice, "friend requests");
        assertTrue(title(alice).contains("Friend Requests"), title(alice));
        run(alice, "friend list");
        // outgoing opens the same Friend Requests menu; opening the list first makes the title
        // change visible.
        run(alice, "friend outgoing");
        assertTrue(title(alice).contains("Friend Requests"), title(alice));
    }

    @Test
    void metadataShowsInInfo() {
        StandInPlayer alice = join("alice");
        befriend(alice, "bob");
        befriend(alice, "carol");
        run(alice, "friend best bob");
        run(alice, "friend fav carol");
        // favorite is the same toggle as fav, so its use here takes carol back out of favorites.
        run(alice, "friend favorite carol");
        got(alice, "Removed carol from favorites");
        run(alice, "friend fav bob");
        run(alice, "friend nick bob Bobby The Builder");
        run(alice, "friend note bob Owes me 5 diamonds");
        run(alice, "friend group create builders");
        run(alice, "friend group create miners");
        run(alice, "friend group set bob builders");
        // Deleting miners leaves builders as the only group listed.
        run(alice, "friend group delete miners");
        run(alice, "friend group list");
        got(alice, "- builders");
        run(alice, "friend info bob");
        for (String line : new String[]{"Nickname: Bobby The Builder", "Best Friend: Yes", "Favorite: Yes",
                "Group: builders", "Note: Owes me 5 diamonds", "Friends for: 0 days"}) {
            got(alice, line);
        }
        run(alice, "friend info zed");
        got(alice, "Player not found: zed");
        run(alice, "friend group set zed builders");
        // Both info and group set report the unknown name, giving two such messages.
        assertEquals(2, alice.getMessages().stream().filter(m -> m.contains("Player not found: zed")).count());
    }

    @Test
    void teleportRequestMovesRequester() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = befriend(alice, "bob");
        StandInPlayer carol = befriend(alice, "carol");
        // bob moves to x = 100, so alice's position after the accepted request shows she went to
        // him.
        bob.teleport(new Location(bob.getWorld(), 100, 64, 100));
        run(alice, "friend tp bob");
        got(bob, "alice wants to teleport to you.");
        run(bob, "friend tpyes");
        got(alice, "Teleported to bob");
        assertEquals(100, alice.getLocation().getX());
        // tpa works like tp and tpno denies; tpaccept then works like tpyes but finds nothing
        // pending for bob.
        run(carol, "friend tpa alice");
        run(alice, "friend tpno");
        got(carol, "alice denied your teleport request.");
        run(bob, "friend tpaccept");
        got(bob, "You have no pending teleport requests.");
        // Carol and bob are both alice's friends but not each other's.
        run(carol, "friend tp bob");
        got(carol, "You can only teleport to friends.");
        // Carol is refused for lacking friends.teleport even though alice is her friend.
        carol.setPermission("friends.teleport", false);
        run(carol, "friend teleport alice");
        got(carol, "You don't have permission to teleport to friends.");
    }

    @Test
    void seenTellsOnlineOrLastSeen() {
        StandInPlayer alice = join("alice");
        join("bob");
        join("carol");
        run(alice, "friend seen bob");
        got(alice, "bob is online now.");
        server.quit("carol");
        run(alice, "friend seen carol");
        got(alice, "carol was last seen");
        run(alice, "friend seen zed");
        got(alice, "Player not found: zed");
    }

    @Test
    void blockEndsFriendshipAndListsBlocked() {
        StandInPlayer alice = join("alice");
        befriend(alice, "bob");
        run(alice, "friend block bob");
        got(alice, "Blocked bob");
        assertFalse(friends("alice", "bob") || friends("bob", "alice"));
        run(alice, "friend block bob");
        got(alice, "You have already blocked bob");
        run(alice, "friend block alice");
        got(alice, "You cannot block yourself.");
        run(alice, "friend blocked");
        got(alice, "- bob");
        run(alice, "friend unblock bob");
        got(alice, "Unblocked bob");
        run(alice, "friend unblock bob");
        got(alice, "You have not blocked bob");
        run(alice, "friend blocked");
        got(alice, "You have no blocked players.");
    }

    @Test
    void emotePlaysForBothAndCoolsDown() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = befriend(alice, "bob");
        StandInPlayer carol = befriend(alice, "carol");
        // Carol is moved far away to test the distance limit, while bob stays near alice.
        carol.teleport(new Location(carol.getWorld(), 200, 64, 200));
        run(alice, "friend emote bob dance");
        got(alice, "Unknown emote. Available: wave, hug, highfive, fistbump, bow, salute");
        run(alice, "friend emote bob wave");
        got(bob, "alice sent you a wave!");
        // The emote is expected to play a sound and show particles for both players.
        assertFalse(alice.getSounds().isEmpty() || bob.getSounds().isEmpty());
        assertFalse(alice.getParticles().isEmpty() || bob.getParticles().isEmpty());
        run(alice, "friend emote bob hug");
        // A second emote right after the first falls inside the 5 s cooldown.
        got(alice, "Please wait 5s before using emotes again.");
        run(carol, "friend emote alice salute");
        got(carol, "alice is not nearby (within 10 blocks).");
    }

    @Test
    void compassShowsArrowToPartyMember() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend compass");
        got(alice, "You must be in a party to use the compass.");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        // bob is placed 30 blocks from alice along x, so the action bar reads 30m.
        bob.teleport(new Location(alice.getWorld(), alice.getLocation().getX() + 30, 64, alice.getLocation().getZ()));
        run(alice, "friend compass");
        got(alice, "Party compass enabled!");
        // Waits long enough for the compass to update the action bar.
        server.waitSeconds(1.5);
        assertTrue(alice.getActionBars().contains("[bob] ⬅ 30m"), alice.getActionBars().toString());
        // A waypoint on bob marks him with a star in the action bar.
        run(alice, "friend waypoint bob");
        server.waitSeconds(1);
        assertTrue(alice.getActionBars().contains("[★ bob] ⬅ 30m"), alice.getActionBars().toString());
        run(alice, "friend compass zed");
        got(alice, "Player is not online: zed");
        // clear drops the waypoint and returns to tracking the nearest member; a bare compass then
        // turns the compass off.
        run(alice, "friend compass clear");
        got(alice, "Waypoint cleared, tracking nearest member.");
        run(alice, "friend compass");
        got(alice, "Party compass disabled.");
    }

    @Test
    void statusSetsAndClears() {
        StandInPlayer alice = join("alice");
        run(alice, "friend status Building a castle");
        got(alice, "Status set to: Building a castle");
        assertEquals("Building a castle", status(alice));
        run(alice, "friend status");
        got(alice, "Status message cleared!");
        // A cleared status reads back as an empty string.
        assertEquals("", status(alice));
    }

    private String status(StandInPlayer p) {
        return plugin.getSettingsManager().getSettings(p.getUniqueId()).join().getStatusMessage();
    }

    @Test
    void helpReloadAndUnknownWord() {
        StandInPlayer alice = join("alice");
        // admin joins with the second argument true and, unlike alice, may reload.
        StandInPlayer admin = server.join("admin", true);
        run(alice, "friend help");
        got(alice, "/friend add|remove <player>");
        run(alice, "friend reload");
        got(alice, "You don't have permission");
        run(admin, "friend reload");
        got(admin, "Plugin reloaded successfully!");
        // An unknown subcommand gets a pointer to the help.
        run(alice, "friend dance");
        got(alice, "Unknown command. Use /friend help.");
    }
}

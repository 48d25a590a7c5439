/*
 * Exercises the plug-in's join, quit and chat handling end to end: each test joins named players
 * on a fresh server, drives commands and menu clicks, then checks the chat lines each player
 * received or the values the managers report. The config names this server "lobby", and the
 * current-server records are compared against that name. Several tests depend on call order:
 * friendships and settings must be in place before the quit or join whose notices are counted, and
 * stats reads let queued work finish first.
 */
package com.torvovio;

import com.torvovio.models.FriendStats;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class PlayerListenersTest extends PluginTest {

    @Override
    protected String config() {
        // The server name is appended to the offline defaults from PluginTest, so a join records a
        // known server name to assert on.
        return OFFLINE + "network:\n  server-name: lobby\n";
    }

    /**
     * Left-clicks the slots in the order given, so a sequence of menu clicks is one call; swapping
     * the slots changes what is clicked first.
     */
    private void click(StandInPlayer player, int... slots) {
        for (int slot : slots) server.click(player, slot, ClickType.LEFT);
    }

    /**
     * Notices follow both sides' settings: bob turned join notices off, so he sees alice leave but
     * not return, while carol sees both; after alice hides her online status, her second quit and
     * join send carol nothing more.
     */
    @Test
    void joinAndQuitNoticesFollowBothPlayersSettings() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        befriend(alice, bob);
        befriend(alice, carol);
        run(bob, "fsettings");
        click(bob, 19);                             // bob: friend join notices off
        server.quit("alice");
        // Only alice's reference is replaced by the new session's player; bob and carol keep
        // theirs, so their message lists build up across both quit and join cycles.
        alice = join("alice");
        got(carol, "- alice went offline.");
        got(carol, "+ alice is now online.");
        got(bob, "- alice went offline.");
        // got only proves a message is present, so a count of zero is what shows the suppressed
        // notice never arrived.
        assertEquals(0, count(bob, "+ alice is now online."));
        run(alice, "fsettings all");
        click(alice, 20, 25);                       // alice hides her online status
        server.quit("alice");
        join("alice");
        // Each count stays at one: both lines came from the first cycle, and none came from the
        // cycle after alice hid her status.
        assertEquals(1, count(carol, "- alice went offline."));
        assertEquals(1, count(carol, "+ alice is now online."));
    }

    /**
     * Two mails sent while alice is offline are announced together on her next join, and the
     * sender gets no such line.
     */
    @Test
    void unreadMailIsAnnouncedOnJoin() {
        // alice joins and quits first, so she is a known player who is offline when bob sends.
        join("alice");
        server.quit("alice");
        StandInPlayer bob = join("bob");
        run(bob, "mail send alice see you at spawn");
        run(bob, "mail send alice bring torches");
        got(join("alice"), "You have 2 unread mail.");
        assertEquals(0, count(bob, "unread mail"));
    }

    /**
     * The private-messages setting is saved: after a full stop and a fresh start on the same
     * folder, bob's message is still refused.
     */
    @Test
    void privateMessagesOffStaysOffAfterRestart() {
        StandInPlayer alice = join("alice");
        run(alice, "fsettings all");
        // Same settings menu as the first test: slot 20, then 23, which this test expects to turn
        // private messages off.
        click(alice, 20, 23);
        server.stop();
        // Unlike startServer, the restart does not rewrite config.yml, so everything already in
        // dir, the SQLite data included, carries over.
        server = StandInServer.start(dir);
        plugin = (FriendsPlugin) server.loadFromClasspath();
        server.enable(plugin);
        join("alice");
        StandInPlayer bob = join("bob");
        run(bob, "msg alice are you there");
        got(bob, "This player has private messages turned off.");
    }

    /**
     * A join records "lobby" as alice's current server and a quit clears it, but only while the
     * record still names this server; a record already set to another server outlives the quit.
     */
    @Test
    void currentServerIsRecordedAndClearedOnlyForThisServer() {
        StandInPlayer bob = join("bob");
        befriend(bob, join("alice"));
        assertEquals("lobby", plugin.getDatabaseManager().getSeen(id("alice")).join().server);
        // bob's cached friend list follows alice's server as she quits and joins
        run(bob, "friend jump alice");
        server.quit("alice");
        assertNull(plugin.getDatabaseManager().getSeen(id("alice")).join().server);
        run(bob, "friend jump alice");
        got(bob, "Could not find alice's server.");
        join("alice");
        run(bob, "friend jump alice");
        // Two matches: one from the jump before alice quit and one from the jump after she
        // rejoined.
        assertEquals(2, count(bob, "alice is on this server"));
        // alice reached another server before this one saw her leave: that record stays
        plugin.getDatabaseManager().updateCurrentServer(id("alice"), "survival").join();
        server.quit("alice");
        assertEquals("survival", plugin.getDatabaseManager().getSeen(id("alice")).join().server);
    }

    /**
     * Quitting clears friend chat mode, party chat mode and the last-messaged target.
     */
    @Test
    void quitDropsPerPlayerChatState() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        befriend(alice, bob);
        run(alice, "party create");
        run(alice, "fc");
        run(alice, "pc");
        run(alice, "msg bob hi");
        server.quit("alice");
        assertFalse(plugin.getFriendChatManager().isEnabled(id("alice")));
        assertFalse(plugin.getPartyCommand().isChatModeEnabled(id("alice")));
        assertNull(plugin.getMessageManager().getLastMessaged(id("alice")));
        server.chat(join("alice"), "back again");
        // bob receiving the plain "<alice>" line shows her chat went to public chat rather than to
        // a friend or party channel.
        got(bob, "<alice> back again");
    }

    /**
     * Only an online friend who is named is pinged, with one message and one pling sound; carol is
     * named but is not a friend and gets neither.
     */
    @Test
    void mentionsPingOnlineFriendsOnly() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        befriend(alice, bob);
        server.chat(alice, "bob and carol, over here");
        got(bob, "alice mentioned you in chat.");
        assertEquals(List.of("minecraft:block.note_block.pling"), bob.getSounds());
        assertEquals(0, count(carol, "mentioned you"));
        assertEquals(0, carol.getSounds().size());
        server.chat(alice, "bob?");                 // within bob's 2 s cooldown
        // Still one: the second mention falls inside the cooldown.
        assertEquals(1, count(bob, "mentioned you"));
    }

    @Test
    void friendAndMessageCountsFeedTheStats() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        befriend(alice, bob);
        befriend(alice, carol);
        run(bob, "msg alice one");
        run(bob, "msg alice two");
        // "nobody" is not a joined player, so this send is not counted and bob's total stays at 2.
        run(bob, "msg nobody three");
        assertEquals(2, stats("alice").getTotalFriends());
        assertEquals(2, stats("bob").getMessagesSent());
        run(alice, "friend remove bob");
        run(alice, "friend block carol");
        // Removing bob and blocking carol each take one from alice's 2 friends, and the block also
        // takes carol's single friend.
        assertEquals(0, stats("alice").getTotalFriends());
        assertEquals(0, stats("carol").getTotalFriends());
    }

    private FriendStats stats(String name) {
        // Queued work is allowed to finish before reading, so the stats reflect every preceding
        // command.
        server.settle();
        return plugin.getLeaderboardManager().getPlayerStats(id(name)).join();
    }
}

/*
 * Checks the surface that other plugins use. It verifies that the plugin's events reach an outside
 * listener with the right players, party and text. It verifies that FriendsAPI calls change and
 * report state as their names say. It also verifies that the background jobs on the plugin's timer
 * are queued and do their work. Heard turns each event into a short line with player names in
 * place of UUIDs, and party() swaps the one party id the test created for "P", so a whole run
 * compares as one list of strings. runJobsDueWithin reaches into the task manager's timer by
 * reflection to run queued jobs without waiting for them.
 */
package com.torvovio;

import com.torvovio.api.FriendsAPI;
import com.torvovio.events.FriendAddedEvent;
import com.torvovio.events.FriendRemovedEvent;
import com.torvovio.events.FriendRequestEvent;
import com.torvovio.events.MailReceivedEvent;
import com.torvovio.events.PartyDisbandEvent;
import com.torvovio.events.PartyInviteEvent;
import com.torvovio.events.PartyJoinEvent;
import com.torvovio.events.PartyLeaderChangeEvent;
import com.torvovio.events.PartyLeaveEvent;
import com.torvovio.events.PrivateMessageEvent;
import com.torvovio.models.Friend;
import com.torvovio.models.Mail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiTest extends PluginTest {

    /** A caller's listener: each event it hears, as "Name a b ..." with player names for UUIDs. */
    public class Heard implements Listener {
        /**
         * Kept in the order the events fire; the tests compare the whole list, so an extra,
         * missing or reordered event fails them.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Each UUID becomes the offline player's name and any other value its string form, so a
         * FriendRequestEvent from alice to bob gives "Request alice bob".
         */
        private void add(String name, Object... data) {
            StringBuilder line = new StringBuilder(name);
            for (Object o : data) {
                line.append(' ').append(o instanceof UUID id ? server.getOfflinePlayer(id).getName() : o);
            }
            events.add(line.toString());
        }

        @EventHandler public void on(FriendRequestEvent e) { add("Request", e.getSenderUUID(), e.getReceiverUUID()); }
        @EventHandler public void on(FriendAddedEvent e) { add("Added", e.getPlayerUUID(), e.getFriendUUID()); }
        @EventHandler public void on(FriendRemovedEvent e) { add("Removed", e.getPlayerUUID(), e.getFriendUUID()); }
        @EventHandler public void on(PrivateMessageEvent e) { add("Message", e.getSenderUUID(), e.getReceiverUUID(), e.getMessage()); }
        @EventHandler public void on(MailReceivedEvent e) {
            Mail m = e.getMail();
            add("Mail", m.getSenderUUID(), m.getReceiverUUID(), m.getContent());
        }
        /**
         * Party ids go through party() first, so the line holds "P" rather than a random UUID that
         * would differ on every run.
         */
        @EventHandler public void on(PartyInviteEvent e) { add("Invite", party(e.getPartyId()), e.getInviteeId()); }
        @EventHandler public void on(PartyJoinEvent e) { add("Join", party(e.getPartyId()), e.getPlayerId()); }
        @EventHandler public void on(PartyLeaveEvent e) { add("Leave", party(e.getPartyId()), e.getPlayerId()); }
        @EventHandler public void on(PartyLeaderChangeEvent e) { add("Leader", party(e.getPartyId()), e.getOldLeader(), e.getNewLeader()); }
        /**
         * Records the member count carried by the disbanded party, which is 1 in
         * partyEventsCarryTheirData because only alice is left by then.
         */
        @EventHandler public void on(PartyDisbandEvent e) { add("Disband", party(e.getParty().getPartyId()), e.getParty().getSize()); }
    }

    /**
     * Set only by partyEventsCarryTheirData once the party exists; until then it is null, and
     * party() marks every id with "?".
     */
    private UUID partyId;

    /**
     * Any other id, including a wrong one carried by an event, shows as "?" followed by the UUID,
     * so a failed assertion points at the mismatch.
     */
    private String party(UUID id) {
        return id.equals(partyId) ? "P" : "?" + id;
    }

    /**
     * Registered with the plugin as owner; each test calls this before its players join, so it
     * hears every event the test then causes.
     */
    private Heard listen() {
        Heard heard = new Heard();
        server.getPluginManager().registerEvents(heard, plugin);
        return heard;
    }

    private static UUID id(StandInPlayer player) {
        return player.getUniqueId();
    }

    @Test
    void friendMessageAndMailEventsCarryTheirData() {
        Heard heard = listen();
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        run(alice, "msg bob hi there");
        run(alice, "mail send bob hello bob");
        run(alice, "friend remove bob");
        // Accepting gives a single Added event with the accepting player first, and removing gives
        // a single Removed event with the remover first, even though the friendship changes for
        // both sides.
        assertEquals(List.of("Request alice bob", "Added bob alice", "Message alice bob hi there",
                "Mail alice bob hello bob", "Removed alice bob"), heard.events);
    }

    @Test
    void partyEventsCarryTheirData() {
        Heard heard = listen();
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "party create");
        // Captured right after create so later events map to "P"; creating the party adds no line
        // because Heard has no handler for it.
        partyId = FriendsAPI.getPlayerParty(id(alice)).orElseThrow().getPartyId();
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "party invite carol");
        run(carol, "party accept alice");
        run(alice, "party transfer bob");
        run(bob, "party kick carol");
        run(bob, "party leave");
        run(alice, "party disband");
        // Traced: each invite and accept gives Invite then Join; the transfer gives Leader from
        // alice to bob; bob kicking carol is heard as a Leave; bob leaving as leader first hands
        // leadership back to alice, then leaves; disbanding with only alice left reports size 1.
        assertEquals(List.of("Invite P bob", "Join P bob", "Invite P carol", "Join P carol", "Leader P alice bob",
                "Leave P carol", "Leader P bob alice", "Leave P bob", "Disband P 1"), heard.events);
    }

    @Test
    void friendApiCallsDoWhatTheirNamesSay() {
        UUID a = id(join("alice"));
        UUID b = id(join("bob"));
        UUID c = id(join("carol"));
        // The request carries the message "hi", which is read back from bob's pending list two
        // lines down.
        assertTrue(FriendsAPI.sendFriendRequest(a, b, "hi").join());
        assertTrue(FriendsAPI.hasPendingRequest(a, b).join());
        assertEquals("hi", FriendsAPI.getPendingRequests(b).join().get(0).getMessage());
        assertTrue(FriendsAPI.acceptFriendRequest(b, a).join());
        assertTrue(FriendsAPI.areFriends(a, b).join());
        // addFriend makes carol and alice friends with no request step, so bob and carol share
        // exactly one mutual friend, alice.
        assertTrue(FriendsAPI.addFriend(c, a).join());
        assertEquals(List.of(a), FriendsAPI.getMutualFriends(b, c).join().stream().map(Friend::getUUID).toList());
        assertTrue(FriendsAPI.setBestFriend(a, b, true).join());
        assertTrue(FriendsAPI.setFriendNickname(a, b, "Bobby").join());
        assertTrue(FriendsAPI.setFriendNote(a, b, "met at spawn").join());
        assertTrue(FriendsAPI.createGroup(a, "team", "&a").join());
        assertTrue(FriendsAPI.setFriendGroup(a, b, "team").join());
        Friend bob = FriendsAPI.getFriend(a, b).join();
        assertEquals(List.of(true, "Bobby", "met at spawn", "team"),
                List.of(bob.isBestFriend(), bob.getNickname(), bob.getNote(), bob.getGroup()));
        assertEquals(1, FriendsAPI.getFriendsByGroup(a, "team").join().size());
        assertTrue(FriendsAPI.setFavorite(a, c, true).join());
        // Both friends are online; carol, the favorite, is expected ahead of bob, the best friend.
        assertEquals(List.of(c, b), FriendsAPI.getOnlineFriends(a).join().stream().map(Friend::getUUID).toList());
        assertEquals(List.of(b), FriendsAPI.getBestFriends(a).join().stream().map(Friend::getUUID).toList());
        assertEquals(List.of("team"), FriendsAPI.getPlayerGroups(a).join());
        assertTrue(FriendsAPI.deleteGroup(a, "team").join());
        assertTrue(FriendsAPI.getPlayerGroups(a).join().isEmpty());
        // Two friends, bob and carol, against an expected limit of 100 for alice.
        assertEquals(List.of(2, 100), List.of(FriendsAPI.getFriendCount(a), FriendsAPI.getMaxFriends(a)));
        // False because carol never sent bob a request.
        assertFalse(FriendsAPI.denyFriendRequest(b, c).join());
        assertTrue(FriendsAPI.removeFriend(a, b).join());
        // Checked from bob's side to show that removal ends the friendship both ways; alice is
        // left with only carol.
        assertFalse(FriendsAPI.areFriends(b, a).join());
        assertEquals(1, FriendsAPI.getFriends(a).join().size());
    }

    @Test
    void mailMessagePartyBlockAndLookupApi() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        UUID a = id(alice);
        UUID b = id(bob);
        assertTrue(FriendsAPI.sendMail(a, b, "Plans", "see you at nine").join());
        Mail mail = FriendsAPI.getUnreadMail(b).join().get(0);
        assertEquals("see you at nine", mail.getContent());
        assertTrue(FriendsAPI.markMailAsRead(b, mail.getId()).join());
        assertTrue(FriendsAPI.getUnreadMail(b).join().isEmpty());
        assertTrue(FriendsAPI.deleteMail(b, mail.getId()).join());
        assertTrue(FriendsAPI.getPlayerMail(b).join().isEmpty());
        assertTrue(FriendsAPI.sendMessage(a, b, "psst"));
        server.settle();
        got(bob, "[alice -> You] psst");
        FriendsAPI.setMessagingEnabled(b, false);
        // With messaging off, both the setting and a new send must come out false; because of the
        // ||, the send is only tried once the setting already reads false.
        assertFalse(FriendsAPI.hasMessagingEnabled(b) || FriendsAPI.sendMessage(a, b, "again"));
        UUID party = FriendsAPI.createParty(a).getPartyId();
        assertTrue(FriendsAPI.invitePlayerToParty(party, b));
        assertTrue(FriendsAPI.acceptPartyInvite(b, party));
        assertTrue(FriendsAPI.isInSameParty(a, b));
        // After the transfer alice is an ordinary member, so she can be kicked, leaving bob alone
        // and the size at 1.
        assertTrue(FriendsAPI.transferPartyLeadership(party, b));
        assertEquals(party, FriendsAPI.getPartyByLeader(b).orElseThrow().getPartyId());
        assertTrue(FriendsAPI.kickFromParty(party, a));
        assertEquals(1, FriendsAPI.getPartySize(party));
        assertTrue(FriendsAPI.disbandParty(party));
        // Disbanding the only party leaves none at all.
        assertTrue(FriendsAPI.getAllParties().isEmpty());
        assertTrue(FriendsAPI.blockPlayer(a, b, "spam").join());
        assertTrue(FriendsAPI.isBlocked(a, b).join());
        assertTrue(FriendsAPI.unblockPlayer(a, b).join());
        assertFalse(FriendsAPI.isBlocked(a, b).join());
        assertEquals(b, FriendsAPI.getPlayerUUID("bob").join());
        assertEquals("bob", FriendsAPI.getPlayerName(b).join());
        assertEquals(8, FriendsAPI.getPartyLimit(a));
        assertTrue(FriendsAPI.isPlayerOnline(a) && !FriendsAPI.isLuckPermsEnabled() && !FriendsAPI.isGriefPreventionEnabled());
        // Once the server stops, FriendsAPI calls are expected to throw IllegalStateException.
        server.stop();
        assertThrows(IllegalStateException.class, () -> FriendsAPI.isPlayerOnline(a));
    }

    /** Runs now every job the plug-in's own timer has queued to start within the given minutes. */
    private List<Long> runJobsDueWithin(long minutes) throws ReflectiveOperationException {
        // Reads the task manager's private scheduledExecutor field by reflection, so renaming that
        // field or giving it a type other than ScheduledThreadPoolExecutor breaks this helper.
        Field field = plugin.getAsyncTaskManager().getClass().getDeclaredField("scheduledExecutor");
        field.setAccessible(true);
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) field.get(plugin.getAsyncTaskManager());
        List<Long> due = new ArrayList<>();
        // Loops over a copy of the queue, so removing jobs during the loop cannot disturb it.
        for (Runnable job : timer.getQueue().toArray(new Runnable[0])) {
            // Each queued job's delay goes into the result, whether or not the job is run, rounded
            // up to whole minutes: 60 s gives 1, 61 s gives 2 and 1800 s gives 30.
            long delay = ((RunnableScheduledFuture<?>) job).getDelay(TimeUnit.SECONDS);
            due.add((delay + 59) / 60);
            // A job runs on the test thread only if the timer still held it, so the timer cannot
            // also start it. A repeating job puts itself back on the queue after it runs, which is
            // why a later call finds the one-minute job again.
            if (delay <= minutes * 60 && timer.remove(job)) job.run();
        }
        // Settles the server so the effects of the jobs can be checked as soon as this returns.
        server.settle();
        return due;
    }

    @Test
    void backgroundJobsAreScheduledAndDoTheirWork() throws Exception {
        UUID a = id(join("alice"));
        // A cooldown that is still running when the clean-up job runs a moment later, so that job
        // must keep it.
        plugin.getCacheManager().setCooldown(a, "friend_add", 60_000);
        long before = plugin.getDatabaseManager().getSeen(a).join().lastSeen;
        // A short pause so the stamp written by the last-seen job is strictly later than the one
        // just read.
        Thread.sleep(5);
        // Cooldown clean-up (every minute) keeps a cooldown that is still running.
        List<Long> due = runJobsDueWithin(1);
        // The timer must hold jobs due in 1, 5 and 30 minutes; the whole list is printed if it
        // does not.
        assertTrue(due.containsAll(List.of(1L, 5L, 30L)), due.toString());
        assertTrue(plugin.getCacheManager().hasCooldown(a, "friend_add"));
        // Last seen (every five minutes) stamps everyone online.
        runJobsDueWithin(5);
        assertTrue(plugin.getDatabaseManager().getSeen(a).join().lastSeen > before);
        // Cache clearing (every 30 minutes) empties the caches, cooldowns included.
        plugin.getCacheManager().updateFriends(a, List.of());
        runJobsDueWithin(30);
        assertNull(plugin.getCacheManager().getFriends(a));
        // The cooldown is still within its time, so losing it shows that the 30-minute clear
        // empties cooldowns too.
        assertFalse(plugin.getCacheManager().hasCooldown(a, "friend_add"));
    }
}

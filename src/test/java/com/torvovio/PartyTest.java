/*
 * Tests the /party command with the party size capped at 3 by config(). Commands run as players,
 * and outcomes are read from their messages and from PartyManager; partyOf and leaderOf give a
 * player's party id and leader. Effect levels are set through the database manager directly, so
 * effects are tested without the shop.
 */
package com.torvovio;

import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PartyTest extends PluginTest {

    @Override
    protected String config() {
        // The cap counts the leader: alice, bob and carol fill the party in
        // sizeLimitAndInviteRateLimit.
        return OFFLINE + "party:\n  max-size: 3\n";
    }

    private UUID partyOf(StandInPlayer player) {
        // Returns null when the player is in no party, so tests can compare parties with
        // assertEquals; leaderOf throws instead.
        return plugin.getPartyManager().getParty(player.getUniqueId()).map(p -> p.getPartyId()).orElse(null);
    }

    private UUID leaderOf(StandInPlayer player) {
        return plugin.getPartyManager().getParty(player.getUniqueId()).orElseThrow().getLeader();
    }

    @Test
    void createInviteAcceptDenyInfoHelp() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "party");
        got(alice, "/party transfer <player> - Make a member leader");
        run(alice, "party create");
        // The second create is refused.
        run(alice, "party create");
        got(alice, "You are already in a party.");
        // This class asks for no economy, so the shop is unavailable.
        run(alice, "party shop");
        got(alice, "Economy is not available.");
        run(alice, "party invite");
        got(alice, "Usage: /party invite <player>");
        run(alice, "party invite nobody");
        got(alice, "Player not found: nobody");
        run(alice, "party invite bob");
        run(alice, "party invite carol");
        got(bob, "alice invited you to their party. Use /party accept alice");
        // Accepting needs a known inviter.
        run(bob, "party accept zed");
        got(bob, "Player not found: zed");
        run(bob, "party accept alice");
        got(alice, "bob joined the party.");
        run(carol, "party deny alice");
        got(alice, "carol declined your party invite.");
        // Denying used up carol's invite, so a later accept finds none.
        run(carol, "party accept alice");
        got(carol, "You have not been invited to that party.");
        run(bob, "party info");
        got(bob, "Leader: alice");
        got(bob, "- bob");
        run(bob, "party bogus");
        got(bob, "Unknown command. Use /party help.");
        // With friends.party off, even create is refused.
        carol.setPermission("friends.party", false);
        run(carol, "party create");
        got(carol, "You don't have permission");
        // The console is not a player and is refused.
        server.command(server.getConsoleSender(), "party create");
        assertTrue(server.getConsoleMessages().toString().contains("Only players"), server.getConsoleMessages().toString());
        assertEquals(partyOf(alice), partyOf(bob));
        assertEquals(null, partyOf(carol));
    }

    @Test
    void onlyTheLeaderInvitesKicksTransfersAndDisbands() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "party invite carol");
        run(carol, "party accept alice");
        // Four leader-only commands from bob, each refused once.
        for (String line : new String[] {"invite alice", "kick alice", "transfer bob", "disband"}) {
            run(bob, "party " + line);
        }
        assertEquals(4, count(bob, "Only the party leader can do that."));
        // Self-kick and self-transfer are both refused.
        run(alice, "party kick alice");
        got(alice, "You cannot kick yourself.");
        run(alice, "party transfer alice");
        got(alice, "You are already the leader.");
        run(alice, "party kick bob");
        got(bob, "You were kicked from the party by alice.");
        got(carol, "bob was kicked by alice.");
        // bob was just kicked, so he cannot become leader.
        run(alice, "party transfer bob");
        got(alice, "bob is not in your party.");
        run(alice, "party transfer carol");
        got(carol, "carol is the new party leader (was alice).");
        // After the transfer, alice is an ordinary member.
        run(alice, "party kick carol");
        got(alice, "Only the party leader can do that.");
        // A leader who leaves hands the party to the next member; one alone ends it.
        run(carol, "party leave");
        got(alice, "carol left the party.");
        assertEquals(alice.getUniqueId(), leaderOf(alice));
        run(alice, "party leave");
        // alice was alone, so her leaving ended the party.
        assertTrue(plugin.getPartyManager().getAllParties().isEmpty());
    }

    @Test
    void sizeLimitAndInviteRateLimit() {
        StandInPlayer alice = join("alice");
        StandInPlayer dave = join("dave");
        run(alice, "party create");
        for (String name : new String[] {"bob", "carol", "erin"}) {
            join(name);
            run(alice, "party invite " + name);
        }
        // bob and carol bring the party to three with alice, so erin's accept would make four.
        run(server.player("bob"), "party accept alice");
        run(server.player("carol"), "party accept alice");
        run(server.player("erin"), "party accept alice");
        got(server.player("erin"), "Could not join the party.");
        // The full party refuses new invites as well.
        run(alice, "party invite dave");
        got(alice, "Could not invite dave.");
        // Ten invites a minute, failed ones included: four used so far.
        for (int i = 0; i < 7; i++) {
            // These are invites 5 to 11, and only the eleventh is refused for rate.
            run(alice, "party invite " + join("p" + i).getName());
        }
        assertEquals(1, count(alice, "You are inviting too quickly."));
        // None of the late invitees joined, so the party stays at three.
        assertEquals(3, plugin.getPartyManager().getPartySize(partyOf(alice)));
    }

    @Test
    void listNeedsAdminAndDisbandTellsMembersAndResetsEffects() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer admin = join("admin");
        // friends.admin allows /party list.
        admin.setPermission("friends.admin", true);
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "party list");
        got(alice, "You don't have permission");
        run(admin, "party list");
        // The member count includes the leader.
        got(admin, "alice's party - 2 members");
        UUID party = partyOf(alice);
        // The level is set directly; disbanding must reset it to 0.
        plugin.getDatabaseManager().setPartyEffectLevel(party, "speed", 1).join();
        run(alice, "party disband");
        assertEquals(0, plugin.getDatabaseManager().getPartyEffectLevel(party, "speed").join());
        got(alice, "Party disbanded.");
        got(bob, "The party was disbanded by alice.");
        run(bob, "party info");
        got(bob, "You are not in a party.");
        run(admin, "party list");
        got(admin, "There are no parties.");
        got(admin, "0 parties");
    }

    @Test
    void effectsShowLevelsAndTheTaskGivesThemToNearbyMembers() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "party effects");
        got(alice, "You are not in a party.");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "party invite carol");
        run(carol, "party accept alice");
        // 200 blocks away puts carol out of range of the effects.
        carol.teleport(carol.getLocation().add(200, 0, 0));
        plugin.getDatabaseManager().setPartyEffectLevel(partyOf(alice), "speed", 2).join();
        run(alice, "party effects");
        // Six seconds lets the effects task run at least once.
        server.waitSeconds(6);
        got(alice, "Speed: Level 2");
        got(alice, "Haste: Not purchased");
        got(alice, "Party Effects");
        // bob, near alice, is expected to carry speed in this printed form.
        assertTrue(bob.getEffects().toString().contains("SPEED:140t-x1"), bob.getEffects().toString());
        assertTrue(carol.getEffects().isEmpty(), "out of range");
        // Without friends.party.effects the command is refused.
        bob.setPermission("friends.party.effects", false);
        run(bob, "party effects");
        got(bob, "You don't have permission");
    }

    @Test
    void stopIsCleanWithPartyEffectsAndCompassRunning() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        // The luck effect and the compass keep repeating tasks running while the server stops.
        plugin.getDatabaseManager().setPartyEffectLevel(partyOf(alice), "luck", 1).join();
        run(alice, "friend compass");
        server.waitSeconds(6);
        assertFalse(alice.getActionBars().isEmpty());
        assertFalse(bob.getEffects().isEmpty());
        StringBuilder log = new StringBuilder();
        // Records each log record's level and message.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                log.append(r.getLevel()).append(' ').append(r.getMessage()).append('\n');
            }
            public void flush() { }
            public void close() { }
        };
        // Attached to the "Minecraft" logger only while the server stops; the finally block
        // removes it so later tests do not feed it.
        Logger.getLogger("Minecraft").addHandler(handler);
        try {
            server.stop();
        } finally {
            Logger.getLogger("Minecraft").removeHandler(handler);
        }
        assertFalse(plugin.isEnabled());
        assertTrue(log.toString().contains("Friends has been disabled!"), log.toString());
        // (?s) lets . match line breaks, so a WARNING or SEVERE anywhere in the log fails the
        // test.
        assertFalse(log.toString().matches("(?s).*(WARNING|SEVERE).*"), log.toString());
    }
}

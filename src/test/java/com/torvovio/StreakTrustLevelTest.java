/*
 * Covers friend streaks, trust points and tiers, friendship levels and the playtime award. pair()
 * builds the alice and bob friendship, and sql() rewrites their streak row on the plug-in's own
 * pool to move its day markers backward, so day changes can be tested without waiting. Commands or
 * manager calls then run and the tests check messages, sounds and stored values. Futures from the
 * managers are joined, and server.settle() is called after an expiry check or award so that queued
 * announcements arrive before they are checked.
 */
package com.torvovio;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.UUID;

import com.torvovio.managers.LevelManager;
import com.torvovio.utils.PairKey;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreakTrustLevelTest extends PluginTest {

    /**
     * Set by pair(), so each test and sql() can refer to the same two players.
     */
    private StandInPlayer alice;
    private StandInPlayer bob;

    /** alice and bob are friends; carol is not a friend of either. */
    private StandInPlayer pair() {
        alice = join("alice");
        bob = join("bob");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        return join("carol");
    }

    /** Runs SQL on the plug-in's own pool with the alice/bob pair key as the last two values. */
    private int sql(String query, Object... values) throws Exception {
        // Binds the given values in order, then the pair key's first and second ids, so a query
        // must end with its uuid_a and uuid_b placeholders. A statement not starting with "SELECT"
        // returns its update count; a SELECT returns the first column of the first row, or -1 when
        // no row matches.
        try (Connection c = plugin.getDatabaseManager().getConnectionPool().getConnection();
             PreparedStatement ps = c.prepareStatement(query)) {
            int i = 0;
            for (Object v : values) ps.setObject(++i, v);
            ps.setString(++i, PairKey.first(id("alice"), id("bob")).toString());
            ps.setString(++i, PairKey.second(id("alice"), id("bob")).toString());
            if (!query.startsWith("SELECT")) return ps.executeUpdate();
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    /**
     * Days are counted as epoch-day numbers, matching what the queries write to and compare with
     * last_day and warned_day.
     */
    private static long today() {
        return LocalDate.now().toEpochDay();
    }

    /**
     * One send starts a 1 day streak and asks bob to send back; after bob replies the day is
     * locked in, and a second send from alice on the same day is refused.
     */
    @Test
    void streakSendBackAndList() {
        StandInPlayer carol = pair();
        run(alice, "friend streak");
        got(alice, "You don't have any active streaks yet.");
        run(alice, "friend streak bob");
        got(alice, "* 1 day streak with bob");
        got(bob, "Send Back [/friend streak alice]");
        run(bob, "friend streak list");
        // The list shows "needs reply" to bob because alice sent today and he has not.
        got(bob, "* 1 with alice (best 1) needs reply * Streak [/friend streak alice]");
        run(alice, "friend streak bob");
        got(alice, "You already sent a streak today.");
        // The "streaks" form of the command behaves as a reply too.
        run(bob, "friend streaks alice");
        got(bob, "Streak locked in for today!");
        run(alice, "friend streak top");
        got(alice, "* 1 with bob (best 1) ✓ locked in");
        run(carol, "friend streak alice");
        got(carol, "You can only send streaks to friends.");
        run(alice, "friend streak alice");
        got(alice, "You can't send a streak to yourself.");
        run(alice, "friend streak help");
        got(alice, "/friend streak list view your active streaks");
    }

    /**
     * Moving last_day back one day and clearing sender_today makes alice's next send count on from
     * 6 to 7, and bob's reply locks in day 7, which is a milestone announced to both with a
     * level-up sound.
     */
    @Test
    void streakDayRulesAndMilestone() throws Exception {
        pair();
        run(alice, "friend streak bob");
        // Yesterday, with a count of 6: the next day's first send counts on, the reply locks in day 7.
        sql("UPDATE friend_streaks SET count = 6, longest = 6, last_day = ?, sender_today = NULL WHERE uuid_a = ? AND uuid_b = ?", today() - 1);
        run(alice, "friend streak bob");
        got(alice, "* 7 day streak with bob");
        run(bob, "friend streak alice");
        got(alice, "You reached a 7 day streak together! bob kept it going today.");
        got(bob, "You reached a 7 day streak together! bob kept it going today.");
        assertTrue(alice.getSounds().contains("minecraft:entity.player.levelup"));
        assertEquals(7, sql("SELECT count FROM friend_streaks WHERE uuid_a = ? AND uuid_b = ?"));
        // A gap of two days breaks it: the count starts again at 1 and the longest stays.
        sql("UPDATE friend_streaks SET last_day = ? WHERE uuid_a = ? AND uuid_b = ?", today() - 2);
        // After a two-day gap bob's send reports the break with a villager sound, then starts
        // again at 1 while the best stays 7.
        run(bob, "friend streak alice");
        got(bob, "Your streak with alice was broken!");
        assertTrue(bob.getSounds().contains("minecraft:entity.villager.no"));
        got(bob, "* 1 day streak with alice");
        run(bob, "friend streak");
        got(bob, "* 1 with alice (best 7) waiting on them");
    }

    /**
     * Expiry checks warn once a day, mark warned_day, and end a streak that has gone two days
     * without a send.
     */
    @Test
    void streakExpiryWarnsOnceThenEnds() throws Exception {
        pair();
        run(alice, "friend streak bob");
        // Last sent yesterday: both are warned once a day.
        sql("UPDATE friend_streaks SET count = 4, longest = 4, last_day = ?, sender_today = NULL WHERE uuid_a = ? AND uuid_b = ?", today() - 1);
        plugin.getStreakManager().runExpiryCheck();
        server.settle();
        got(alice, "Streak warning - your 4 day streak with bob expires soon.");
        got(bob, "* Streak [/friend streak alice]");
        assertEquals(today(), sql("SELECT warned_day FROM friend_streaks WHERE uuid_a = ? AND uuid_b = ?"));
        // Same day, warned_day already today: no second warning, so alice's count stays at 1.
        plugin.getStreakManager().runExpiryCheck();
        server.settle();
        assertEquals(1, alice.getMessages().stream().filter(m -> m.contains("Streak warning")).count());
        // alice sent today and midnight is within the warning window: only bob still owes a send.
        plugin.getConfigManager().getStreaksConfig().set("warning-hours-before", 24);
        sql("UPDATE friend_streaks SET last_day = ?, sender_today = ?, warned_day = 0 WHERE uuid_a = ? AND uuid_b = ?", today(), id("alice").toString());
        plugin.getStreakManager().runExpiryCheck();
        server.settle();
        assertEquals(1, alice.getMessages().stream().filter(m -> m.contains("Streak warning")).count());
        assertEquals(2, bob.getMessages().stream().filter(m -> m.contains("Streak warning")).count());
        // Two days without a send: the streak ends for both, the longest stays.
        sql("UPDATE friend_streaks SET last_day = ? WHERE uuid_a = ? AND uuid_b = ?", today() - 2);
        plugin.getStreakManager().runExpiryCheck();
        server.settle();
        got(bob, "Your 4 day streak with alice ended.");
        // The ended streak's count drops to 0 while longest keeps 4.
        assertEquals(0, sql("SELECT count FROM friend_streaks WHERE uuid_a = ? AND uuid_b = ?"));
        assertEquals(4, sql("SELECT longest FROM friend_streaks WHERE uuid_a = ? AND uuid_b = ?"));
    }

    /**
     * A streak day (5) plus a message (1) plus 94 awarded makes exactly 100, the Friend threshold,
     * leaving 400 to Close Friend at 500; another 900 makes 1000, which reaches Best Friend, the
     * top tier.
     */
    @Test
    void trustTiersAndPoints() {
        StandInPlayer carol = pair();
        run(alice, "friend trust tiers");
        got(alice, "Close Friend (500+ pts) perks: none");
        run(alice, "friend trust bob");
        got(alice, "Tier: Acquaintance");
        got(alice, "Next: Friend (100 pts away)");
        // A streak day (5) and a message (1) earn points.
        run(alice, "friend streak bob");
        run(alice, "msg bob hi");
        plugin.getTrustManager().award(id("alice"), id("bob"), 94).join();
        run(bob, "friend trust alice");
        got(bob, "Tier: Friend");
        got(bob, "Points: 100");
        got(bob, "Next: Close Friend (400 pts away)");
        plugin.getTrustManager().award(id("alice"), id("bob"), 900).join();
        run(bob, "friend trust alice");
        got(bob, "Tier: Best Friend");
        got(bob, "Max tier reached");
        run(carol, "friend trust alice");
        got(carol, "You are not friends with alice");
        run(carol, "friend trust");
        got(carol, "/friend trust tiers view all tiers and perks");
    }

    @Test
    void levelCurveAndLevelUps() {
        StandInPlayer carol = pair();
        LevelManager levels = plugin.getLevelManager();
        // base 100, step 75: level 2 at 100, 3 at 275, 4 at 525, 5 at 850.
        assertEquals(1, levels.levelForPoints(99));
        assertEquals(2, levels.levelForPoints(100));
        assertEquals(3, levels.levelForPoints(274 + 1));
        assertEquals(4, levels.levelForPoints(849));
        assertEquals(50, levels.levelForPoints(Integer.MAX_VALUE));
        run(alice, "friend level bob");
        got(alice, "Progress: 0/100 (100 to level 2)");
        // From 0 points, 300 passes 275, so level 3 is announced; progress is 300 - 275 = 25 of
        // the 525 - 275 = 250 needed, with 225 to go.
        plugin.getTrustManager().award(id("alice"), id("bob"), 300).join();
        server.settle();
        got(alice, "Friendship Level 3 with bob!");
        run(alice, "friend levels bob");
        got(alice, "Level: 3");
        got(alice, "Progress: 25/250 (225 to level 4)");
        // 300 + 550 = 850, exactly the level 5 total.
        plugin.getTrustManager().award(id("alice"), id("bob"), 550).join();
        server.settle();
        got(bob, "You reached Friendship Level 5 with alice!");
        plugin.getTrustManager().award(id("alice"), id("bob"), 1_000_000).join();
        run(bob, "friend level alice");
        got(bob, "Level: 50 (max)");
        run(carol, "friend level bob");
        got(carol, "You are not friends with bob");
        run(carol, "friend level");
        got(carol, "/friend level <player>");
    }

    @Test
    void playtimeAwardsOnlineFriends() throws Exception {
        StandInPlayer carol = pair();
        run(carol, "friend add bob");
        run(bob, "friend accept carol");
        // carol is offline when the award runs, so her friendship with bob should earn nothing.
        server.quit("carol");
        // The job LevelManager.start() schedules every interval-minutes.
        Method job = LevelManager.class.getDeclaredMethod("awardPlaytime");
        job.setAccessible(true);
        job.invoke(plugin.getLevelManager());
        server.settle();
        // alice and bob, both online, earn 2 points from one run; carol and bob earn 0.
        assertEquals(2, plugin.getTrustManager().getPoints(id("alice"), id("bob")).join());
        assertEquals(0, plugin.getTrustManager().getPoints(id("carol"), id("bob")).join());
    }
}

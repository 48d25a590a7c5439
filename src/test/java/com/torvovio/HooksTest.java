/*
 * Runs the plug-in beside the LuckPerms, Vault, PlaceholderAPI, GriefPrevention and WorldGuard
 * plug-ins named in standIns, plus a local web server that answers the update check and the
 * profile lookup. Each of those plug-ins is scripted and queried through text host lines. A test
 * sets up groups, balances, claims or regions, drives the Friends commands, then reads the
 * resulting state back through another line. The config text points the update checker and profile
 * lookup at the web server's port and turns each integration on with small limits.
 */
package com.torvovio;

import com.torvovio.api.FriendsAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.UUID;
import java.util.stream.Collectors;

import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInPlugin;
import standin.WebStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The optional hooks on the stand-in plug-ins, and the update check and profile lookup on the web stand-in. */
class HooksTest extends PluginTest {

    /**
     * Created in the constructor, before the server starts, so config() can put its port into the
     * URLs.
     */
    private final WebStandIn web;

    /**
     * Read by config(); it is false only around the restart in the GriefPrevention test, so that
     * server starts with the integration off.
     */
    private boolean griefPrevention = true;

    HooksTest() throws IOException {
        web = new WebStandIn(0);
        // Known before the plug-in enables, so its startup check finds the newer release.
        web.hostLine("release 123310 1.7.0");
    }

    @Override
    protected String config() {
        // Builds the YAML by hand. The small LuckPerms group caps parties at 2 and friends at 1,
        // default allows 100 friends, and only the builders friend group is shared with
        // WorldGuard.
        String url = "http://127.0.0.1:" + web.port();
        return "update-checker:\n  url: '" + url + "/release?resource={id}'\nlookup:\n  profile-url: '" + url + "/profile/'\n"
            + "placeholders:\n  refresh-seconds: 5\nintegrations:\n  luck-perms:\n    enabled: true\n    party-size-limits:\n      small: 2\n"
            + "    friend-limits:\n      enabled: true\n      groups:\n        default: 100\n        small: 1\n"
            + "  grief-prevention:\n    enabled: " + griefPrevention + "\n  worldguard:\n    enabled: true\n    shared-groups: [builders]\n";
    }

    @AfterEach
    void stopWeb() {
        // Stops the web server after each test; the update test also stops it mid-test to make a
        // check fail.
        web.hostLine("stop");
    }

    @Override
    protected String[] standIns() {
        // The plug-ins loaded beside Friends, which line() reaches by these names.
        return new String[] {"LuckPerms", "Vault", "PlaceholderAPI", "GriefPrevention", "WorldGuard"};
    }

    /** A host line for a stand-in plug-in, as the example host reads it. */
    private String line(String standIn, String line) {
        return ((StandInPlugin) server.getPluginManager().getPlugin(standIn)).hostLine(line);
    }

    /** Asserts what PlaceholderAPI resolves once the cache's refresh job (every 5 s here) has caught up. */
    private void placeholders(String player, String text, String expected) {
        // Polls up to 16 times at 0.5 s, 8 s in all, which spans a full 5 s refresh; the final
        // assertion then reports the last value on failure.
        for (int i = 0; i < 16 && !expected.equals(line("PlaceholderAPI", player + " " + text)); i++) server.waitSeconds(0.5);
        assertEquals(expected, line("PlaceholderAPI", player + " " + text));
    }

    private double balance(StandInPlayer player) {
        return plugin.getVaultIntegration().getBalance(player);
    }

    @Test
    void luckPermsGroupLimitsPartySizeAndFriends() {
        // Alice is put in the small group before joining, so her party holds 2 players and she may
        // have 1 friend.
        line("LuckPerms", "alice small");
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol"), dave = join("dave");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(alice, "party invite carol");
        run(bob, "party accept alice");
        run(carol, "party accept alice");
        // Alice and bob already fill the 2 slots, so carol's accept fails, and so does a further
        // invite.
        got(carol, "Could not join the party.");
        run(alice, "party invite dave");
        got(alice, "Could not invite dave.");
        befriend(alice, bob);
        // Bob is alice's one allowed friend, so a direct add of carol is refused.
        assertFalse(FriendsAPI.addFriend(id("alice"), id("carol")).join());
        placeholders("alice", "%friends_max%", "1");
        // The vip group has no entry in either limit list; after the switch, carol's still-pending
        // invite is accepted and the friend add succeeds.
        line("LuckPerms", "alice vip");
        run(carol, "party accept alice");
        got(carol, "You joined alice's party.");
        assertTrue(FriendsAPI.addFriend(id("alice"), id("carol")).join());
    }

    @Test
    void griefPreventionTrustFollowsPartyMembership() throws IOException {
        // Two claims for alice, so trust() returns two space-separated permissions per member,
        // such as Build Build.
        line("GriefPrevention", "alice claim");
        line("GriefPrevention", "alice claim");
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(alice, "party invite carol");
        run(bob, "party accept alice");
        run(carol, "party accept alice");
        assertEquals("Build Build|Build Build", trust("bob") + "|" + trust("carol"));
        run(carol, "party leave");
        // Leaving the party removes carol's permission on both claims, which then read null.
        assertEquals("Build Build|null null", trust("bob") + "|" + trust("carol"));
        run(alice, "party disband");
        assertEquals("null null", trust("bob"));

        // Off at startup, then turned on by a reload.
        server.stop();
        // config() reads the flag during startServer, so the new server starts with the
        // integration off. The flag is set back before the config file is rewritten, so the reload
        // turns it on.
        griefPrevention = false;
        startServer();
        griefPrevention = true;
        Files.writeString(new File(dir, "plugins/Friends/config.yml").toPath(), config());
        server.command(server.getConsoleSender(), "freload");
        line("GriefPrevention", "alice claim");
        line("GriefPrevention", "alice claim");
        alice = join("alice");
        bob = join("bob");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        assertEquals("Build Build", trust("bob"));
    }

    /** The member's permission on each of alice's claims. */
    private static String trust(String member) {
        // Looks up alice's claims in GriefPrevention's data store and renders the member's
        // permission on each, in the store's claim order.
        return GriefPrevention.instance.dataStore.getPlayerData(id("alice")).getClaims().stream()
            .map(claim -> String.valueOf(claim.getPermission(id(member).toString()))).collect(Collectors.joining(" "));
    }

    @Test
    void worldGuardMembershipFollowsSharedGroup() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        // Alice has regions in two worlds and bob has one of his own; only alice's regions should
        // gain bob as a member.
        line("WorldGuard", "world base alice");
        line("WorldGuard", "nether tower alice");
        line("WorldGuard", "world shop bob");
        befriend(alice, bob);
        run(alice, "friend group create builders");
        run(alice, "friend group set bob builders");
        got(alice, "Added bob to group: builders");
        // In the order base, tower, shop: bob joins both of alice's regions through the shared
        // builders group, but not his own shop.
        assertEquals("[bob] [bob] []", members());
        run(alice, "friend group set bob misc");
        // Moving bob into a group that is not shared drops him from alice's regions.
        assertEquals("[] [] []", members());
        run(alice, "friend group set bob builders");
        run(alice, "friend group set zed builders");
        got(alice, "Player not found: zed");
        // Bob was moved back into builders first, so here it is removing the friendship that
        // clears the membership.
        run(alice, "friend remove bob");
        assertEquals("[] [] []", members());
    }

    private String members() {
        // Takes the text after "members " in each region's reply, joined in the order base, tower,
        // shop.
        return line("WorldGuard", "world base").split("members ")[1] + " " + line("WorldGuard", "nether tower").split("members ")[1]
            + " " + line("WorldGuard", "world shop").split("members ")[1];
    }

    @Test
    void vaultRpsTakesBetsPaysPotAndRefunds() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        line("Vault", "alice 100");
        line("Vault", "bob 100");
        befriend(alice, bob);
        run(alice, "friend rps bob abc");
        got(alice, "Invalid bet amount.");
        // Accepting withdraws bob's bet at once: 100 − 40 = 60.
        run(alice, "friend rps bob 40");
        run(bob, "friend rps accept");
        assertEquals(60, balance(bob));
        run(alice, "friend rps rock");
        run(bob, "friend rps scissors");
        got(bob, "alice won $80.00!");
        // The pot is both bets, 80, paid to alice: 60 after her bet plus 80 gives 140.
        assertEquals(140, balance(alice));
        run(bob, "friend rps alice 20");
        run(alice, "friend rps accept");
        run(alice, "friend rps paper");
        run(bob, "friend rps paper");
        // A draw refunds both 20 bets, leaving alice at 140.
        got(alice, "It's a draw! Bets refunded.");
        run(alice, "friend rps bob 30");
        // Bob is emptied after the challenge, so his withdrawal fails on accept; alice still ends
        // at 140, her balance before this game.
        line("Vault", "bob 0");
        run(bob, "friend rps accept");
        got(bob, "Failed to withdraw your bet.");
        assertEquals(140, balance(alice));
    }

    /** The move timeout is 60 s of wall-clock time, swept every 10 s, so this test takes about a minute. */
    @Test
    void vaultRpsRefundsAnExpiredGameOnce() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        line("Vault", "alice 100");
        line("Vault", "bob 100");
        befriend(alice, bob);
        run(alice, "friend rps bob 20");
        run(bob, "friend rps accept");
        run(alice, "friend rps rock");
        // Alice has moved and bob has not. After the 60 s timeout, the loop waits up to 12 more
        // seconds, longer than one 10 s sweep, for the expiry notice.
        server.waitSeconds(60);
        for (int i = 0; i < 12 && bob.getMessages().stream().noneMatch(m -> m.contains("expired")); i++) server.waitSeconds(1);
        got(bob, "RPS game expired. Bets refunded.");
        // Both 20 bets come back, so each balance is the starting 100; a second refund would push
        // it above 100.
        assertEquals("100.0 100.0", balance(alice) + " " + balance(bob));
    }

    @Test
    void vaultPartyShopChargesStoresLevelAndRefundsOnFailure() throws Exception {
        StandInPlayer alice = join("alice"), bob = join("bob");
        line("Vault", "alice 2600");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(bob, "party shop");
        got(bob, "Only the party leader can purchase effects.");
        run(alice, "party shop");
        // Two clicks on slot 20 buy speed levels 1 and 2, and the upgrade is announced to bob as
        // well.
        server.click(alice, 20, ClickType.LEFT);
        server.click(alice, 20, ClickType.LEFT);
        got(bob, "Party effect speed upgraded to level 2!");
        UUID party = plugin.getPartyManager().getParty(alice.getUniqueId()).orElseThrow().getPartyId();
        assertEquals(2, plugin.getDatabaseManager().getPartyEffectLevel(party, "speed").join());
        // Levels 1 and 2 together cost 2500: 2600 − 2500 = 100.
        assertEquals(100, balance(alice));
        server.click(alice, 20, ClickType.LEFT);
        // The next level costs 2250, more than the 100 left.
        got(alice, "You don't have enough money! Need: $2,250.00");
        try (Connection c = plugin.getDatabaseManager().getConnectionPool().getConnection()) {
            // Dropping the table makes storing the next upgrade fail after the money is taken, so
            // the refund path runs.
            c.createStatement().execute("DROP TABLE party_effects");
        }
        line("Vault", "alice 5000");
        // Slot 22 is another effect: with 5000 the charge succeeds, the write fails, and the full
        // 5000 comes back.
        server.click(alice, 22, ClickType.LEFT);
        got(alice, "Failed to upgrade. Money refunded.");
        assertEquals(5000, balance(alice));
    }

    @Test
    void vaultPaysStreakAndLevelRewards() throws IOException {
        File data = plugin.getDataFolder();
        // Appends a 25 money reward at streak 1 to the existing streaks.yml, and a level curve
        // with base 5 plus a 50 money reward at level 2 to levels.yml; freload then picks both up.
        Files.writeString(new File(data, "streaks.yml").toPath(), "rewards:\n  '1':\n    money: 25\n", StandardOpenOption.APPEND);
        Files.writeString(new File(data, "levels.yml").toPath(), "curve:\n  base: 5\nrewards:\n  '2':\n    money: 50\n", StandardOpenOption.APPEND);
        server.command(server.getConsoleSender(), "freload");
        StandInPlayer alice = join("alice"), bob = join("bob");
        befriend(alice, bob);
        // One streak action already brings the pair to friendship level 2 under this curve.
        run(alice, "friend streak bob");
        got(bob, "Friendship Level 2 with alice!");
        run(bob, "friend streak alice");
        got(bob, "Streak locked in for today!");
        // Each player ends with both rewards: 25 + 50 = 75.
        assertEquals("75.0 75.0", balance(alice) + " " + balance(bob));
    }

    /** A warm cache changes only through the background refresh job, as the disband shows. */
    @Test
    void placeholdersAnswerFromTheRefreshedCache() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        befriend(alice, bob);
        run(alice, "friend streak bob");
        run(alice, "party create");
        // has_friend_bo is false because a name prefix does not match, and an unknown placeholder
        // resolves to empty text, as the brackets show.
        placeholders("alice", "%friends_count%/%friends_max% %friends_online_names% %friends_has_friend_bob% %friends_has_friend_bo%"
                + " %friends_streak_with_bob% %friends_level_with_bob% %friends_in_party% %friends_party_leader% [%friends_nosuch%]",
            "1/100 bob true false 1 1 true alice []");
        // Bob sees the streak alice started, and he has no party of his own.
        placeholders("bob", "%friends_streak_with_alice% %friends_in_party% %friends_status%", "1 false online");
        run(alice, "party disband");
        placeholders("alice", "%friends_in_party%", "false");
    }

    @Test
    void updateCheckTellsAdminsAndFupdateGivesEachOutcome() {
        // The admin hears of 1.7.0 once from the startup check at join and once from fupdate, so
        // the notice appears twice.
        StandInPlayer admin = server.join("admin", true), bob = join("bob");
        run(admin, "fupdate");
        assertEquals(2, admin.getMessages().stream().filter(m -> m.contains("Friends v1.7.0 is available! (You're on v1.6.1)")).count());
        run(bob, "fupdate");
        // The non-admin gets only the permission reply and none of the update text.
        assertEquals("[You don't have permission to use this command.]", bob.getMessages().toString());
        // Publishing 1.6.1, the running version, gives the up-to-date reply.
        web.hostLine("release 123310 1.6.1");
        run(admin, "fupdate");
        got(admin, "You're running the latest version!");
        // With the web server stopped, the check fails and says so.
        web.hostLine("stop");
        run(admin, "fupdate");
        got(admin, "Failed to check for updates. Please try again later.");
    }

    @Test
    void friendAddFindsUnseenPlayerThroughProfileLookup() {
        // The reply has the form "carol is <id>"; cutting off the prefix keeps just the id.
        String carol = web.hostLine("account carol").substring("carol is ".length());
        StandInPlayer alice = join("alice");
        // Carol never joined, so the add resolves her name through the profile URL; zed has no
        // profile and is refused.
        run(alice, "friend add carol");
        got(alice, "Friend request sent to carol");
        run(alice, "friend add zed");
        got(alice, "Player not found: zed");
        // The regex puts the undashed 32-character id into dashed form: groups of 8, 4, 4 and 4
        // characters, each followed by a dash, then the remaining 12.
        UUID id = UUID.fromString(carol.replaceFirst("(.{8})(.{4})(.{4})(.{4})", "$1-$2-$3-$4-"));
        assertEquals(1, plugin.getFriendManager().getPendingRequests(id).join().size());
    }
}

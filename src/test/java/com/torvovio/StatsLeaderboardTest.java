/*
 * Checks the statistics menu and the leaderboard menu against a small history built by players():
 * one accepted friendship, one gift and one private message from alice to bob, plus carol with no
 * stats row. Menu contents are read by slot through the MenuTest helpers, and ranks are also read
 * directly from the leaderboard manager. The earliest friendship date is set by updating the
 * friends table through the plug-in's own connection pool, which has to happen before the menu is
 * opened.
 */
package com.torvovio;

import com.torvovio.managers.LeaderboardManager.LeaderboardType;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import java.sql.Connection;
import java.sql.PreparedStatement;
import standin.StandInPlayer;

import static com.torvovio.MenuTest.item;
import static com.torvovio.MenuTest.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsLeaderboardTest extends PluginTest {

    /** alice and bob are friends; alice sent bob a gift and a message; carol has no stats row. */
    private StandInPlayer[] players() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend add bob");
        run(bob, "friend accept alice");
        // alice holds a diamond when she runs fgift, so she counts as having sent one gift.
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        run(alice, "fgift bob");
        run(alice, "msg bob hi");
        return new StandInPlayer[]{alice, bob, join("carol")};
    }

    @Test
    void statsMenuShowsCountsAndRanks() throws Exception {
        StandInPlayer[] p = players();
        StandInPlayer alice = p[0];
        // The earliest friendship (bob, backdated) gives the first friend date and the longest one.
        try (Connection c = plugin.getDatabaseManager().getConnectionPool().getConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE friends SET since = '2026-01-01 00:00:00' WHERE friend_uuid = ?")) {
            ps.setString(1, id("bob").toString());
            ps.executeUpdate();
        }
        // Making carol a friend after the backdate gives alice 2 friends, with bob still the
        // earliest and longest.
        befriend(alice, p[2]);
        run(alice, "fstats");
        assertEquals("Your Statistics", title(alice));
        assertTrue(item(alice, 20).contains("Count: 2"), item(alice, 20));
        assertTrue(item(alice, 31).contains("Date: Jan 01, 2026"), item(alice, 31));
        // Slot 24 is neither "N/A" nor "< 1 day" because bob's friendship was backdated.
        assertFalse(item(alice, 24).contains("N/A") || item(alice, 24).contains("< 1 day"), item(alice, 24));
        assertTrue(item(alice, 21).contains("Sent: 1"), item(alice, 21));
        assertTrue(item(alice, 22).contains("Received: 0"), item(alice, 22));
        assertTrue(item(alice, 23).contains("Messages: 1"), item(alice, 23));
        // alice is the only player who sent a gift or a message, so she ranks first in both.
        assertTrue(item(alice, 13).contains("Gifts: #1|● Messages: #1"), item(alice, 13));
        server.click(alice, 40, ClickType.LEFT);
        assertEquals("Friends Menu", title(alice));
    }

    @Test
    void leaderboardCategoryButtonsRedrawTheOpenMenu() {
        StandInPlayer[] p = players();
        StandInPlayer carol = p[2];
        run(carol, "fleaderboard");
        // In the first category carol sees a "#2" entry in slot 21.
        assertTrue(item(carol, 21).contains("#2"), item(carol, 21));
        // Slot 4 switches to gifts sent: alice alone is ranked, so slot 20 shows "#1 alice" and
        // slot 21's description starts with BLACK instead of a second entry.
        server.click(carol, 4, ClickType.LEFT);
        assertTrue(item(carol, 20).contains("#1 alice"), item(carol, 20));
        assertTrue(item(carol, 21).startsWith("BLACK"), item(carol, 21));
        assertTrue(item(carol, 40).contains("Category: Most Gifts Sent"), item(carol, 40));
        server.click(carol, 6, ClickType.LEFT);
        assertTrue(item(carol, 40).contains("Category: Most Messages"), item(carol, 40));
        // Slot 2 returns to a category where the "#2" entry appears again.
        server.click(carol, 2, ClickType.LEFT);
        assertTrue(item(carol, 21).contains("#2"), item(carol, 21));
    }

    /**
     * carol has no stats row, so for friends she ranks 3rd, behind alice and bob who have 1 friend
     * each; a leaderboard limited to 1 entry returns one row, and her menu shows the "#2" entry
     * and "Your rank: #3".
     */
    @Test
    void aPlayerWithoutAStatsRowRanksBehindEveryoneCounted() {
        StandInPlayer[] p = players();
        assertEquals(1, (int) plugin.getLeaderboardManager().getPlayerRank(p[0].getUniqueId(), LeaderboardType.GIFTS_SENT).join());
        assertEquals(2, (int) plugin.getLeaderboardManager().getPlayerRank(p[1].getUniqueId(), LeaderboardType.GIFTS_SENT).join());
        assertEquals(3, (int) plugin.getLeaderboardManager().getPlayerRank(p[2].getUniqueId(), LeaderboardType.FRIENDS).join());
        assertEquals(1, plugin.getLeaderboardManager().getLeaderboard(LeaderboardType.FRIENDS, 1).join().size());
        run(p[2], "fleaderboard");
        assertTrue(item(p[2], 21).contains("#2"), item(p[2], 21));
        assertTrue(item(p[2], 40).contains("Your rank: #3"), item(p[2], 40));
    }
}

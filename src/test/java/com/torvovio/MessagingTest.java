/*
 * Checks private messages, replies and mail through the commands, reading what each player was
 * sent. Rate limits are reached by spending tokens on the rate limiter directly. Old mail is aged
 * with a raw SQL update, so the limits and the clean-up are tested without long loops or waiting.
 */
package com.torvovio;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessagingTest extends PluginTest {

    /**
     * Runs one update statement on a pooled connection; try-with-resources closes the statement
     * and gives the connection back even when the update throws.
     */
    private void sql(String update) throws Exception {
        try (Connection c = plugin.getDatabaseManager().getConnectionPool().getConnection();
             PreparedStatement ps = c.prepareStatement(update)) {
            ps.executeUpdate();
        }
    }

    @Test
    void msgAndReply() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        run(alice, "msg bob hi there bob");
        got(bob, "[alice -> You] hi there bob");
        got(alice, "[You -> bob] hi there bob");
        // reply answers whoever messaged bob last.
        run(bob, "reply hey alice");
        got(alice, "[bob -> You] hey alice");
        // freply and fmsg work like reply and msg; carol has had no message yet, so she has nobody
        // to reply to.
        run(carol, "freply anyone?");
        got(carol, "You have nobody to reply to.");
        run(carol, "fmsg bob hello from carol");
        // carol's message is now bob's latest, so his reply goes to her and not to alice.
        run(bob, "reply hi carol");
        got(carol, "[bob -> You] hi carol");
        run(alice, "msg bob");
        got(alice, "Usage: /msg <player> <message>");
        run(alice, "msg alice me");
        got(alice, "You cannot message yourself.");
        run(alice, "msg nobody_known hi");
        got(alice, "Player not found: nobody_known");
    }

    @Test
    void msgPrivacyBlocksOfflineAndLimits() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        // bob turns private messages off in /fsettings all > privacy; it holds after a rejoin.
        run(bob, "fsettings all");
        // Slot 20 of the settings hub opens Privacy Settings, where slot 23 toggles private
        // messages.
        server.click(bob, 20, ClickType.LEFT);
        server.click(bob, 23, ClickType.LEFT);
        server.quit("bob");
        bob = join("bob");
        run(alice, "msg bob hi");
        got(alice, "This player has private messages turned off.");
        // Blocking works both ways.
        run(carol, "friend block alice");
        // Each side is refused, whichever of them did the blocking.
        run(alice, "msg carol hi");
        run(carol, "msg alice hi");
        got(alice, "You cannot message this player.");
        got(carol, "You cannot message this player.");
        // friends-only: carol and bob are no friends.
        plugin.getConfigManager().getConfig().set("settings.private-messages.friends-only", true);
        run(bob, "msg carol hi");
        got(bob, "You can only message your friends.");
        // Switched back, since bob and carol stay non-friends for the rest of the test.
        plugin.getConfigManager().getConfig().set("settings.private-messages.friends-only", false);
        // 500 characters at most; 30 messages a minute.
        run(bob, "msg carol " + "x".repeat(501));
        got(bob, "Message is too long! Maximum 500 characters.");
        // 29 tokens spent plus this 500-character message make 30, the per-minute limit; 500
        // characters is still allowed.
        plugin.getRateLimiter().tryConsume(bob.getUniqueId(), "message_send", 29);
        run(bob, "msg carol " + "y".repeat(500));
        got(carol, "y".repeat(500));
        // The 31st message is refused and never reaches carol.
        run(bob, "msg carol one more");
        got(bob, "You are sending messages too quickly!");
        assertEquals(0, count(carol, "one more"));
        // An offline target who is on no server is not found.
        server.quit("carol");
        run(bob, "msg carol still there?");
        got(bob, "Player not found: carol");
    }

    @Test
    void mailSendReadDelete() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        // An online recipient is told at once.
        run(alice, "mail send bob see you at spawn");
        got(alice, "Mail sent to bob.");
        got(bob, "You received mail from alice!");
        // bob is offline for the second mail and is told of both unread mails when he joins.
        server.quit("bob");
        run(alice, "fmail send bob second note");
        bob = join("bob");
        got(bob, "You have 2 unread mail.");
        run(bob, "mail read");
        got(bob, "from alice");
        got(bob, "Page 1 of 1.");
        // The test does not fix which of the two mails is listed first, so it takes the first
        // listed id and expects exactly one of the two texts to be shown.
        int id = plugin.getMailManager().getPlayerMail(bob.getUniqueId()).join().get(0).getId();
        run(bob, "mail read 1 " + id);
        assertEquals(1, count(bob, "see you at spawn") + count(bob, "second note"));
        run(bob, "mail delete " + id);
        got(bob, "Deleted mail #" + id + ".");
        // Deleting the same id twice reports it missing.
        run(bob, "mail delete " + id);
        got(bob, "No mail with id " + id + ".");
        // One mail remains after deleting one of the two.
        run(bob, "mail delete all");
        got(bob, "Deleted 1 mail.");
        run(bob, "mail read");
        got(bob, "You have no mail.");
        run(bob, "mail");
        got(bob, "/mail delete <id|all> - Delete mail");
        run(bob, "mail send alice");
        got(bob, "Usage: /mail send <player> <message>");
        run(bob, "mail send bob hi");
        got(bob, "You cannot mail yourself.");
        run(bob, "mail send nobody_known hi");
        got(bob, "Player not found: nobody_known");
        run(bob, "mail frobnicate");
        got(bob, "Unknown command. Use /mail help.");
        run(bob, "friend block alice");
        run(alice, "mail send bob are you there?");
        got(alice, "You cannot mail this player.");
    }

    @Test
    void mailPagingLimitsAndCleanup() throws Exception {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        // In a fresh database these get ids 1 to 11, as the "#n from" checks below confirm.
        for (int i = 1; i <= 11; i++) {
            plugin.getMailManager().sendMail(alice.getUniqueId(), bob.getUniqueId(), null, "note " + i).join();
        }
        // Sent within the same second; 5 a page: 5, 5 and 1, each mail listed once.
        run(bob, "mail read");
        run(bob, "mail read 2");
        got(bob, "Page 2 of 3.");
        run(bob, "mail read 3");
        // Every mail shows "[new]" exactly once across the three pages, since each was unread when
        // first listed.
        assertEquals(11, count(bob, "[new]"));
        for (int i = 1; i <= 11; i++) assertEquals(1, count(bob, "#" + i + " from"));
        run(bob, "mail read 4");
        got(bob, "That page does not exist. Pages: 3");
        run(bob, "mail read two");
        got(bob, "Invalid page number.");
        // Below 1 counts as page 1; a listed page is marked read.
        run(bob, "mail read 0");
        // All 11 were read by the earlier listings, so page 1 now shows its 5 as "[read]", and no
        // earlier listing printed that mark.
        assertEquals(5, count(bob, "[read]"));
        run(bob, "mail read 1 abc");
        got(bob, "Invalid mail id.");
        run(bob, "mail delete xyz");
        got(bob, "Invalid mail id.");
        // 2000 characters at most; 20 mails in five minutes (11 used above).
        run(alice, "mail send bob " + "z".repeat(2001));
        got(alice, "Mail content is too long! Maximum 2000 characters.");
        // 11 + 9 = 20 uses up the limit, so the next mail is refused.
        plugin.getRateLimiter().tryConsume(alice.getUniqueId(), "mail_send", 9);
        run(alice, "mail send bob over the limit");
        got(alice, "Could not send mail to bob.");
        // The daily clean-up removes deleted mail older than mail.auto-cleanup.days-old (30).
        run(bob, "mail delete all");
        // Only deleted mail is removed, so everything is deleted first; ids 1 and 2 are then aged
        // 40 days, beyond the 30 given below.
        sql("UPDATE mail SET sent_time = datetime('now', '-40 days') WHERE id IN (1, 2)");
        assertEquals(2, plugin.getMailManager().cleanupOldMail(30).join());
        // A second run finds nothing, so the two rows are not counted again.
        assertEquals(0, plugin.getMailManager().cleanupOldMail(30).join());
    }
}

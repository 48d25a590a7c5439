/*
 * Exercises friend chat and party chat. Given text, "friend chat", "fc", "party chat" and "pc"
 * send a single line. Given no text, they toggle a mode in which a player's ordinary chat goes
 * only to online friends or party members instead of everyone. The tests also check that a
 * chat-prompt answer and being kicked from the party take precedence over the mode, and that fc
 * needs the friends.chat permission.
 */
package com.torvovio;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChatModesTest extends PluginTest {

    @Test
    void friendChatSendsOneLineOrTogglesTheMode() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        befriend(alice, bob);
        befriend(alice, carol);
        run(carol, "fsettings");
        server.click(carol, 29, ClickType.LEFT);    // carol turns friend chat off
        run(alice, "friend chat hello all");
        got(alice, "[Friends] alice: hello all");
        got(bob, "[Friends] alice: hello all");
        run(alice, "friend c");
        got(alice, "Friend chat enabled.");
        server.chat(alice, "just us");
        got(bob, "[Friends] alice: just us");
        // While the mode is on, bob gets the friend chat line and not the public form of the same
        // message.
        assertEquals(0, count(bob, "<alice> just us"));
        // Carol is alice's friend but switched friend chat off, so she hears none of alice's
        // friend chat lines.
        assertEquals(0, count(carol, "alice: "));
        run(alice, "friend chat");
        got(alice, "Friend chat disabled.");
        server.chat(alice, "everyone");
        got(carol, "<alice> everyone");
    }

    @Test
    void promptAnswerBypassesFriendChatMode() {
        StandInPlayer alice = join("alice"), bob = join("bob");
        befriend(alice, bob);
        run(alice, "fc");
        run(alice, "friend list");
        server.click(alice, 10, ClickType.RIGHT);    // message bob by chat prompt
        // The menu's chat prompt takes this line first, so it reaches bob as a private message
        // even with friend chat mode on.
        server.chat(alice, "psst");
        got(bob, "[alice -> You] psst");
        assertEquals(0, count(bob, "[Friends] alice: psst"));
    }

    @Test
    void fcTogglesOrSendsAndNeedsThePermission() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        befriend(alice, bob);
        run(bob, "fc");
        server.chat(bob, "mode line");
        got(alice, "[Friends] bob: mode line");
        // The second fc turns the mode off again before the one-line form is tried.
        run(bob, "fc");
        run(bob, "fc one line");
        got(alice, "[Friends] bob: one line");
        run(carol, "fc anyone here?");
        // Carol has no friends, so her one-line send is refused.
        got(carol, "None of your friends are online.");
        // Without friends.chat, carol cannot turn the mode on, so her next chat stays public.
        carol.setPermission("friends.chat", false);
        run(carol, "fc");
        got(carol, "You don't have permission");
        server.chat(carol, "still public");
        got(alice, "<carol> still public");
    }

    @Test
    void partyChatSendsOneLineOrTogglesTheMode() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        run(carol, "party chat hi");
        got(carol, "You are not in a party.");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "party chat hi party");
        got(bob, "[Party] alice: hi party");
        run(bob, "party c");
        got(bob, "Party chat mode enabled.");
        server.chat(bob, "party only");
        got(alice, "[Party] bob: party only");
        // Carol is outside the party and hears nothing sent in party chat mode.
        assertEquals(0, count(carol, "party only"));
        run(bob, "party c");
        server.chat(bob, "to all");
        got(carol, "<bob> to all");
    }

    @Test
    void pcTogglesOrSendsAndEndsWithTheParty() {
        StandInPlayer alice = join("alice"), bob = join("bob"), carol = join("carol");
        run(carol, "pc");
        got(carol, "You are not in a party.");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        run(alice, "pc short one");
        got(bob, "[Party] alice: short one");
        run(bob, "pc");
        got(bob, "Party chat enabled.");
        server.chat(bob, "mode on");
        got(alice, "[Party] bob: mode on");
        run(alice, "party kick bob");
        server.chat(bob, "kicked out");               // no party left: public chat
        got(carol, "<bob> kicked out");
    }
}

/*
 * Drives the plugin's chest menus as a player would: a command opens a menu, clicks on slot
 * numbers press its buttons, and the helpers read back the open inventory's title and items with
 * colour codes stripped, so assertions compare plain text. Each test follows one menu path and
 * then checks the result through the plugin's managers or through the messages players received.
 * Many buttons close the menu or start a chat prompt. Tests therefore reopen the menu before each
 * further click, and answer a prompt with server.chat before the player does anything else.
 */
package com.torvovio;

import java.util.List;

import com.torvovio.models.PlayerSettings;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MenuTest extends PluginTest {

    /**
     * Only this class asks for "Vault". PartyTest, which does not, gets "Economy is not
     * available." from /party shop, while the effects shop test here opens the shop.
     */
    @Override
    protected String[] standIns() {
        return new String[] {"Vault"};
    }

    /**
     * Title of the menu the player has open, used to tell which screen a click led to.
     */
    static String title(StandInPlayer p) {
        return ChatColor.stripColor(p.getOpenInventory().getTitle());
    }

    /** "MATERIAL name|lore|lore" of a slot of the open menu, colours stripped; "" when empty. */
    static String item(StandInPlayer p, int slot) {
        ItemStack i = p.getOpenInventory().getTopInventory().getItem(slot);
        if (i == null) return "";
        ItemMeta m = i.getItemMeta();
        // getType() prints the material's enum name, so startsWith("GOLD_INGOT") tests the icon,
        // and lore lines joined by "|" let contains() match text on any line.
        return ChatColor.stripColor(i.getType() + " " + m.getDisplayName() + (m.hasLore() ? "|" + String.join("|", m.getLore()) : ""));
    }

    /**
     * Substring match over every message the player has received so far; the tests use it to check
     * that something was not said.
     */
    static boolean heard(StandInPlayer p, String text) {
        return p.getMessages().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Plain left click, the default action of a button; other click types go through server.click
     * directly.
     */
    void click(StandInPlayer p, int slot) {
        server.click(p, slot, ClickType.LEFT);
    }

    @Test
    void mainMenuButtonsOpenTheirMenusAndBackReturns() {
        StandInPlayer alice = join("alice");
        // Parallel arrays: the main-menu button at buttons[i] must open the menu titled titles[i],
        // whose back button sits at backs[i]. For i = 6, "Your Statistics" opens from slot 40 and
        // goes back from slot 40 as well.
        int[] buttons = {20, 22, 24, 30, 32, 38, 40, 42};
        int[] backs = {48, 48, 49, 49, 49, 48, 40, 49};
        String[] titles = {"All Friends", "Friend Requests", "Party", "Gifts", "Leaderboards", "Online Friends", "Your Statistics", "Settings"};
        run(alice, "friend");
        for (int i = 0; i < buttons.length; i++) {
            click(alice, buttons[i]);
            assertEquals(titles[i], title(alice));
            click(alice, backs[i]);
            assertEquals("Friends Menu", title(alice));
        }
        // Slot 49 of the main menu closes it; with no menu open, Bukkit's top inventory is the
        // player's own crafting view, whose holder is the player.
        click(alice, 49);
        assertSame(alice, alice.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void friendsListPagesAndRightClickMessagesByChatPrompt() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        befriend(alice, bob);
        // bob plus 28 more friends gives 29, enough for a second page; p10 is made the only
        // offline friend, and the test expects it to start page 2.
        for (int i = 0; i < 28; i++) {
            plugin.getFriendManager().addFriend(join("p" + (10 + i)).getUniqueId(), alice.getUniqueId()).join();
        }
        server.quit("p10");
        run(alice, "friend list");
        assertTrue(item(alice, 10).contains("bob"));
        assertTrue(item(alice, 49).contains("Page: 1/2"), item(alice, 49));
        // Slot 53 goes forward a page; slot 45 goes back.
        click(alice, 53);
        assertTrue(item(alice, 10).contains("p10"));
        // Right-click on a friend starts a private message, which is refused at once for the
        // offline p10.
        server.click(alice, 10, ClickType.RIGHT);
        got(alice, "That friend is not online!");
        click(alice, 45);
        // On bob, the right-click opens a chat prompt, and the word "cancel" answers it without
        // sending anything.
        server.click(alice, 10, ClickType.RIGHT);
        server.chat(alice, "cancel");
        got(alice, "Message to bob cancelled.");
        run(alice, "friend list");
        // Shift-right-click is expected to start the same prompt, and the next chat line goes to
        // bob as a private message.
        server.click(alice, 10, ClickType.SHIFT_RIGHT);
        server.chat(alice, "hi from the list");
        got(bob, "[alice -> You] hi from the list");
    }

    /**
     * Opens the profile of the first friend, at slot 10 of the friends list; every test using it
     * has bob as alice's only friend.
     */
    void profile(StandInPlayer p) {
        run(p, "friend list");
        click(p, 10);
    }

    @Test
    void profileButtonsActOnTheFriend() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        befriend(alice, bob);
        // alice needs a party so that the invite button at slot 31 has something to invite bob to.
        run(alice, "party create");
        profile(alice);
        assertEquals("bob's Profile", title(alice));
        click(alice, 38);
        got(alice, "Added bob to favorites!");
        assertTrue(item(alice, 38).startsWith("GOLD_INGOT"));
        assertTrue(plugin.getFriendManager().getFriend(alice.getUniqueId(), bob.getUniqueId()).join().isFavorite());
        click(alice, 40);
        // 33 characters is rejected while "Bobby" is accepted; the rejection ends the prompt, so
        // the profile is reopened before trying again.
        server.chat(alice, "x".repeat(33));
        got(alice, "Nickname too long");
        profile(alice);
        click(alice, 40);
        server.chat(alice, "Bobby");
        got(alice, "Set nickname for bob to Bobby");
        profile(alice);
        assertEquals("Bobby's Profile", title(alice));
        click(alice, 29);
        server.chat(alice, "hello");
        got(bob, "[alice -> You] hello");
        profile(alice);
        click(alice, 31);
        got(bob, "alice invited you to their party");
        profile(alice);
        click(alice, 33);
        got(bob, "alice wants to teleport to you");
        profile(alice);
        // Back from a profile returns to the friends list, and slot 42 on a profile removes that
        // friend.
        click(alice, 49);
        assertEquals("All Friends", title(alice));
        click(alice, 10);
        click(alice, 42);
        assertFalse(friends("alice", "bob"));
    }

    @Test
    void requestsMenuAcceptsDeniesAndCancels() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        StandInPlayer dave = join("dave");
        // Two requests come in to alice and one goes out from her, so both the incoming and the
        // outgoing views have entries.
        run(bob, "friend add alice");
        run(carol, "friend add alice");
        run(alice, "friend add dave");
        run(alice, "friend requests");
        // The test does not fix the order of bob's and carol's requests, so it left-clicks
        // whichever of slots 10 and 11 holds bob's; a left-click accepts.
        click(alice, item(alice, 10).contains("bob") ? 10 : 11);
        assertTrue(friends("alice", "bob"));
        run(alice, "friend requests");
        assertTrue(item(alice, 10).contains("carol"));
        // Right-click on an incoming request denies it and tells the sender.
        server.click(alice, 10, ClickType.RIGHT);
        got(carol, "alice denied your friend request");
        run(alice, "friend requests");
        // Slot 51 switches to outgoing requests, where a left-click cancels the request to dave.
        click(alice, 51);
        assertTrue(item(alice, 10).contains("dave"));
        click(alice, 10);
        got(alice, "Canceled friend request to dave");
        // Both the cancelled outgoing request and the denied incoming one must be gone from the
        // store.
        assertFalse(plugin.getFriendManager().hasPendingRequest(alice.getUniqueId(), dave.getUniqueId()).join());
        assertFalse(plugin.getFriendManager().hasPendingRequest(carol.getUniqueId(), alice.getUniqueId()).join());
    }

    @Test
    void menusKeepTheirItemsAndAllCloseOnDisable() {
        StandInPlayer alice = join("alice");
        run(alice, "friend");
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        // Raw slot 54 + 27 lies past the 54-slot menu and the player's 27 main-inventory slots, so
        // it is hotbar slot 0, where the diamond is. The shift-click must not move the diamond
        // into the menu.
        server.click(alice, 54 + 27, ClickType.SHIFT_LEFT);
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        // A round trip to Party and back checks that the menu still works after the blocked
        // shift-click.
        click(alice, 24);
        click(alice, 49);
        assertEquals("Friends Menu", title(alice));
        // Disabling the plugin must close alice's menu, leaving her own view.
        server.getPluginManager().disablePlugin(plugin);
        assertSame(alice, alice.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void smallerPartyMenuFromConfigBuilds() {
        StandInPlayer alice = join("alice");
        // Both keys are set before the menu is built. The back slot moves to 44 because 49, its
        // place on the 54-slot party menu, would not fit in 45 slots (0 to 44).
        plugin.getConfigManager().getInventoryConfig().set("party.size", 45);
        plugin.getConfigManager().getInventoryConfig().set("party.back.slot", 44);
        partyMenu(alice);
        assertEquals(45, alice.getOpenInventory().getTopInventory().getSize());
        assertTrue(item(alice, 22).contains("Create"), item(alice, 22));
    }

    /**
     * Slot 24 of the main menu opens the Party menu.
     */
    void partyMenu(StandInPlayer p) {
        run(p, "friend");
        click(p, 24);
    }

    @Test
    void partyMenuCreatesChatsKicksTransfersLeavesAndDisbands() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        partyMenu(alice);
        // Without a party, slot 22 creates one; once bob has joined, slot 22 shows him as a
        // member.
        click(alice, 22);
        got(alice, "Party created!");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        partyMenu(alice);
        assertTrue(item(alice, 22).contains("bob"));
        // Slot 38 toggles party chat mode, slot 39 prints the effect levels, and slot 37 only
        // prints how to invite.
        click(alice, 38);
        assertTrue(plugin.getPartyCommand().isChatModeEnabled(alice.getUniqueId()));
        partyMenu(alice);
        click(alice, 39);
        got(alice, "Party Effect Levels:");
        partyMenu(alice);
        click(alice, 37);
        got(alice, "Use: /party invite <player>");
        partyMenu(alice);
        // On a member's head, right-click kicks and left-click hands over leadership, so bob is
        // invited back before the transfer.
        server.click(alice, 22, ClickType.RIGHT);
        got(bob, "You were kicked from the party by alice.");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        partyMenu(alice);
        click(alice, 22);
        assertEquals(bob.getUniqueId(), plugin.getPartyManager().getParty(alice.getUniqueId()).get().getLeader());
        partyMenu(alice);
        // alice leaves with slot 42; bob, now leader and alone, uses slot 44, after which he has
        // no party.
        click(alice, 42);
        got(bob, "alice left the party.");
        partyMenu(bob);
        click(bob, 44);
        assertTrue(plugin.getPartyManager().getParty(bob.getUniqueId()).isEmpty());
    }

    @Test
    void effectsShopOpensForTheLeaderAndHandlesItsClicks() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "party create");
        run(alice, "party invite bob");
        run(bob, "party accept alice");
        partyMenu(alice);
        // Slot 41 of the Party menu opens the effects shop for the leader.
        click(alice, 41);
        assertEquals("Party Effects Shop", title(alice));
        assertTrue(item(alice, 20).contains("Speed"));
        // The limit changes after the shop has opened, so it is read when the button is clicked;
        // with max-level 0, speed is already at its maximum.
        plugin.getConfigManager().getConfig().set("party.effects.shop.speed.max-level", 0);
        click(alice, 20);
        got(alice, "This effect is already at max level!");
        click(alice, 49);
        assertEquals("Party", title(alice));
        // A non-leader gets a refusal and no menu opens.
        run(bob, "party shop");
        got(bob, "Only the party leader can purchase effects.");
        assertSame(bob, bob.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void privacyTogglesTakeEffectAndResetRestoresThem() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        StandInPlayer dave = join("dave");
        befriend(alice, bob);
        befriend(dave, bob);
        run(alice, "fsettings all");
        click(alice, 20);
        assertEquals("Privacy Settings", title(alice));
        // Each click toggles one privacy option. Among them, slot 23 turns private messages off
        // (its icon becomes a barrier), party invites go off, and friend requests are limited to
        // friends of friends.
        for (int slot : new int[]{19, 21, 23, 25, 31}) click(alice, slot);
        assertTrue(item(alice, 23).startsWith("BARRIER"));
        PlayerSettings s = plugin.getSettingsManager().getSettings(alice.getUniqueId()).join();
        assertFalse(s.isPartyInvitesEnabled());
        assertEquals(PlayerSettings.FriendRequestPermission.FRIENDS_OF_FRIENDS, s.getFriendRequestPermission());
        // carol shares no friend with alice, so her request to alice is dropped, while dave kept
        // the defaults and gets his request.
        run(carol, "friend add alice");
        run(carol, "friend add dave");
        assertFalse(plugin.getFriendManager().hasPendingRequest(carol.getUniqueId(), alice.getUniqueId()).join());
        assertTrue(plugin.getFriendManager().hasPendingRequest(carol.getUniqueId(), dave.getUniqueId()).join());
        run(bob, "msg alice hi");
        got(bob, "This player has private messages turned off.");
        // Rejoining alice and dave shows that one toggle hides alice's online and offline notices
        // from bob, while dave's notices still reach him.
        for (String name : List.of("alice", "dave")) {
            server.quit(name);
            join(name);
        }
        got(bob, "dave is now online");
        assertFalse(heard(bob, "alice is now online"));
        assertFalse(heard(bob, "alice went offline"));
        // join made new player objects, so alice is looked up again.
        alice = server.player("alice");
        run(alice, "fsettings hub");
        click(alice, 24);
        click(alice, 49);
        // The reset button at slot 40 of the hub is reached after going to slot 24 and back with
        // 49; the reset turns private messages on again.
        click(alice, 40);
        got(alice, "Settings reset to defaults!");
        run(bob, "msg alice hi again");
        got(alice, "[bob -> You] hi again");
    }

    @Test
    void notificationTogglesSilenceOnlyTheirOwner() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        StandInPlayer carol = join("carol");
        StandInPlayer dave = join("dave");
        befriend(bob, alice);
        befriend(bob, dave);
        run(bob, "party create");
        run(bob, "party invite alice");
        run(bob, "party invite dave");
        run(alice, "party accept bob");
        run(dave, "party accept bob");
        // An unknown section name opens the Notifications menu.
        run(alice, "fsettings nonsense");
        assertEquals("Notifications", title(alice));
        // Turns every notification toggle off; slot 33, sound effects, then offers to enable.
        for (int slot : new int[]{19, 21, 23, 25, 29, 31, 33}) click(alice, slot);
        assertTrue(item(alice, 33).contains("Sound Effects") && item(alice, 33).contains("enable"), item(alice, 33));
        // bob rejoins so that his offline and online notices fire while alice's toggles are off.
        server.quit("bob");
        bob = join("bob");
        run(carol, "friend add alice");
        run(carol, "friend add dave");
        run(bob, "pc to the party");
        run(bob, "fc to my friends");
        server.chat(bob, "hey alice and dave");
        // dave, on defaults, must hear each event, while alice hears none of them.
        for (String text : List.of("bob went offline", "bob is now online", "carol wants to be your friend",
                "to the party", "to my friends", "bob mentioned you")) {
            got(dave, text);
            assertFalse(heard(alice, text), text);
        }
        // Party Invites off: alice is invited, and can accept, but is not told.
        run(bob, "party disband");
        run(carol, "party create");
        run(carol, "party invite alice");
        run(carol, "party invite dave");
        got(dave, "carol invited you to their party");
        assertFalse(heard(alice, "carol invited you"));
        run(alice, "party accept carol");
        assertTrue(plugin.getPartyManager().getParty(id("alice")).isPresent());
    }

    @Test
    void reloadAndTabCompletion() {
        StandInPlayer alice = join("alice");
        join("bob");
        // The console may reload; a player without permission may not.
        server.command(server.getConsoleSender(), "freload");
        assertTrue(server.getConsoleMessages().stream().anyMatch(m -> m.contains("Plugin reloaded successfully!")));
        run(alice, "freload");
        got(alice, "You don't have permission");
        // The list is compared in order, and "add" comes before "accept", so completions are not
        // sorted alphabetically.
        assertEquals(List.of("add", "accept"), server.tabComplete(alice, "/friend a"));
        assertEquals(List.of("bob"), server.tabComplete(alice, "/friend add b"));
        // list takes no player name, so nothing is offered.
        assertEquals(List.of(), server.tabComplete(alice, "/friend list b"));
        assertEquals(List.of("send"), server.tabComplete(alice, "/mail s"));
        assertEquals(List.of("alice"), server.tabComplete(alice, "/mail send a"));
        assertEquals(List.of("kick"), server.tabComplete(alice, "/party k"));
        // Prefix matching ignores case: "B" completes to bob.
        assertEquals(List.of("bob"), server.tabComplete(alice, "/party kick B"));
    }
}

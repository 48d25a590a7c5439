/*
 * Exercises player-to-player gifts through the fgift command, the gifts menu and direct
 * gift-manager calls. Players are made friends first through friend add and accept, because gifts
 * to non-friends are refused. Gift ids are read back from the list replies and fed to accept and
 * decline. Results are checked through chat replies, the pending count from the manager, and exact
 * stacks found in inventories.
 */
package com.torvovio;

import java.util.List;
import java.util.stream.IntStream;

import com.torvovio.gui.BaseGUI;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static com.torvovio.MenuTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GiftTest extends PluginTest {

    @Override
    protected String config() {
        // Appends a gift blacklist holding iron_ingot to the shared OFFLINE settings; the refusal
        // test relies on it.
        return OFFLINE + "gifts:\n  blacklist: [iron_ingot]\n";
    }

    /**
     * Joins a new player and makes them a friend of a, by having a send the request and the new
     * player accept it.
     */
    private StandInPlayer friendOf(StandInPlayer a, String name) {
        StandInPlayer b = join(name);
        run(a, "friend add " + name);
        run(b, "friend accept " + a.getName());
        return b;
    }

    private int pending(StandInPlayer p) {
        return plugin.getGiftManager().getPendingGifts(p.getUniqueId()).join().size();
    }

    /**
     * True only if one slot holds a stack of exactly this type and amount, so 1 and 2 emeralds in
     * separate slots would not match 3.
     */
    private static boolean holds(StandInPlayer p, Material type, int amount) {
        Inventory inv = p.getInventory();
        return IntStream.range(0, inv.getSize()).mapToObj(inv::getItem)
                .anyMatch(i -> i != null && i.getType() == type && i.getAmount() == amount);
    }

    @Test
    void giftCommandSendsListsClaimsAndDenies() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = friendOf(alice, "bob");
        StandInPlayer carol = friendOf(bob, "carol");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 5));
        run(alice, "fgift bob");
        got(alice, "Gift sent to bob");
        got(bob, "alice sent you a gift!");
        carol.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 2));
        run(carol, "fgift bob");
        run(bob, "fgift list");
        // Takes the reply's first word minus its leading character, so a line beginning #7 gives
        // the id 7.
        String first = got(bob, "from alice").split(" ")[0].substring(1);
        String second = got(bob, "from carol").split(" ")[0].substring(1);
        // A non-numeric id is rejected with its own reply.
        run(bob, "fgift claim x");
        got(bob, "Invalid gift id.");
        run(bob, "fgift accept");
        got(bob, "Usage: /gift accept <id>");
        // Alice sent this gift but is not its recipient, so it is not found for her and stays
        // pending for bob.
        run(alice, "fgift accept " + first);
        got(alice, "Gift not found or already handled.");
        run(bob, "fgift accept " + first);
        got(bob, "Claimed gift #" + first);
        assertTrue(holds(bob, Material.DIAMOND, 5));
        run(bob, "fgift decline " + second);
        got(bob, "Denied gift #" + second);
        // Both of bob's gifts are handled, one claimed and one declined, so none remain pending.
        assertEquals(0, pending(bob));
        run(bob, "fgift pending");
        got(bob, "You have no pending gifts.");
        run(bob, "fgift help");
        got(bob, "/gift <player> - Send the item in your main hand");
    }

    @Test
    void giftRulesRefuseBlacklistedItemsStrangersAndTooSoon() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = friendOf(alice, "bob");
        join("carol");
        ItemStack soulbound = new ItemStack(Material.PAPER);
        ItemMeta meta = soulbound.getItemMeta();
        meta.setLore(List.of("Soulbound"));
        soulbound.setItemMeta(meta);
        // Three different items get the same refusal: bedrock, the configured iron_ingot, and
        // paper whose lore reads Soulbound.
        for (ItemStack refused : List.of(new ItemStack(Material.BEDROCK), new ItemStack(Material.IRON_INGOT), soulbound)) {
            alice.getInventory().setItemInMainHand(refused);
            run(alice, "fgift bob");
        }
        assertEquals(3, alice.getMessages().stream().filter(m -> m.contains("That item cannot be gifted.")).count());
        run(alice, "fgift nobody");
        got(alice, "Player is not online: nobody");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.BOOK));
        // Carol joined but was never befriended, and the refused book stays in alice's hand.
        run(alice, "fgift carol");
        got(alice, "You can only send gifts to friends.");
        assertTrue(holds(alice, Material.BOOK, 1));
        // The immediate retry to bob is refused with a wait reply, and no gift reached him.
        run(alice, "fgift bob");
        got(alice, "Please wait");
        assertEquals(0, pending(bob));
    }

    @Test
    void giftsMenuSendsClaimsAndSwitchesTabs() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = friendOf(alice, "bob");
        run(alice, "fgift");
        // Slot 5 opens the friend list, where slot 10 shows bob.
        server.click(alice, 5, ClickType.LEFT);
        assertTrue(item(alice, 10).contains("bob"));
        // Clicking bob with an empty hand only warns; once alice holds three gold ingots, the same
        // click sends them.
        server.click(alice, 10, ClickType.LEFT);
        got(alice, "No Item! Hold an item to send as a gift.");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 3));
        server.click(alice, 10, ClickType.LEFT);
        got(alice, "Sent! Gift sent to bob");
        got(bob, "Gift! You received a gift from alice");
        run(bob, "fgift");
        server.click(bob, 5, ClickType.LEFT);
        assertTrue(item(bob, 10).contains("alice"));
        // Slot 3 switches to the received tab, where the gift's label begins with its material and
        // sender.
        server.click(bob, 3, ClickType.LEFT);
        assertTrue(item(bob, 10).startsWith("GOLD_INGOT Gift from alice"), item(bob, 10));
        server.click(bob, 10, ClickType.LEFT);
        got(bob, "Claimed! Gift from alice");
        assertTrue(holds(bob, Material.GOLD_INGOT, 3));
        // Slot 22 shows the empty-list marker once the only gift is claimed.
        assertTrue(item(bob, 22).contains("No Gifts"));
        plugin.getGiftManager().sendGift(alice.getUniqueId(), bob.getUniqueId(), new ItemStack(Material.EMERALD, 1), "").join();
        plugin.getGiftManager().sendGift(alice.getUniqueId(), bob.getUniqueId(), new ItemStack(Material.EMERALD, 2), "").join();
        run(bob, "fgift");
        BaseGUI gifts = plugin.getGUIManager().getActiveGUI(bob);
        // Both clicks go straight to the open menu object with no settle between them, so the
        // second click targets slot 11 as it was laid out when the menu opened.
        gifts.handleClick(10, bob, ClickType.LEFT);
        gifts.handleClick(11, bob, ClickType.LEFT);
        server.settle();
        // A single stack of 3 means both emerald gifts, of 1 and 2, were claimed and merged.
        assertTrue(holds(bob, Material.EMERALD, 3));
        assertTrue(item(bob, 22).contains("No Gifts"), item(bob, 10));
    }

    @Test
    void expiryMarksOnlyGiftsOlderThanTheConfiguredDays() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = friendOf(alice, "bob");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.BOOK));
        run(alice, "fgift bob");
        // Under the configured expiry the fresh gift survives; settle waits for the expiry work to
        // finish before counting.
        plugin.getGiftManager().expireOldGifts();
        server.settle();
        assertEquals(1, pending(bob));
        // Zero days makes even this just-sent gift old enough to drop out of the pending list.
        plugin.getConfigManager().getConfig().set("gifts.expiry-days", 0);
        plugin.getGiftManager().expireOldGifts();
        server.settle();
        assertEquals(0, pending(bob));
    }
}

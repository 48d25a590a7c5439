package com.torvovio;

import java.util.List;
import java.util.UUID;

import com.torvovio.models.WishlistEntry;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WishlistTest extends PluginTest {

    @Test
    void addViewRemoveClear() {
        StandInPlayer alice = join("alice");
        StandInPlayer bob = join("bob");
        run(alice, "friend wishlist");
        got(alice, "Your wishlist is empty.");
        // The words after the amount become the note shown in the view line.
        run(alice, "friend wishlist add diamond 3 shiny gems please");
        got(alice, "Added 3x diamond to your wishlist.");
        alice.getInventory().setItemInMainHand(new ItemStack(Material.GOLD_INGOT, 5));
        // The alias wish reaches the same command, and with no amount given addhand takes the held
        // stack's size, 5 here.
        run(alice, "friend wish addhand");
        got(alice, "Added 5x gold_ingot to your wishlist.");
        run(alice, "friend wishlist view");
        // The label is lower case, while the remove hint uses the material's constant name.
        got(alice, "3x diamond - shiny gems please ✖ [/friend wishlist remove DIAMOND]");
        run(bob, "friend wishlist alice");
        got(bob, "alice's Wishlist");
        got(bob, "5x gold_ingot");
        // Since rm is accepted as remove, the next remove of the same item finds nothing left.
        run(alice, "friend wishlist rm diamond");
        got(alice, "Removed from wishlist.");
        run(alice, "friend wishlist remove diamond");
        got(alice, "That item is not on your wishlist.");
        run(alice, "friend wishlist clear");
        // Only the gold ingot remains after the diamond was removed, hence 1.
        got(alice, "Wishlist cleared (1 items).");
        run(bob, "friend wishlist show alice");
        got(bob, "alice has no wishlist items.");
        // A name that cannot be resolved gives "not found" rather than an empty wishlist.
        run(bob, "friend wishlist nobody_known");
        got(bob, "Player not found: nobody_known");
        run(bob, "friend wishlist help");
        got(bob, "/friend wishlist addhand [amount] [note] add held item");
    }

    @Test
    void inputRulesAndLimits() {
        StandInPlayer alice = join("alice");
        UUID id = alice.getUniqueId();
        run(alice, "friend wishlist add");
        got(alice, "Usage: /friend wishlist add <material> [amount] [note]");
        run(alice, "friend wishlist add unobtainium");
        got(alice, "Unknown material: unobtainium");
        run(alice, "friend wishlist addhand");
        got(alice, "You aren't holding anything.");
        // Not a number keeps 1; an amount is capped at 6400; a note is cut to 64 characters.
        run(alice, "friend wishlist add emerald lots");
        got(alice, "Added 1x emerald");
        run(alice, "friend wishlist add paper 99999 " + "x".repeat(80));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.BOOK, 7));
        // An amount of 0 becomes 1, not the 7 held, and the rest of the line is the note.
        run(alice, "friend wishlist addhand 0 to read");
        got(alice, "Added 1x book");
        List<WishlistEntry> list = plugin.getWishlistManager().getWishlist(id).join();
        WishlistEntry paper = list.stream().filter(e -> e.getMaterial() == Material.PAPER).findFirst().orElseThrow();
        assertEquals(6400, paper.getAmount());
        assertEquals(64, paper.getNote().length());
        // Index 0 is expected to hold the most recent entry, the book.
        assertEquals("to read", list.get(0).getNote());
        // At 20 entries the list is full, even for a material already on it.
        for (Material m : Material.values()) {
            // Because the size is re-read on every pass, adding stops at exactly 20, whether or
            // not a repeated material adds a new entry.
            if (plugin.getWishlistManager().getWishlist(id).join().size() < 20) {
                plugin.getWishlistManager().addItem(id, m, 1, null).join();
            }
        }
        run(alice, "friend wishlist add emerald 2");
        got(alice, "Your wishlist is full. Remove items first.");
        // The refused add left the count at 20.
        assertEquals(20, plugin.getWishlistManager().getWishlist(id).join().size());
    }
}

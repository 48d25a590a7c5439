/*
 * An inventory menu where a party's leader, or any member when leader-only is off, spends Vault
 * money to raise five party effect levels. buildGUI checks membership and leadership, records the
 * party id, then reads the five stored levels one after another from the database and fills the
 * slots on the player's scheduler. handleClick checks the economy, party and leader again, maps
 * the clicked slot to an effect key, and runs a chain that reads the level, prices it, withdraws
 * and stores the next level, refunding when the store reports failure. The partyId field links the
 * two methods, and the purchasing set allows one purchase per effect at a time.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.integrations.VaultIntegration;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * GUI for purchasing party effects.
 * Features: speed, regeneration, resistance, haste, and luck
 */
public class PartyEffectsShopGUI extends BaseGUI {
    
    /**
     * Set by buildGUI only after the party and leader checks pass, so it stays null for a menu
     * that was refused, and handleClick rejects clicks then.
     */
    private UUID partyId;
    /**
     * Effect keys whose purchase chain is still running; a concurrent set because the key is
     * removed from whichever thread completes the database future.
     */
    private final Set<String> purchasing = ConcurrentHashMap.newKeySet();

    /**
     * Each slot helper reads a configured slot with a default, and handleClick compares clicks
     * against the same helpers, so moving an item in the config moves its click target too; if two
     * keys share a slot, the earlier branch in handleClick wins.
     */
    private int speedSlot() { return slot("effects-shop.items.speed.slot", 20); }
    private int regenSlot() { return slot("effects-shop.items.regeneration.slot", 22); }
    private int resistSlot() { return slot("effects-shop.items.resistance.slot", 24); }
    private int hasteSlot() { return slot("effects-shop.items.haste.slot", 30); }
    private int luckSlot() { return slot("effects-shop.items.luck.slot", 32); }
    
    /**
     * Constructs a new PartyEffectsShopGUI.
     * 
     * @param plugin the plugin instance
     */
    public PartyEffectsShopGUI(FriendsPlugin plugin) {
        super(plugin);
    }
    
    @Override
    public void buildGUI(Player player) {
        // The inventory and border are made before the party check, so a refused player gets a
        // bordered but otherwise empty menu while the close is queued.
        inventory = createInventory(txt("effects-shop.title", "&d&lParty Effects Shop"), invConfig().getInt("effects-shop.size", 54));
        fillBorder(mat("effects-shop.border", Material.PURPLE_STAINED_GLASS_PANE));
        
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        if (!partyOpt.isPresent()) {
            player.sendMessage(ColorScheme.error("You must be in a party to access the shop."));
            plugin.getScheduler().entity(player, player::closeInventory);
            return;
        }
        
        Party party = partyOpt.get();
        
        // Defaults to true; when false any party member can open the shop and buy.
        boolean leaderOnly = plugin.getConfigManager().getConfig().getBoolean("party.effects.shop.leader-only", true);
        if (leaderOnly && !party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("Only the party leader can purchase effects."));
            plugin.getScheduler().entity(player, player::closeInventory);
            return;
        }
        
        this.partyId = party.getPartyId();
        
        VaultIntegration vault = plugin.getVaultIntegration();
        // Captured once at build time, so the lore shows the economy state when the menu opened,
        // while handleClick checks Vault again on every click.
        boolean vaultEnabled = vault != null && vault.isEnabled();
        
        // Load current effect levels
        plugin.getDatabaseManager().getPartyEffectLevel(partyId, "speed")
            .thenAccept(speedLvl -> plugin.getDatabaseManager().getPartyEffectLevel(partyId, "regeneration")
                .thenAccept(regenLvl -> plugin.getDatabaseManager().getPartyEffectLevel(partyId, "resistance")
                    .thenAccept(resistLvl -> plugin.getDatabaseManager().getPartyEffectLevel(partyId, "haste")
                        .thenAccept(hasteLvl -> plugin.getDatabaseManager().getPartyEffectLevel(partyId, "luck")
                            .thenAccept(luckLvl -> plugin.getScheduler().entity(player, () -> {
                            // Runs on the player's scheduler after all five queries finish; each
                            // query starts only when the previous one completes, and if any fails
                            // the later stages are skipped and no effect, info or back items are
                            // placed.
                            buildEffectItem(speedSlot(), mat("effects-shop.items.speed.material", Material.SUGAR), txt("effects-shop.items.speed.name", "&b&lSpeed Boost"), "speed", speedLvl, vaultEnabled);
                            buildEffectItem(regenSlot(), mat("effects-shop.items.regeneration.material", Material.GHAST_TEAR), txt("effects-shop.items.regeneration.name", "&c&lRegeneration"), "regeneration", regenLvl, vaultEnabled);
                            buildEffectItem(resistSlot(), mat("effects-shop.items.resistance.material", Material.IRON_CHESTPLATE), txt("effects-shop.items.resistance.name", "&7&lResistance"), "resistance", resistLvl, vaultEnabled);
                            buildEffectItem(hasteSlot(), mat("effects-shop.items.haste.material", Material.GOLDEN_PICKAXE), txt("effects-shop.items.haste.name", "&6&lHaste"), "haste", hasteLvl, vaultEnabled);
                            buildEffectItem(luckSlot(), mat("effects-shop.items.luck.material", Material.EMERALD), txt("effects-shop.items.luck.name", "&a&lLuck"), "luck", luckLvl, vaultEnabled);
                            
                            List<String> infoLore = new ArrayList<>();
                            infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
                            infoLore.add("&7Purchase upgrades for");
                            infoLore.add("&7your party effects!");
                            infoLore.add(" ");
                            infoLore.add("&7Effects apply to all");
                            infoLore.add("&7party members within");
                            infoLore.add("&7proximity range.");
                            if (vaultEnabled) {
                                infoLore.add(" ");
                                // The balance is read once here and only changes on screen when
                                // the menu is rebuilt, for example by refresh after a purchase.
                                infoLore.add("&7Balance: &a" + vault.format(vault.getBalance(player)));
                            }
                            infoLore.add("&7━━━━━━━━━━━━━━━━━━━━━");
                            
                            inventory.setItem(slot("effects-shop.items.info.slot", 13), createItem(
                                mat("effects-shop.items.info.material", Material.NETHER_STAR),
                                txt("effects-shop.items.info.name", "&d&lParty Effects Info"),
                                infoLore
                            ));
                            
                            inventory.setItem(slot("effects-shop.items.back.slot", 49), createItem(
                                mat("effects-shop.items.back.material", Material.DARK_OAK_DOOR),
                                txt("effects-shop.items.back.name", "&c&lBack"),
                                "&7Return to party menu"
                            ));
                            
                            // The items are set after the inventory may already be showing, so the
                            // client is told to redraw it.
                            player.updateInventory();
                        }))))));
    }
    
    /**
     * Builds an effect purchase item.
     * 
     * @param slot the inventory slot
     * @param material the item material
     * @param name the effect name
     * @param effectKey the effect key
     * @param currentLevel the current level
     * @param vaultEnabled whether Vault is available
     */
    private void buildEffectItem(int slot, Material material, String name, String effectKey, int currentLevel, boolean vaultEnabled) {
        // Per-effect cap, defaulting to 3, read separately here and again in handleClick at
        // purchase time.
        int maxLevel = plugin.getConfigManager().getConfig().getInt("party.effects.shop." + effectKey + ".max-level", 3);
        // Worked out even for a maxed effect, but only shown when below the cap and Vault was
        // enabled.
        double price = getPrice(effectKey, currentLevel);
        
        List<String> lore = new ArrayList<>();
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        lore.add("&7Current Level: &e" + currentLevel + "&7/&e" + maxLevel);
        lore.add(" ");
        
        // Uses >= so a stored level above a lowered cap still shows as maxed rather than offering
        // an upgrade.
        if (currentLevel >= maxLevel) {
            lore.add("&a✓ &7Max level reached!");
        } else if (vaultEnabled) {
            lore.add("&7Next Level Cost: &a" + plugin.getVaultIntegration().format(price));
            lore.add(" ");
            lore.add("&e▶ &7Click to upgrade!");
        } else {
            lore.add("&cVault not installed");
        }
        
        lore.add("&7━━━━━━━━━━━━━━━━━━━━━");
        
        inventory.setItem(slot, createItem(material, name, lore));
    }
    
    /**
     * Gets the price for the next level.
     * 
     * @param effectKey the effect key
     * @param currentLevel the current level
     * @return the price
     */
    private double getPrice(String effectKey, int currentLevel) {
        double basePrice = plugin.getConfigManager().getConfig().getDouble("party.effects.shop." + effectKey + ".base-price", 1000.0);
        double multiplier = plugin.getConfigManager().getConfig().getDouble("party.effects.shop." + effectKey + ".price-multiplier", 1.5);
        // Geometric growth: with base 1000 and multiplier 1.5, level 0 costs 1000 to upgrade,
        // level 1 costs 1500, level 2 costs 2250.
        return basePrice * Math.pow(multiplier, currentLevel);
    }
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        VaultIntegration vault = plugin.getVaultIntegration();
        
        // The back button still works without an economy.
        if ((vault == null || !vault.isEnabled()) && slot != slot("effects-shop.items.back.slot", 49)) {
            player.sendMessage(ColorScheme.error("Economy is not available."));
            return;
        }
        
        // Null when buildGUI returned before recording a party.
        if (partyId == null) {
            player.sendMessage(ColorScheme.error("Party not found."));
            player.closeInventory();
            return;
        }
        
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        // The player may have left or switched party since the menu was built, so the stored
        // partyId is compared with the current one.
        if (!partyOpt.isPresent() || !partyOpt.get().getPartyId().equals(partyId)) {
            player.sendMessage(ColorScheme.error("Party changed. Please reopen the shop."));
            player.closeInventory();
            return;
        }
        
        boolean leaderOnly = plugin.getConfigManager().getConfig().getBoolean("party.effects.shop.leader-only", true);
        // Checked again because leadership can change while the menu is open.
        if (leaderOnly && !partyOpt.get().getLeader().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("Only the party leader can purchase effects."));
            return;
        }
        
        String effectKey = null;
        
        // Maps the clicked slot to an effect key; the back button is handled last and returns, and
        // any other slot leaves the key null.
        if (slot == speedSlot()) effectKey = "speed";
        else if (slot == regenSlot()) effectKey = "regeneration";
        else if (slot == resistSlot()) effectKey = "resistance";
        else if (slot == hasteSlot()) effectKey = "haste";
        else if (slot == luckSlot()) effectKey = "luck";
        else if (slot == slot("effects-shop.items.back.slot", 49)) {
            plugin.getGUIManager().openGUI(player, new PartyGUI(plugin));
            return;
        }
        
        // Border, info and empty slots end here without a message.
        if (effectKey == null) return;
        
        final String finalEffectKey = effectKey;
        // One purchase per effect at a time, so a second click cannot pay for the level the first
        // is still storing.
        if (!purchasing.add(finalEffectKey)) return;
        
        // The level is read again here rather than taken from the lore shown, so a purchase made
        // by another click or member since the menu was built is priced and capped on the stored
        // value. The mark is released once the whole chain has finished, however it ends.
        plugin.getDatabaseManager().getPartyEffectLevel(partyId, effectKey).thenCompose(currentLevel -> {
            // The cap is read inside the callback so it is checked against the freshly read level.
            int maxLevel = plugin.getConfigManager().getConfig().getInt("party.effects.shop." + finalEffectKey + ".max-level", 3);
            
            // The completed future lets whenComplete release the purchasing mark right away.
            if (currentLevel >= maxLevel) {
                plugin.getScheduler().entity(player, () -> {
                    player.sendMessage(ColorScheme.secondary("This effect is already at max level!"));
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                });
                return CompletableFuture.completedFuture(null);
            }
            
            // Same formula as the lore, but applied to the stored level, so the charge can differ
            // from the price shown if the level changed.
            double price = getPrice(finalEffectKey, currentLevel);
            
            // These callbacks may run off the player's thread, so feedback to the player is queued
            // on the player's scheduler.
            if (!vault.has(player, price)) {
                plugin.getScheduler().entity(player, () -> {
                    player.sendMessage(ColorScheme.error("You don't have enough money! Need: " + vault.format(price)));
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                });
                return CompletableFuture.completedFuture(null);
            }
            
            // Withdraw money
            if (vault.withdraw(player, price)) {
                // Upgrade effect
                return plugin.getDatabaseManager().setPartyEffectLevel(partyId, finalEffectKey, currentLevel + 1).thenAccept(success -> {
                    plugin.getScheduler().entity(player, () -> {
                        if (success) {
                            plugin.getPartyManager().broadcastMessageToParty(partyId, 
                                ColorScheme.success("Party effect ") + ColorScheme.highlight(finalEffectKey) + 
                                ColorScheme.success(" upgraded to level " + (currentLevel + 1) + "!"));
                            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                            // Rebuilds the menu so the lore shows the new level, the next price
                            // and the new balance.
                            refresh(player);
                        } else {
                            // Refund on failure
                            vault.deposit(player, price);
                            player.sendMessage(ColorScheme.error("Failed to upgrade. Money refunded."));
                        }
                    });
                });
            }
            // Reached when the withdrawal returns false; nothing is charged or stored and the
            // player gets no message.
            return CompletableFuture.completedFuture(null);
        }).whenComplete((done, ex) -> purchasing.remove(finalEffectKey));
    }
}

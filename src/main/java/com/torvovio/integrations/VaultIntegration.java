/*
 * Wraps the economy registered with Vault, which is looked up once in the constructor. isEnabled
 * tells whether one was found. The other methods call straight into that economy and expect it to
 * be present.
 */
package com.torvovio.integrations;

import com.torvovio.FriendsPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultIntegration {

    /**
     * Null when no economy provider was registered at construction time. A provider registered
     * later is not picked up.
     */
    private Economy economy;

    /**
     * Created only when Vault is loaded; stays disabled when no economy plugin has registered
     * with Vault.
     */
    public VaultIntegration(FriendsPlugin plugin) {
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider != null) {
            economy = provider.getProvider();
        } else {
            plugin.getLogger().warning("Vault found, but no economy plugin is registered with it.");
        }
    }

    public boolean isEnabled() {
        return economy != null;
    }

    public String format(double amount) {
        return economy.format(amount);
    }

    public double getBalance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // Returns the economy's own success flag for the withdrawal; the response's other fields
        // are dropped.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public void deposit(OfflinePlayer player, double amount) {
        economy.depositPlayer(player, amount);
    }
}

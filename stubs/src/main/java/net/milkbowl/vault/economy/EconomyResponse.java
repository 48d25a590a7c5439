// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse): whether an economy transaction went through.
package net.milkbowl.vault.economy;

public record EconomyResponse(boolean transactionSuccess) {
}

/*
 * Handles a player's request to see the party effect settings and the effect levels of their
 * party. execute runs the checks in order and sends one configured message for the first that
 * fails: the sender is not a player, lacks the permission, the feature is switched off, or the
 * player is in no party. If all pass, displayEffectsInfo sends the header and the proximity and
 * scaling settings at once. It then starts five database lookups. Each result line and the closing
 * footer go through the plugin scheduler's entity task for that player. Nothing here fixes the
 * order of the level lines among themselves.
 */
package com.torvovio.commands.party;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PartyEffectsCommand {
    
    private final FriendsPlugin plugin;
    
    public PartyEffectsCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Returns true on every path, so success and each refusal look the same to the caller; only
     * the message sent differs.
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }
        
        if (!player.hasPermission("friends.party.effects")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }
        
        // A missing key counts as enabled, so effects are on unless the config explicitly sets
        // false.
        boolean effectsEnabled = plugin.getConfigManager().getConfig().getBoolean("party.effects.enabled", true);
        if (!effectsEnabled) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.disabled"));
            return true;
        }
        
        // An empty Optional means the player belongs to no party; the returned Party is used only
        // for its id.
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        
        if (!partyOpt.isPresent()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }
        
        displayEffectsInfo(player, partyOpt.get());
        return true;
    }
    
    /**
     * Reached only after execute has confirmed effects are enabled, which is why the status
     * placeholder below is filled with a fixed word instead of the config value.
     */
    private void displayEffectsInfo(Player player, Party party) {
        // Show the header
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.header"));
        
        // Show effects status
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.enabled")
                .replace("{status}", "enabled"));
        
        // Check if proximity is required
        boolean proximityRequired = plugin.getConfigManager().getConfig().getBoolean("party.effects.proximity-required", true);
        // Falls back to Constants.PROXIMITY_RANGE when the key is absent; the range is read in
        // both branches but shown only when proximity is required.
        int proximityRange = plugin.getConfigManager().getConfig().getInt("party.effects.proximity-range", Constants.PROXIMITY_RANGE);
        
        if (proximityRequired) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.proximity-required")
                    .replace("{range}", String.valueOf(proximityRange)));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.proximity-not-required"));
        }
        
        // Check if effect strength scales
        boolean scalingEffects = plugin.getConfigManager().getConfig().getBoolean("party.effects.scaling-strength", true);
        // Defaults to 10 when absent, so a config without the key shows a scale of 10 in the
        // scaling message.
        int scalePercentage = plugin.getConfigManager().getConfig().getInt("party.effects.scale-percentage", 10);
        
        if (scalingEffects) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.scaling")
                    .replace("{scale}", String.valueOf(scalePercentage)));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.not-scaling"));
        }
        
        // Show effect levels for this party
        UUID partyId = party.getPartyId();
        // Each key here produces one lookup and one output line; adding a key adds both.
        String[] effectKeys = { "speed", "regeneration", "resistance", "haste", "luck" };
        
        player.sendMessage(ColorScheme.secondary("Party Effect Levels:"));
        
        // Levels are loaded asynchronously, then sent on the player's scheduler
        List<CompletableFuture<Void>> lookups = new ArrayList<>();
        for (String effectKey : effectKeys) {
            // The callback runs wherever the database future completes, so it only formats text
            // and hands the actual send to the player's entity task.
            lookups.add(plugin.getDatabaseManager().getPartyEffectLevel(partyId, effectKey).thenAccept(level -> {
                // For example "regeneration" becomes "Regeneration"; none of these keys contain
                // underscores, so each stays one word.
                String effectName = formatEffectName(effectKey);
                // Any level of zero or below reads as not purchased; a level of 2 shows as "Level
                // 2".
                String status = level > 0 ? ColorScheme.highlight("Level " + level) : ColorScheme.accent("Not purchased");
                
                plugin.getScheduler().entity(player, () -> {
                    player.sendMessage(ColorScheme.secondary("  - " + effectName + ": ") + status);
                });
            }));
        }
        
        // Show footer once every level line has been queued
        CompletableFuture.allOf(lookups.toArray(new CompletableFuture[0])).thenRun(() -> plugin.getScheduler().entity(player, () -> {
            // allOf completes only after every thenAccept stage has queued its line. If any lookup
            // completes exceptionally, allOf does too and thenRun is skipped, so the footer is not
            // sent in that case.
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.effects.footer"));
        }));
    }
    
    /**
     * Splits on underscores, upper-cases the first letter of each non-empty piece, lower-cases the
     * rest and joins them with spaces; "fire_resistance" becomes "Fire Resistance". Empty pieces
     * from doubled underscores are skipped.
     */
    private String formatEffectName(String effectKey) {
        String[] words = effectKey.split("_");
        StringBuilder formattedName = new StringBuilder();
        
        for (String word : words) {
            if (word.length() > 0) {
                formattedName.append(word.substring(0, 1).toUpperCase())
                           .append(word.substring(1).toLowerCase())
                           .append(" ");
            }
        }
        
        // trim drops the space appended after the last word.
        return formattedName.toString().trim();
    }
}

// Stand-in for the Bukkit API (org.bukkit.Sound): the sounds the plug-in names, with their keys.
package org.bukkit;

/**
 * Only these constants exist, so any sound not listed has no value in this stub.
 */
public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_CAT_PURREOW("entity.cat.purreow"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_FIREWORK_ROCKET_BLAST("entity.firework_rocket.blast"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_ATTACK_CRIT("entity.player.attack.crit"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_CELEBRATE("entity.villager.celebrate"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

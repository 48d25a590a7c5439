// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): a player head's owner.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    /**
     * Unlike Bukkit's public setOwner, which takes a player name, this parses a UUID string.
     */
    void setOwner(String uuid) {
        owner = uuid == null ? null : UUID.fromString(uuid);
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("skull-owner", owner.toString());
        return map;
    }
}

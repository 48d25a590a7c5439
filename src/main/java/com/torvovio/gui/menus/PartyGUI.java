/*
 * Builds a party chest menu with one of two layouts: a create-party landing page when the player
 * has no party, or a member grid with info, chat, invite, leave, disband, effects and shop buttons
 * when they do. buildGUI looks the party up, then, on the player's scheduler, stores it and the
 * leader flag in fields that both the chosen view builder and handleClick read. handleClick turns
 * button clicks into party commands or menu switches, and repeats the build-time slot lookups and
 * visibility checks so only drawn buttons act. getMemberSlots picks the head grid from the member
 * count, for drawing and for clicking alike.
 */
package com.torvovio.gui.menus;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.BaseGUI;
import com.torvovio.models.Party;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class PartyGUI extends BaseGUI {
    /**
     * Stays null until the scheduled build task runs, and also when the player has no party;
     * handleClick uses null to select the no-party button set.
     */
    private Party party;
    /**
     * True only when the viewer is the party leader; gates the invite and disband buttons, the
     * promote/kick hints on heads, and the matching click actions.
     */
    private boolean isLeader;
    
    public PartyGUI(FriendsPlugin plugin) {
        super(plugin);
    }
    
    @Override
    public void buildGUI(Player player) {
        // Title and size come from the inventory config, falling back to 54 slots, the 6x9 grid
        // the hard-coded decoration slots below are laid out for.
        inventory = createInventory(
            txt("party.title", "&d&lParty"),
            invConfig().getInt("party.size", 54)
        );
        
        // The lookup happens before scheduling, so whether the player has a party is decided at
        // the moment the menu is opened.
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        
        // The fields are assigned and the items drawn only once this task runs, which is why
        // handleClick must cope with party still being null.
        plugin.getScheduler().entity(player, () -> {
            if (partyOpt.isPresent()) {
                party = partyOpt.get();
                // Compared by UUID, so the flag holds whether or not the leader is online.
                isLeader = party.getLeader().equals(player.getUniqueId());
                buildPartyView(player);
            } else {
                buildNoPartyView(player);
            }
        });
    }
    
    private void buildNoPartyView(Player player) {
        // No party - Show create party option
        for (int i = 0; i < inventory.getSize(); i++) {
            // Every slot gets a blank-named black pane first so that accent panes and buttons
            // written afterwards replace it and no slot is left empty.
            inventory.setItem(i, createItem(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
        
        // Border accent
        setFillerGlass(new int[]{1, 2, 3, 5, 6, 7, 10, 16, 19, 25, 28, 34, 37, 43, 46, 47, 51, 52}, Material.MAGENTA_STAINED_GLASS_PANE);
        
        // Inner highlight
        setFillerGlass(new int[]{4, 13, 22, 31, 40}, Material.PINK_STAINED_GLASS_PANE);
        
        // Button slots are configurable; handleClick reads the create and back keys with the same
        // defaults, so a key or default changed here but not there leaves the button unclickable.
        int createSlot = slot("party.no-party.create.slot", 22);
        // The benefits and how-to items are informational: handleClick has no branch for their
        // slots, so clicking them only plays the click sound.
        int benefitsSlot = slot("party.no-party.benefits.slot", 20);
        int howToSlot = slot("party.no-party.how-to.slot", 24);
        int backSlot = slot("party.back.slot", 49);
        
        // Create party button
        List<String> createLore = new ArrayList<>();
        createLore.add("");
        createLore.add("&d▸ &fStart your own party");
        createLore.add("&d▸ &fInvite friends to join");
        createLore.add("&d▸ &fUnlock party bonuses");
        createLore.add("");
        createLore.add("&a● &7Click to create!");
        
        inventory.setItem(createSlot, createItem(
            mat("party.no-party.create.material", Material.NETHER_STAR),
            txt("party.no-party.create.name", "&d&l✦ &f&lCreate Party &d&l✦"),
            createLore
        ));
        
        // Benefits button
        List<String> benefitsLore = new ArrayList<>();
        benefitsLore.add("");
        benefitsLore.add("&f&lParty Benefits:");
        benefitsLore.add("");
        benefitsLore.add("&b✦ &7Private party chat");
        benefitsLore.add("&b✦ &7Shared buff effects");
        benefitsLore.add("&b✦ &7Proximity bonuses");
        benefitsLore.add("&b✦ &7Upgradeable perks");
        benefitsLore.add("");
        
        inventory.setItem(benefitsSlot, createItem(
            mat("party.no-party.benefits.material", Material.BEACON),
            txt("party.no-party.benefits.name", "&b&lBenefits"),
            benefitsLore
        ));
        
        // How to play button
        List<String> howLore = new ArrayList<>();
        howLore.add("");
        howLore.add("&f&lHow It Works:");
        howLore.add("");
        howLore.add("&e1. &7Create a party");
        howLore.add("&e2. &7Invite your friends");
        howLore.add("&e3. &7Stay near each other");
        howLore.add("&e4. &7Enjoy shared buffs!");
        howLore.add("");
        
        inventory.setItem(howToSlot, createItem(
            mat("party.no-party.how-to.material", Material.KNOWLEDGE_BOOK),
            txt("party.no-party.how-to.name", "&e&lHow To Play"),
            howLore
        ));
        
        // Back button
        inventory.setItem(backSlot, createItem(
            mat("party.back.material", Material.ARROW),
            txt("party.back.name", "&7← &fBack to Menu"),
            "&8Click to return"
        ));
        
        player.updateInventory();
    }
    
    private void buildPartyView(Player player) {
        // Fill with glass panes for decoration
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, createItem(Material.BLACK_STAINED_GLASS_PANE, " "));
        }
        
        // Border and decoration
        setFillerGlass(new int[]{1, 2, 6, 7, 10, 16, 19, 25, 28, 34, 46, 52}, Material.MAGENTA_STAINED_GLASS_PANE);
        
        // Top section - purple theme
        setFillerGlass(new int[]{3, 4, 5, 12, 13, 14}, Material.PURPLE_STAINED_GLASS_PANE);
        
        // Display members
        List<UUID> members = party.getMembers();
        // The grid follows the member count, e.g. 4 members fill slots 20 to 23 of the five-slot
        // row, and 8 members fill 20 to 24 then 29 to 31.
        int[] memberSlots = getMemberSlots(members.size());
        
        // Capped at the grid length, so with 12 members only the first 10 in getMembers order get
        // a head.
        for (int i = 0; i < Math.min(members.size(), memberSlots.length); i++) {
            UUID memberId = members.get(i);
            inventory.setItem(memberSlots[i], createMemberItem(memberId));
        }
        
        // Party info (center top)
        String leaderName = Bukkit.getOfflinePlayer(party.getLeader()).getName();
        // The offline profile can come back without a name, so the info card shows "Unknown"
        // instead of null.
        if (leaderName == null) leaderName = "Unknown";
        
        // Count online members
        int onlineCount = 0;
        // Counts only members who resolve to a loaded Player that reports online, e.g. 3 members
        // with one of them online shows Online: 1.
        for (UUID id : members) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) onlineCount++;
        }
        
        // Info defaults to slot 4, which the purple accent also covers; writing the card after the
        // accents lets it replace that pane.
        int infoSlot = slot("party.in-party.info.slot", 4);
        int chatSlot = slot("party.in-party.chat.slot", 38);
        int inviteSlot = slot("party.in-party.invite.slot", 37);
        int leaveSlot = slot("party.in-party.leave.slot", 42);
        int disbandSlot = slot("party.in-party.disband.slot", 44);
        int effectsSlot = slot("party.in-party.effects.slot", 39);
        int shopSlot = slot("party.in-party.shop.slot", 41);
        int backSlot = slot("party.back.slot", 49);
        
        // Party info card
        List<String> infoLore = new ArrayList<>();
        infoLore.add("");
        infoLore.add("&6★ &7Leader: &f" + leaderName);
        infoLore.add("&d⚑ &7Members: &f" + members.size());
        infoLore.add("&a● &7Online: &f" + onlineCount);
        infoLore.add("");
        
        inventory.setItem(infoSlot, createItem(
            mat("party.in-party.info.material", Material.GOLDEN_HELMET),
            txt("party.in-party.info.name", "&6&lParty Info"),
            infoLore
        ));
        
        // ==================== PARTY CHAT TOGGLE ====================
        // Check if player has party chat mode enabled
        boolean chatMode = plugin.getPartyCommand() != null && 
                          plugin.getPartyCommand().isChatModeEnabled(player.getUniqueId());
        List<String> chatLore = new ArrayList<>();
        chatLore.add("");
        // Status reads the party command's per-player chat flag; when that command object is
        // absent the button shows OFF.
        chatLore.add("&7Status: " + (chatMode ? "&a&lON" : "&c&lOFF"));
        chatLore.add("");
        chatLore.add("&7When enabled, all your");
        chatLore.add("&7messages go to party only.");
        chatLore.add("");
        chatLore.add("&e● &7Click to toggle!");
        
        // The material mirrors the state, lime concrete when chat mode is on and gray when off,
        // each overridable by its own config key.
        Material chatMat = chatMode ? 
            mat("party.in-party.chat.material-on", Material.LIME_CONCRETE) :
            mat("party.in-party.chat.material-off", Material.GRAY_CONCRETE);
        
        inventory.setItem(chatSlot, createItem(
            chatMat,
            txt("party.in-party.chat.name", "&b&l⬤ &fParty Chat"),
            chatLore
        ));
        
        // Invite button (for leader)
        if (isLeader) {
            // Invite and disband are drawn only for the leader; for other members those slots keep
            // their black filler pane, and handleClick rechecks isLeader before acting on them.
            List<String> inviteLore = new ArrayList<>();
            inviteLore.add("");
            inviteLore.add("&7Send invites to players");
            inviteLore.add("&7to join your party.");
            inviteLore.add("");
            inviteLore.add("&a● &7Click for command!");
            
            inventory.setItem(inviteSlot, createItem(
                mat("party.in-party.invite.material", Material.EMERALD),
                txt("party.in-party.invite.name", "&a&l+ &fInvite Player"),
                inviteLore
            ));
            
            // Disband button (for leader)
            List<String> disbandLore = new ArrayList<>();
            disbandLore.add("");
            disbandLore.add("&cThis will remove all");
            disbandLore.add("&cmembers from the party.");
            disbandLore.add("");
            disbandLore.add("&c● &7Click to disband!");
            
            inventory.setItem(disbandSlot, createItem(
                mat("party.in-party.disband.material", Material.TNT),
                txt("party.in-party.disband.name", "&c&l✕ &fDisband Party"),
                disbandLore
            ));
        }
        
        // Leave button
        List<String> leaveLore = new ArrayList<>();
        leaveLore.add("");
        leaveLore.add("&7Leave the current party.");
        // The transfer note appears only when a leader views a party with at least one other
        // member, e.g. a 2-member party.
        if (isLeader && members.size() > 1) {
            leaveLore.add("&eLeadership will transfer.");
        }
        leaveLore.add("");
        leaveLore.add("&c● &7Click to leave!");
        
        inventory.setItem(leaveSlot, createItem(
            mat("party.in-party.leave.material", Material.BARRIER),
            txt("party.in-party.leave.name", "&c&l⬤ &fLeave Party"),
            leaveLore
        ));
        
        // Party Effects button (if permission)
        if (player.hasPermission("friends.party.effects")) {
            // Effects and shop need the friends.party.effects permission; the shop additionally
            // needs a present, enabled Vault integration, and handleClick applies the same two
            // checks.
            List<String> effectsLore = new ArrayList<>();
            effectsLore.add("");
            effectsLore.add("&7View active party");
            effectsLore.add("&7buffs and bonuses.");
            effectsLore.add("");
            effectsLore.add("&d● &7Click to view!");
            
            inventory.setItem(effectsSlot, createItem(
                mat("party.in-party.effects.material", Material.BREWING_STAND),
                txt("party.in-party.effects.name", "&d&l✦ &fParty Effects"),
                effectsLore
            ));
            
            // Effects Shop (if Vault enabled)
            if (plugin.getVaultIntegration() != null && plugin.getVaultIntegration().isEnabled()) {
                List<String> shopLore = new ArrayList<>();
                shopLore.add("");
                shopLore.add("&7Purchase permanent");
                shopLore.add("&7effect upgrades.");
                shopLore.add("");
                shopLore.add("&a● &7Click to shop!");
                
                inventory.setItem(shopSlot, createItem(
                    mat("party.in-party.shop.material", Material.GOLD_INGOT),
                    txt("party.in-party.shop.name", "&a&l$ &fEffects Shop"),
                    shopLore
                ));
            }
        }
        
        // Back to main menu
        inventory.setItem(backSlot, createItem(
            mat("party.back.material", Material.ARROW),
            txt("party.back.name", "&7← &fBack to Menu"),
            "&8Click to return"
        ));
        
        player.updateInventory();
    }
    
    /**
     * Builds one member's head: the name comes from the loaded Player when there is one, otherwise
     * from the offline profile, with "Unknown" when neither has a name.
     */
    private ItemStack createMemberItem(UUID memberId) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            Player member = Bukkit.getPlayer(memberId);
            String name = member != null ? member.getName() : Bukkit.getOfflinePlayer(memberId).getName();
            if (name == null) name = "Unknown";
            
            // A member not resolved as an online Player counts as offline for both the name colour
            // and the status line.
            boolean online = member != null && member.isOnline();
            boolean leader = party.getLeader().equals(memberId);
            
            // Set skull texture
            if (member != null) {
                // The head texture uses the live Player when available and the offline profile
                // otherwise.
                meta.setOwningPlayer(member);
            } else {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(memberId));
            }
            
            // The leader's gold star takes precedence over the online colour, so an offline leader
            // still gets the star and online status appears only in the lore.
            String prefix = leader ? "&6★ " : (online ? "&a" : "&7");
            // The display name is the only text translated from & to § here; the lore lines below
            // are written with § already.
            meta.setDisplayName((prefix + name).replace("&", "§"));
            
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(online ? "§a● §fOnline" : "§c● §7Offline");
            if (leader) {
                lore.add("§6★ §eParty Leader");
            }
            // Promote and kick hints appear only when a leader views another member's head,
            // matching the checks in handleClick.
            if (isLeader && !leader) {
                lore.add("");
                lore.add("§e▸ §7Left-click: §ePromote");
                lore.add("§c▸ §7Right-click: §cKick");
            }
            lore.add("");
            
            meta.setLore(lore);
            skull.setItemMeta(meta);
        }
        return skull;
    }
    
    @Override
    public void handleClick(int slot, Player player, ClickType clickType) {
        // Every click plays the sound, including clicks on filler panes and those before the party
        // task has run.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        
        int createSlot = slot("party.no-party.create.slot", 22);
        int backSlot = slot("party.back.slot", 49);
        
        // With no party stored only create and back respond; returning here keeps in-party slots
        // from matching.
        if (party == null) {
            // No party view
            if (slot == createSlot) {
                player.closeInventory();
                // Creation is delegated to the party create command run as the player, after the
                // menu is closed.
                player.performCommand("party create");
            } else if (slot == backSlot) {
                plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            }
            return;
        }
        
        // In party view
        int chatSlot = slot("party.in-party.chat.slot", 38);
        int inviteSlot = slot("party.in-party.invite.slot", 37);
        int leaveSlot = slot("party.in-party.leave.slot", 42);
        int disbandSlot = slot("party.in-party.disband.slot", 44);
        int effectsSlot = slot("party.in-party.effects.slot", 39);
        int shopSlot = slot("party.in-party.shop.slot", 41);
        
        // Buttons are matched in this order, so if two configured slots coincide the earlier
        // branch wins.
        if (slot == chatSlot) {
            // Toggle party chat
            player.closeInventory();
            player.performCommand("party chat");
        } else if (slot == inviteSlot) {
            if (isLeader) {
                player.closeInventory();
                // Inviting needs a target name, so the menu only prints the command syntax instead
                // of running anything.
                player.sendMessage("§d§lParty §8» §eUse: §f/party invite <player>");
            }
        } else if (slot == leaveSlot) {
            player.closeInventory();
            player.performCommand("party leave");
        } else if (slot == disbandSlot) {
            if (isLeader) {
                player.closeInventory();
                player.performCommand("party disband");
            }
        } else if (slot == effectsSlot) {
            if (player.hasPermission("friends.party.effects")) {
                player.closeInventory();
                player.performCommand("party effects");
            }
        } else if (slot == shopSlot) {
            if (player.hasPermission("friends.party.effects")) {
                if (plugin.getVaultIntegration() != null && plugin.getVaultIntegration().isEnabled()) {
                    // Shop and back switch to another menu through the GUI manager instead of
                    // running a command.
                    plugin.getGUIManager().openGUI(player, new PartyEffectsShopGUI(plugin));
                }
            }
        } else if (slot == backSlot) {
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
        }
        
        // Member interaction (leader only)
        int[] memberSlots = getMemberSlots(party.getMembers().size());
        for (int i = 0; i < memberSlots.length; i++) {
            // The index bound rejects grid slots beyond the member count, e.g. slot 23 in a
            // 2-member party.
            if (slot == memberSlots[i] && i < party.getMembers().size()) {
                if (isLeader) {
                    UUID memberId = party.getMembers().get(i);
                    // The leader's own head does nothing.
                    if (!memberId.equals(party.getLeader())) {
                        // Get member name and execute command
                        String memberName = Bukkit.getOfflinePlayer(memberId).getName();
                        // A member whose offline profile has no name cannot be targeted, since
                        // both commands take a name.
                        if (memberName != null) {
                            // The menu closes on any click type, but only plain left and right
                            // clicks issue promote or kick; a shift-click just closes it.
                            player.closeInventory();
                            if (clickType == ClickType.LEFT) {
                                // Left click to promote (transfer)
                                player.performCommand("party transfer " + memberName);
                            } else if (clickType == ClickType.RIGHT) {
                                // Right click to kick
                                player.performCommand("party kick " + memberName);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Three fixed layouts: up to 3 members (0 included) use the centre three slots of one row, up
     * to 5 use five slots, and any larger count adds a second row for ten slots in total.
     */
    private int[] getMemberSlots(int memberCount) {
        if (memberCount <= 3) {
            return new int[]{21, 22, 23};
        } else if (memberCount <= 5) {
            return new int[]{20, 21, 22, 23, 24};
        } else {
            return new int[]{20, 21, 22, 23, 24, 29, 30, 31, 32, 33};
        }
    }
}

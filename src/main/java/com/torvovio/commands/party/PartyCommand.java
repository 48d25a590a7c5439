/*
 * Handles the /party command for players: it checks the sender and base permission, then
 * dispatches on the first argument to one handler per subcommand. Each handler looks up the
 * caller's party through the party manager, checks membership, leadership or invites in a fixed
 * order, then calls the manager and sends configured messages. For members not found on this
 * server, handlers schedule network messages on the acting player's entity scheduler. The class
 * also holds a per-player party chat mode that is cleared on leave and disband and exposed through
 * public methods.
 */
package com.torvovio.commands.party;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.menus.PartyEffectsShopGUI;
import com.torvovio.models.Party;
import com.torvovio.utils.ColorScheme;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles all party-related commands.
 */
public class PartyCommand implements CommandExecutor {

    /**
     * Source of every manager, config and scheduler the handlers use; each handler fetches them
     * through getters on each call rather than caching them.
     */
    private final FriendsPlugin plugin;
    /**
     * Built once in the constructor; the effects subcommand is forwarded to it with the full
     * argument array, so args[0] is still "effects" when it arrives.
     */
    private final PartyEffectsCommand effectsCommand;
    /**
     * Holds only players whose chat mode is on; a missing key means off. A concurrent map lets it
     * be read and written from more than one thread without extra locking.
     */
    private final Map<UUID, Boolean> chatModeEnabled;

    public PartyCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.effectsCommand = new PartyEffectsCommand(plugin);
        this.chatModeEnabled = new ConcurrentHashMap<>();
    }

    /**
     * Players never toggled have no entry and so read as false.
     */
    public boolean isChatModeEnabled(UUID playerUUID) {
        return this.chatModeEnabled.getOrDefault(playerUUID, false);
    }

    /**
     * Turning the mode off removes the entry rather than storing false, so the map only grows with
     * players who have it on.
     */
    public void setChatMode(UUID playerUUID, boolean enabled) {
        if (enabled) {
            this.chatModeEnabled.put(playerUUID, true);
        } else {
            this.chatModeEnabled.remove(playerUUID);
        }
    }

    /**
     * Every path returns true except the effects branch, which returns whatever the effects
     * command returns; true stops Bukkit from printing the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are rejected here, before the cast below.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("friends.party")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // A bare /party shows the same help as /party help.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Only the subcommand is lowercased, so matching is case-insensitive while later arguments
        // such as player names keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
                return handleCreate(player);
            case "invite":
                return handleInvite(player, args);
            case "accept":
                return handleAccept(player, args);
            case "deny":
                return handleDeny(player, args);
            case "leave":
                return handleLeave(player);
            case "kick":
                return handleKick(player, args);
            case "info":
                return handleInfo(player);
            case "list":
                return handleList(player);
            case "disband":
                return handleDisband(player);
            case "transfer":
                return handleTransfer(player, args);
            case "effects":
                // Receives the raw sender, not the cast player, and the unmodified argument array.
                return this.effectsCommand.execute(sender, args);
            case "shop":
                return handleShop(player);
            // "c" falls through to the same handler as "chat".
            case "chat":
            case "c":
                return handleChat(player, args);
            case "help":
                sendHelp(player);
                return true;
            default:
                player.sendMessage(plugin.getConfigManager().getMessage("messages.party.unknown-command"));
                return true;
        }
    }

    /**
     * A player already in any party is refused; a null result from createParty is treated as
     * failure rather than an exception.
     */
    private boolean handleCreate(Player player) {
        Optional<Party> existingParty = plugin.getPartyManager().getParty(player.getUniqueId());

        if (existingParty.isPresent()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.create.already-in-party"));
            return true;
        }

        Party party = plugin.getPartyManager().createParty(player.getUniqueId());

        if (party != null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.create.success"));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.create.failed"));
        }

        return true;
    }

    /**
     * Checks run in this order: usage, caller in a party, caller is leader, target online, not
     * self, not already a member, not in another party, not already invited, then rate limit. The
     * first failing check sends its message and ends the command.
     */
    private boolean handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.usage"));
            return true;
        }

        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();

        if (!party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-leader"));
            return true;
        }

        String targetName = args[1];
        // Only players present on this server can be found by name, so a target on another server
        // gets the not-found message.
        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer == null || !targetPlayer.isOnline()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", targetName));
            return true;
        }

        // Cannot invite yourself
        if (targetPlayer.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("You cannot invite yourself."));
            return true;
        }

        // Check if target is already in the party
        if (party.isMember(targetPlayer.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.already-in-party")
                    .replace("{player}", targetPlayer.getName()));
            return true;
        }

        // Check if target is already in another party
        Optional<Party> targetParty = plugin.getPartyManager().getParty(targetPlayer.getUniqueId());
        if (targetParty.isPresent()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.target-in-party")
                    .replace("{player}", targetPlayer.getName()));
            return true;
        }

        // Check if already invited
        if (party.isInvited(targetPlayer.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.already-invited")
                    .replace("{player}", targetPlayer.getName()));
            return true;
        }

        // Rate limit invites
        if (!plugin.getRateLimiter().tryConsume(player.getUniqueId(), "party_invite")) {
            player.sendMessage(ColorScheme.error("You are inviting too quickly. Please wait."));
            return true;
        }

        // Send invite
        boolean success = plugin.getPartyManager().invitePlayer(party.getPartyId(), targetPlayer.getUniqueId());

        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.success")
                    .replace("{player}", targetPlayer.getName()));

            // Notify target, unless they turned party notifications off
            if (plugin.getSettingsManager().getSettings(targetPlayer.getUniqueId()).join().isPartyNotifications()) {
                targetPlayer.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.invited")
                        .replace("{player}", player.getName()));
            }

            // Sent on every successful invite, whether or not the target had party notifications
            // enabled.
            plugin.getNetworkManager().sendPartyInvite(
                    party.getPartyId(),
                    targetPlayer.getUniqueId(),
                    player.getName()
            );
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.invite.failed")
                    .replace("{player}", targetPlayer.getName()));
        }

        return true;
    }

    /**
     * The party is found through the named player, so that player must be resolvable on this
     * server; because getParty finds a party by any member, naming any member of the inviting
     * party also works, as long as the caller is invited.
     */
    private boolean handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.accept.usage"));
            return true;
        }

        String leaderName = args[1];
        Player leaderPlayer = Bukkit.getPlayer(leaderName);

        if (leaderPlayer == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", leaderName));
            return true;
        }

        Optional<Party> partyOpt = plugin.getPartyManager().getParty(leaderPlayer.getUniqueId());

        // The named player exists but is in no party, for example after the party was disbanded.
        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.accept.no-party")
                    .replace("{player}", leaderName));
            return true;
        }

        Party party = partyOpt.get();

        // Guards against joining a party the caller was never invited to, even when the named
        // player is found.
        if (!party.isInvited(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.accept.not-invited"));
            return true;
        }

        boolean success = plugin.getPartyManager().acceptInvite(player.getUniqueId(), party.getPartyId());

        // After the join is announced locally, each member not found on this server gets its own
        // network message, scheduled on the joining player's entity scheduler.
        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.accept.success")
                    .replace("{player}", leaderName));

            plugin.getPartyManager().broadcastMessageToParty(
                    party.getPartyId(),
                    plugin.getConfigManager().getMessage("messages.party.accept.player-joined")
                            .replace("{player}", player.getName())
            );
            // Members on other servers are told over the network, carried by the joining player.
            party.getMembers().stream().filter(id -> Bukkit.getPlayer(id) == null).forEach(id -> plugin.getScheduler()
                    .entity(player, () -> plugin.getNetworkManager().sendPartyJoin(party.getPartyId(), id, player)));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.accept.failed"));
        }

        return true;
    }

    /**
     * Mirrors accept for finding the party, but only clears the invite on the party object; no
     * manager call or network message is made.
     */
    private boolean handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.deny.usage"));
            return true;
        }

        String leaderName = args[1];
        Player leaderPlayer = Bukkit.getPlayer(leaderName);

        if (leaderPlayer == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", leaderName));
            return true;
        }

        Optional<Party> partyOpt = plugin.getPartyManager().getParty(leaderPlayer.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.deny.no-party")
                    .replace("{player}", leaderName));
            return true;
        }

        Party party = partyOpt.get();

        if (!party.isInvited(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.deny.not-invited"));
            return true;
        }

        // Removing the invite lets the leader invite this player again later without the
        // already-invited refusal.
        party.removeInvite(player.getUniqueId());
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.deny.success")
                .replace("{player}", leaderName));

        // The leader was found by getPlayer above, so this only skips the notice if they went
        // offline in between.
        if (leaderPlayer.isOnline()) {
            leaderPlayer.sendMessage(plugin.getConfigManager().getMessage("messages.party.deny.denied")
                    .replace("{player}", player.getName()));
        }

        return true;
    }

    /**
     * Leaving clears chat mode and notifies the remaining party; a leader who was the only member
     * leaves silently.
     */
    private boolean handleLeave(Player player) {
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();
        UUID partyId = party.getPartyId();
        // Both flags are read before leaveParty, since that call changes the party's leader and
        // member set.
        boolean isLeader = party.getLeader().equals(player.getUniqueId());
        // Example: a solo leader has size 1, so isLeader and isLastMember are both true and the
        // notification below is skipped; a leader with two other members gives size 3 and the
        // party is notified.
        boolean isLastMember = party.getMembers().size() <= 1;

        // Only on success are chat mode and notifications touched; a failed leave leaves chat mode
        // as it was.
        boolean success = plugin.getPartyManager().leaveParty(player.getUniqueId());

        if (success) {
            // Disable party chat mode for leaving player
            setChatMode(player.getUniqueId(), false);
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.leave.success"));

            // Notify the party unless the leader was its only member
            if (!isLeader || !isLastMember) {
                plugin.getPartyManager().broadcastMessageToParty(
                        partyId,
                        plugin.getConfigManager().getMessage("messages.party.leave.player-left")
                                .replace("{player}", player.getName())
                );
                // Runs after leaveParty, so it uses the membership as the manager left it; one
                // network message is scheduled per member not on this server.
                party.getMembers().stream().filter(id -> Bukkit.getPlayer(id) == null).forEach(id -> plugin.getScheduler()
                        .entity(player, () -> plugin.getNetworkManager().sendPartyLeave(partyId, id, player)));
            }
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.leave.failed"));
        }

        return true;
    }

    /**
     * Only the leader may kick, and the target must be on this server to be found by name.
     */
    private boolean handleKick(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.usage"));
            return true;
        }

        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();

        if (!party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-leader"));
            return true;
        }

        String targetName = args[1];
        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", targetName));
            return true;
        }

        // The membership check comes before the self check, so a leader naming themselves passes
        // it and gets the cannot-kick-self message.
        if (!party.isMember(targetPlayer.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.not-in-party")
                    .replace("{player}", targetPlayer.getName()));
            return true;
        }

        if (targetPlayer.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.cannot-kick-self"));
            return true;
        }

        // The kick goes through the manager by party id; the party object is reused below only for
        // its id.
        boolean success = plugin.getPartyManager().kickPlayer(party.getPartyId(), targetPlayer.getUniqueId());

        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.success")
                    .replace("{player}", targetPlayer.getName()));

            // Tells the kicked player directly, since they may no longer receive the party
            // broadcast that follows.
            if (targetPlayer.isOnline()) {
                targetPlayer.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.kicked")
                        .replace("{player}", player.getName()));
            }

            // Carries both names: {player} is the kicked player and {kicker} is the leader.
            plugin.getPartyManager().broadcastMessageToParty(
                    party.getPartyId(),
                    plugin.getConfigManager().getMessage("messages.party.kick.player-kicked")
                            .replace("{player}", targetPlayer.getName())
                            .replace("{kicker}", player.getName())
            );
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.kick.failed")
                    .replace("{player}", targetPlayer.getName()));
        }

        return true;
    }

    /**
     * Names come only from players on this server; the leader or any member elsewhere is shown as
     * "Unknown".
     */
    private boolean handleInfo(Player player) {
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();
        Player leader = Bukkit.getPlayer(party.getLeader());
        String leaderName = leader != null ? leader.getName() : "Unknown";

        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.info.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.info.leader")
                .replace("{leader}", leaderName));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.info.members-header"));

        for (UUID memberId : party.getMembers()) {
            // The leader has its own line above, so it is skipped in the member list.
            if (memberId.equals(party.getLeader())) {
                continue;
            }

            Player member = Bukkit.getPlayer(memberId);
            String memberName = member != null ? member.getName() : "Unknown";

            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.info.member-format")
                    .replace("{member}", memberName));
        }

        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.info.footer"));

        return true;
    }

    /**
     * Needs friends.admin on top of the friends.party check in onCommand.
     */
    private boolean handleList(Player player) {
        if (!player.hasPermission("friends.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.list.header"));

        // Counted while printing, so the footer shows the number of lines actually sent; with no
        // parties it sends the no-parties line and a footer with 0.
        int count = 0;
        for (Party party : plugin.getPartyManager().getAllParties()) {
            Player leader = Bukkit.getPlayer(party.getLeader());
            String leaderName = leader != null ? leader.getName() : "Unknown";

            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.list.format")
                    .replace("{leader}", leaderName)
                    .replace("{members}", String.valueOf(party.getMembers().size())));
            count++;
        }

        if (count == 0) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.list.no-parties"));
        }

        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.list.footer")
                .replace("{count}", String.valueOf(count)));

        return true;
    }

    /**
     * Only the leader may disband. Chat mode is cleared, members are notified and the network
     * message is scheduled before disbandParty runs, so the notices go out while the party still
     * exists; chat mode stays cleared even if the disband then fails.
     */
    private boolean handleDisband(Player player) {
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();

        if (!party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-leader"));
            return true;
        }

        // Disable party chat mode for all members before disbanding
        for (UUID memberId : party.getMembers()) {
            setChatMode(memberId, false);
        }

        plugin.getPartyManager().broadcastMessageToParty(
                party.getPartyId(),
                plugin.getConfigManager().getMessage("messages.party.disband.notification")
                        .replace("{player}", player.getName())
        );
        // One message does for all: the receiving server tells the members it has online.
        if (party.getMembers().stream().anyMatch(id -> Bukkit.getPlayer(id) == null)) {
            // Scheduled only when at least one member is not found on this server.
            plugin.getScheduler().entity(player, () -> plugin.getNetworkManager().sendPartyDisband(party.getPartyId(), player));
        }

        // Called last, after every step above that still needs the party's members and id.
        boolean success = plugin.getPartyManager().disbandParty(party.getPartyId());

        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.disband.success"));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.disband.failed"));
        }

        return true;
    }

    /**
     * Uses the same leader, target lookup, membership and self checks as kick; no network message
     * is sent here.
     */
    private boolean handleTransfer(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.transfer.usage"));
            return true;
        }

        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());

        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();

        if (!party.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-leader"));
            return true;
        }

        String targetName = args[1];
        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found")
                    .replace("{player}", targetName));
            return true;
        }

        // The target must already be a member; leadership cannot be handed to an outsider.
        if (!party.isMember(targetPlayer.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.transfer.not-in-party")
                    .replace("{player}", targetPlayer.getName()));
            return true;
        }

        // Checked after membership, so a leader naming themselves gets the transfer.self message.
        if (targetPlayer.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.transfer.self"));
            return true;
        }

        boolean success = plugin.getPartyManager().transferPartyLeadership(
                party.getPartyId(),
                targetPlayer.getUniqueId()
        );

        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.transfer.success")
                    .replace("{player}", targetPlayer.getName()));

            // {old} is the previous leader and {new} the target.
            plugin.getPartyManager().broadcastMessageToParty(
                    party.getPartyId(),
                    plugin.getConfigManager().getMessage("messages.party.transfer.notification")
                            .replace("{old}", player.getName())
                            .replace("{new}", targetPlayer.getName())
            );
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.transfer.failed")
                    .replace("{player}", targetPlayer.getName()));
        }

        return true;
    }

    /**
     * Both the toggle and one-off messages require a party.
     */
    private boolean handleChat(Player player, String[] args) {
        Optional<Party> partyOpt = plugin.getPartyManager().getParty(player.getUniqueId());
        
        if (partyOpt.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.party.not-in-party"));
            return true;
        }

        Party party = partyOpt.get();

        // Only "chat" or "c" with nothing after it toggles the mode. Example: current false sets
        // true and sends the enabled message; current true removes the entry and sends the
        // disabled message.
        if (args.length == 1) {
            // Toggle chat mode
            boolean current = isChatModeEnabled(player.getUniqueId());
            setChatMode(player.getUniqueId(), !current);
            
            if (!current) {
                player.sendMessage(ColorScheme.success("Party chat mode enabled. Your messages will go to party only."));
            } else {
                player.sendMessage(ColorScheme.warning("Party chat mode disabled. Messages go to global chat."));
            }
            return true;
        }

        // Send single message
        StringBuilder messageBuilder = new StringBuilder();
        // Rejoins everything after the subcommand with single spaces, so ["c", "hello", "all"]
        // becomes "hello all".
        for (int i = 1; i < args.length; i++) {
            if (i > 1) messageBuilder.append(" ");
            messageBuilder.append(args[i]);
        }
        
        String message = messageBuilder.toString().trim();
        // An argument list of only blanks trims to empty and is refused instead of sending an
        // empty line.
        if (message.isEmpty()) {
            player.sendMessage(ColorScheme.error("Please enter a message."));
            return true;
        }

        sendPartyMessage(player, party, message);
        return true;
    }

    /**
     * Sends a party chat message to all online party members.
     */
    public void sendPartyMessage(Player sender, Party party, String message) {
        // Format the message
        String formatted = ColorScheme.translateColor("&b[Party] &e" + sender.getName() + "&7: &f" + message);

        // Send to all online members
        for (UUID memberId : party.getMembers()) {
            // Only members found on this server are reached; the sender gets their own message too
            // if they have party chat enabled.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                // Check if member has party chat notifications enabled
                plugin.getSettingsManager().getSettings(memberId).thenAccept(settings -> {
                    // Each member's settings load asynchronously and decide separately whether
                    // that member receives the line.
                    if (settings.isPartyChatEnabled()) {
                        // Delivery goes back through the member's entity scheduler instead of
                        // being sent from the settings callback's thread.
                        plugin.getScheduler().entity (member, () -> member.sendMessage(formatted));
                    }
                });
            }
        }
    }

    /**
     * Needs the effects permission and an economy; the null check comes first so isEnabled is
     * never called on a missing integration.
     */
    private boolean handleShop(Player player) {
        if (!player.hasPermission("friends.party.effects")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        if (plugin.getVaultIntegration() == null || !plugin.getVaultIntegration().isEnabled()) {
            player.sendMessage(ColorScheme.error("Economy is not available."));
            return true;
        }

        plugin.getGUIManager().openGUI(player, new PartyEffectsShopGUI(plugin));
        return true;
    }

    /**
     * Most lines come from config, but the chat lines are fixed text.
     */
    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.create"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.invite"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.accept"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.deny"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.leave"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.kick"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.info"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.disband"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.transfer"));
        player.sendMessage(ColorScheme.warning("/party chat [message] ") + ColorScheme.secondary("- Send party chat or toggle mode"));
        player.sendMessage(ColorScheme.warning("/pc [message] ") + ColorScheme.secondary("- Party chat shortcut"));

        // Effects and shop lines use the same permission and economy checks as the commands they
        // describe, so players only see what they can run.
        if (player.hasPermission("friends.party.effects")) {
            player.sendMessage(ColorScheme.warning("/party effects ") + ColorScheme.secondary("- View party effects info"));
            if (plugin.getVaultIntegration() != null && plugin.getVaultIntegration().isEnabled()) {
                player.sendMessage(ColorScheme.warning("/party shop ") + ColorScheme.secondary("- Buy party effect upgrades"));
            }
        }

        player.sendMessage(plugin.getConfigManager().getMessage("messages.party.help.footer"));
    }
}

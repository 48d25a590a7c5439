/*
 * Relays friend, private-message, mail and party events between servers as plugin messages on a
 * configurable channel, and turns incoming ones into cache clears and chat notices for players
 * online here. Outgoing events go through the send methods, which write a subchannel name followed
 * by string fields and push the bytes through a given player's connection. Incoming bytes pass
 * through onPluginMessageReceived, which filters, rate-limits and dispatches by subchannel to a
 * matching private handler. Each handler must read fields in exactly the order its sender writes
 * them. The enabled flag, read once from config, gates registration, unregistration and every send
 * method.
 */
package com.torvovio.network;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Party;
import com.torvovio.utils.Constants;
import com.torvovio.utils.InputValidator;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Handles cross-server communication via plugin messages
 * Does nothing if network.enabled is false in config
 */
public class NetworkManager implements PluginMessageListener {
    
    /**
     * Owning plugin; the source of the config, logger, server messenger and the friend, party,
     * message and rate-limit managers that the handlers call into.
     */
    private final FriendsPlugin plugin;
    /**
     * Read once at construction from network.channel, falling back to friends:network. Both
     * directions and every outgoing message use it, and incoming messages on any other name are
     * dropped by the first check in onPluginMessageReceived.
     */
    private final String channelName;
    /**
     * Assigned only in the constructor in this class. When it is false, initialize and shutdown do
     * nothing and every send method returns before building a message.
     */
    private boolean enabled;
    
    /**
     * Both settings are copied from the loaded config here, and no method below reads them from
     * the config again.
     */
    public NetworkManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        this.channelName = plugin.getConfigManager().getConfig().getString("network.channel", "friends:network");
        this.enabled = plugin.getConfigManager().getConfig().getBoolean("network.enabled", true);
    }
    
    /**
     * Bukkit rejects plugin messages on channels not registered as outgoing, so sends made before
     * this call fail and are only logged by their catch blocks. It also registers this object as
     * the incoming listener for the configured channel.
     */
    public void initialize() {
        if (!enabled) {
            return;
        }
        
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channelName);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channelName, this);
    }
    
    /**
     * Reports the flag read at construction, so callers can skip network work when it is off.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Undoes the channel-name registrations made in initialize. It returns early when disabled
     * because nothing was registered in that case.
     */
    public void shutdown() {
        if (!enabled) {
            return;
        }
        
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, channelName);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, channelName, this);
    }
    
    /**
     * The player argument is the connection the bytes arrived on. The permission and rate checks
     * apply to that player, not to the UUIDs inside the message. tryConsume runs after the size
     * and permission checks, so messages already rejected do not spend the player's allowance.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on other channels are discarded here before any parsing.
        if (!channel.equals(channelName)) {
            return;
        }
        
        // Validate message size (max 32KB)
        if (message.length > Constants.MAX_MESSAGE_SIZE) {
            plugin.getLogger().warning("Received network message exceeding maximum size from " + player.getName());
            return;
        }
        
        // Sender must have permission to use network features
        if (!player.hasPermission("friends.network")) {
            plugin.getLogger().warning("Player " + player.getName() + " attempted to send network message without permission");
            return;
        }
        
        // Rate limiting for network messages
        if (!plugin.getRateLimiter().tryConsume(player.getUniqueId(), "network_message")) {
            plugin.getLogger().warning("Player " + player.getName() + " exceeded network message rate limit");
            return;
        }
        
        // Each field is a length-prefixed string written by writeUTF in a send method. A short or
        // malformed read throws, and a catch block logs it.
        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        
        try {
            // The first field names the event. For example, a FriendRequest from a player named
            // Steve is 15 bytes for the subchannel, 38 for each UUID string and 7 for the name,
            // which is 98 bytes in total.
            String subChannel = in.readUTF();
            // Unrecognized subchannel names match no case and are ignored without a log entry.
            switch (subChannel) {
                case "FriendRequest":
                    handleFriendRequest(in);
                    break;
                case "FriendAdd":
                    handleFriendAdd(in);
                    break;
                case "FriendAccept":
                    handleFriendAccept(in);
                    break;
                case "FriendRemove":
                    handleFriendRemove(in);
                    break;
                case "Message":
                    handleMessage(in);
                    break;
                case "Mail":
                    handleMail(in);
                    break;
                case "PartyInvite":
                    handlePartyInvite(in);
                    break;
                case "PartyJoin":
                    handlePartyJoin(in);
                    break;
                case "PartyLeave":
                    handlePartyLeave(in);
                    break;
                case "PartyDisband":
                    handlePartyDisband(in);
                    break;
            }
        } catch (Exception e) {
            // This mainly catches a failed subchannel read, because each handler logs its own
            // failures. The stack trace is printed only when debug is true in config.
            plugin.getLogger().severe("Error handling network message: " + e.getMessage());
            if (plugin.getConfigManager().getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads sender, receiver and name in the order sendFriendRequest writes them. It clears the
     * receiver's friend cache whether or not they are online here, then tells an online receiver
     * who sent the request.
     */
    private void handleFriendRequest(ByteArrayDataInput in) {
        try {
            String senderUUID = in.readUTF();
            String receiverUUID = in.readUTF();
            // Sender name field is skipped; the name is resolved from the UUID
            in.readUTF();
            // The lists changed on another server, so the cached ones here are stale
            plugin.getFriendManager().clearCache(UUID.fromString(receiverUUID));
            
            // Bukkit.getPlayer returns null when the UUID is not connected to this server. In that
            // case the receiver gets no message, but their cache was still cleared above.
            Player receiver = Bukkit.getPlayer(UUID.fromString(receiverUUID));
            if (receiver != null && receiver.isOnline()) {
                // Get sender's username
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(senderUUID)).getName();
                // The name can be null when this server has no record of that UUID, hence the
                // fallback.
                if (displayName == null) {
                    displayName = "Unknown";
                }
                
                receiver.sendMessage(plugin.getConfigManager().getMessage("messages.network.friend-request-received")
                        .replace("{player}", displayName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling friend request: " + e.getMessage());
        }
    }
    
    /**
     * Only the second UUID has its cache cleared and gets a notice naming the first. Callers of
     * sendFriendAdd must therefore pass the player to notify second.
     */
    private void handleFriendAdd(ByteArrayDataInput in) {
        try {
            String uuid1 = in.readUTF();
            String uuid2 = in.readUTF();
            
            plugin.getFriendManager().clearCache(UUID.fromString(uuid2));
            // Notify the other player that they were added as a friend
            Player player = Bukkit.getPlayer(UUID.fromString(uuid2));
            if (player != null && player.isOnline()) {
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(uuid1)).getName();
                if (displayName == null) {
                    displayName = "Unknown";
                }
                player.sendMessage(plugin.getConfigManager().getMessage("messages.network.friend-add-received")
                        .replace("{player}", displayName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling friend add: " + e.getMessage());
        }
    }
    
    /**
     * The requester, second on the wire, is the one notified, with the acceptor's name. It uses
     * the friend accept message key rather than one under messages.network.
     */
    private void handleFriendAccept(ByteArrayDataInput in) {
        try {
            String acceptorUUID = in.readUTF();
            String requesterUUID = in.readUTF();
            // As in the other friend handlers, the cache is dropped before the online check.
            plugin.getFriendManager().clearCache(UUID.fromString(requesterUUID));
            
            Player requester = Bukkit.getPlayer(UUID.fromString(requesterUUID));
            if (requester != null && requester.isOnline()) {
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(acceptorUUID)).getName();
                if (displayName == null) {
                    displayName = "Unknown";
                }
                
                requester.sendMessage(plugin.getConfigManager().getMessage("messages.friend.accept.accepted")
                        .replace("{player}", displayName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling friend accept: " + e.getMessage());
        }
    }
    
    /**
     * Same layout and order rule as handleFriendAdd: the second UUID is cleared and notified, and
     * the first is named.
     */
    private void handleFriendRemove(ByteArrayDataInput in) {
        try {
            String uuid1 = in.readUTF();
            String uuid2 = in.readUTF();
            
            plugin.getFriendManager().clearCache(UUID.fromString(uuid2));
            // Notify the other player that they were removed from friends
            Player player = Bukkit.getPlayer(UUID.fromString(uuid2));
            if (player != null && player.isOnline()) {
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(uuid1)).getName();
                if (displayName == null) {
                    displayName = "Unknown";
                }
                player.sendMessage(plugin.getConfigManager().getMessage("messages.network.friend-remove-received")
                        .replace("{player}", displayName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling friend remove: " + e.getMessage());
        }
    }
    
    /**
     * Fields arrive in sendMessage's order: sender, receiver, name, text. The text is
     * length-checked and sanitized before it reaches chat. Invalid text is dropped with a warning,
     * and no notice is shown and no reply target is set.
     */
    private void handleMessage(ByteArrayDataInput in) {
        try {
            String senderUUID = in.readUTF();
            String receiverUUID = in.readUTF();
            // Sender name field is skipped; the name is resolved from the UUID
            in.readUTF();
            String message = in.readUTF();
            
            // Validate and sanitize
            if (!InputValidator.isValidMessage(message)) {
                plugin.getLogger().warning("Invalid message length from network");
                return;
            }
            // The sanitized result replaces the raw text, so the placeholder below receives only
            // the cleaned string.
            message = InputValidator.sanitize(message);
            
            // The reply target is recorded only inside this branch, so a receiver who is not on
            // this server keeps whatever target they had before.
            Player receiver = Bukkit.getPlayer(UUID.fromString(receiverUUID));
            if (receiver != null && receiver.isOnline()) {
                // Get sender's username
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(senderUUID)).getName();
                if (displayName == null) {
                    displayName = "Unknown";
                }
                
                // {message} is substituted last, so placeholder-like text inside the message body
                // is left as typed rather than replaced.
                receiver.sendMessage(plugin.getConfigManager().getMessage("messages.network.message-received")
                        .replace("{sender}", displayName)
                        .replace("{message}", message));
                
                // Update last messaged so the receiver can reply
                plugin.getMessageManager().setLastMessaged(UUID.fromString(receiverUUID), UUID.fromString(senderUUID));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling message: " + e.getMessage());
        }
    }
    
    /**
     * Fields follow sendMail's order. The content is read to keep the stream aligned and to check
     * its length, but the notice names only the sender and does not show the content.
     */
    private void handleMail(ByteArrayDataInput in) {
        try {
            String senderUUID = in.readUTF();
            String receiverUUID = in.readUTF();
            // Sender name field is skipped; the name is resolved from the UUID
            in.readUTF();
            String content = in.readUTF();
            
            // Validate mail content length
            if (!InputValidator.isValidMailContent(content)) {
                plugin.getLogger().warning("Invalid mail content length from network");
                return;
            }
            
            // Only notifies the receiver; the mail itself is not stored here
            Player receiver = Bukkit.getPlayer(UUID.fromString(receiverUUID));
            if (receiver != null && receiver.isOnline()) {
                // Get sender's username
                String displayName = Bukkit.getOfflinePlayer(UUID.fromString(senderUUID)).getName();
                if (displayName == null) {
                    displayName = "Unknown";
                }
                
                receiver.sendMessage(plugin.getConfigManager().getMessage("messages.network.mail-received")
                        .replace("{player}", displayName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling mail: " + e.getMessage());
        }
    }
    
    /**
     * Layout from sendPartyInvite: party id, invited player, leader name. Unlike the friend
     * handlers, the shown name is taken verbatim from the message instead of being looked up from
     * a UUID.
     */
    private void handlePartyInvite(ByteArrayDataInput in) {
        try {
            // Party id field is skipped
            in.readUTF();
            String playerUUID = in.readUTF();
            String leaderName = in.readUTF();
            
            Player player = Bukkit.getPlayer(UUID.fromString(playerUUID));
            if (player != null && player.isOnline()) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.network.party-invite-received")
                        .replace("{player}", leaderName));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling party invite: " + e.getMessage());
        }
    }
    
    /**
     * The notice is a fixed config text with no placeholders, shown to the UUID carried in the
     * message if that player is connected here.
     */
    private void handlePartyJoin(ByteArrayDataInput in) {
        try {
            // Party id field is skipped
            in.readUTF();
            String playerUUID = in.readUTF();
            
            // Notify the member on this server
            Player player = Bukkit.getPlayer(UUID.fromString(playerUUID));
            if (player != null && player.isOnline()) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.party.joined-notification"));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling party join: " + e.getMessage());
        }
    }
    
    /**
     * Same layout as a join: the party id is passed over and the player named second gets a fixed
     * leave notice if connected here.
     */
    private void handlePartyLeave(ByteArrayDataInput in) {
        try {
            // Party id field is skipped
            in.readUTF();
            String playerUUID = in.readUTF();
            
            Player player = Bukkit.getPlayer(UUID.fromString(playerUUID));
            if (player != null && player.isOnline()) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.party.left-notification"));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling party leave: " + e.getMessage());
        }
    }
    
    /**
     * Relies on this server's own party records. The id is looked up in the local party manager,
     * and if no party with that id exists here, nobody is notified. A malformed id makes
     * UUID.fromString throw, which the catch logs.
     */
    private void handlePartyDisband(ByteArrayDataInput in) {
        try {
            String partyId = in.readUTF();
            UUID partyUUID = UUID.fromString(partyId);
            
            // Get all party members and notify them
            Optional<Party> party = plugin.getPartyManager().getPartyById(partyUUID);
            // Each member on the party's list who is online here gets the notice. Members on other
            // servers are skipped.
            if (party.isPresent()) {
                List<UUID> partyMembers = party.get().getMembers();
                for (UUID memberId : partyMembers) {
                    Player member = Bukkit.getPlayer(memberId);
                    if (member != null && member.isOnline()) {
                        member.sendMessage(plugin.getConfigManager().getMessage("messages.party.disbanded-notification"));
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling party disband: " + e.getMessage());
        }
    }
    
    /**
     * Writes subchannel, sender, receiver and name in the order handleFriendRequest reads them.
     * target is used only as the connection that carries the bytes, and nothing checks it against
     * either UUID.
     */
    public void sendFriendRequest(UUID senderUUID, UUID receiverUUID, String senderName, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            // Each call builds a fresh buffer, so nothing is shared between sends.
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("FriendRequest");
            out.writeUTF(senderUUID.toString());
            out.writeUTF(receiverUUID.toString());
            out.writeUTF(senderName);
            
            // Failures here, such as an unregistered channel or a disconnected carrier, are caught
            // and logged. The method returns nothing, so callers get no sign that delivery failed.
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending friend request: " + e.getMessage());
        }
    }
    
    /**
     * Acceptor first, requester second; the receiving side notifies the second UUID.
     */
    public void sendFriendAccept(UUID acceptorUUID, UUID requesterUUID, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("FriendAccept");
            out.writeUTF(acceptorUUID.toString());
            out.writeUTF(requesterUUID.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending friend accept: " + e.getMessage());
        }
    }
    
    /**
     * Writes uuid1 then uuid2. The receiving handler clears and notifies uuid2, so the argument
     * order decides who hears about it.
     */
    public void sendFriendAdd(UUID uuid1, UUID uuid2, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("FriendAdd");
            out.writeUTF(uuid1.toString());
            out.writeUTF(uuid2.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending friend add: " + e.getMessage());
        }
    }
    
    /**
     * Same two-UUID layout as sendFriendAdd under a different subchannel; the second argument is
     * the player notified on the other side.
     */
    public void sendFriendRemove(UUID uuid1, UUID uuid2, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("FriendRemove");
            out.writeUTF(uuid1.toString());
            out.writeUTF(uuid2.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending friend remove: " + e.getMessage());
        }
    }
    
    /**
     * Writes five fields matching handleMessage. The text is sent as given and is checked and
     * sanitized only on the receiving side.
     */
    public void sendMessage(UUID senderUUID, UUID receiverUUID, String senderName, String message, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("Message");
            out.writeUTF(senderUUID.toString());
            out.writeUTF(receiverUUID.toString());
            out.writeUTF(senderName);
            out.writeUTF(message);
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending message: " + e.getMessage());
        }
    }
    
    /**
     * Mirrors sendMessage's layout under the Mail subchannel. The receiving side checks the
     * content length and shows only a notice.
     */
    public void sendMail(UUID senderUUID, UUID receiverUUID, String senderName, String content, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("Mail");
            out.writeUTF(senderUUID.toString());
            out.writeUTF(receiverUUID.toString());
            out.writeUTF(senderName);
            out.writeUTF(content);
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending mail: " + e.getMessage());
        }
    }
    
    /**
     * Unlike the other senders, this takes no target and uses the invited player's own connection.
     * Nothing is sent if that player is not on this server.
     */
    public void sendPartyInvite(UUID partyId, UUID playerId, String leaderName) {
        if (!enabled) {
            return;
        }
        
        try {
            // The invited player must be online here to carry the message
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }
            
            // Field order matches handlePartyInvite: party id, player, then the leader name shown
            // as-is on the receiving side.
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyInvite");
            out.writeUTF(partyId.toString());
            out.writeUTF(playerId.toString());
            out.writeUTF(leaderName);
            
            player.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending party invite: " + e.getMessage());
        }
    }
    
    /**
     * Writes the party id, then the player UUID. The receiving side skips the id and notifies that
     * player.
     */
    public void sendPartyJoin(UUID partyId, UUID playerId, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyJoin");
            out.writeUTF(partyId.toString());
            out.writeUTF(playerId.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending party join: " + e.getMessage());
        }
    }
    
    /**
     * Same two fields as sendPartyJoin; only the subchannel differs.
     */
    public void sendPartyLeave(UUID partyId, UUID playerId, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyLeave");
            out.writeUTF(partyId.toString());
            out.writeUTF(playerId.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending party leave: " + e.getMessage());
        }
    }
    
    /**
     * Carries only the party id. The receiving server finds the members from its own party records
     * for that id, so if it has no such party, no one is notified.
     */
    public void sendPartyDisband(UUID partyId, Player target) {
        if (!enabled) {
            return;
        }
        
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PartyDisband");
            out.writeUTF(partyId.toString());
            
            target.sendPluginMessage(plugin, channelName, out.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending party disband: " + e.getMessage());
        }
    }
}

/*
 * Logs each Friends event to the server log and answers /friendsinfo with a player's friends,
 * incoming requests and party. onEnable registers the instance as both listener and command
 * executor. Each handler turns the event's UUIDs into names through name() and writes one line
 * through log(). The command first resolves its target player, then waits on two FriendsAPI
 * futures together before sending three lines to the sender.
 */
package example;

import com.torvovio.api.FriendsAPI;
import com.torvovio.events.FriendAddedEvent;
import com.torvovio.events.FriendRemovedEvent;
import com.torvovio.events.FriendRequestEvent;
import com.torvovio.events.MailReceivedEvent;
import com.torvovio.events.PartyDisbandEvent;
import com.torvovio.events.PartyInviteEvent;
import com.torvovio.events.PartyJoinEvent;
import com.torvovio.events.PartyLeaderChangeEvent;
import com.torvovio.events.PartyLeaveEvent;
import com.torvovio.events.PrivateMessageEvent;
import com.torvovio.models.Friend;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in that uses Friends: it logs each Friends event it receives, and /friendsinfo [player]
 * shows a player's friends, pending requests and party through FriendsAPI.
 */
public class FriendsExample extends JavaPlugin implements Listener, CommandExecutor {

    @Override
    public void onEnable() {
        // The plug-in is its own listener, so every @EventHandler method below is registered with
        // this plug-in as owner.
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand only finds commands declared in plugin.yml, so friendsinfo must be listed
        // there.
        getCommand("friendsinfo").setExecutor(this);
    }

    @EventHandler
    public void onFriendAdded(FriendAddedEvent e) { log("friend added: " + name(e.getPlayerUUID()) + " + " + name(e.getFriendUUID())); }

    @EventHandler
    public void onFriendRemoved(FriendRemovedEvent e) { log("friend removed: " + name(e.getPlayerUUID()) + " - " + name(e.getFriendUUID())); }

    @EventHandler
    public void onFriendRequest(FriendRequestEvent e) { log("friend request: " + name(e.getSenderUUID()) + " -> " + name(e.getReceiverUUID())); }

    @EventHandler
    public void onPartyInvite(PartyInviteEvent e) { log("party invite: " + name(e.getInviteeId())); }

    @EventHandler
    public void onPartyJoin(PartyJoinEvent e) { log("party join: " + name(e.getPlayerId())); }

    @EventHandler
    public void onPartyLeave(PartyLeaveEvent e) { log("party leave: " + name(e.getPlayerId())); }

    @EventHandler
    public void onPartyLeaderChange(PartyLeaderChangeEvent e) { log("party leader: " + name(e.getOldLeader()) + " -> " + name(e.getNewLeader())); }

    @EventHandler
    public void onPartyDisband(PartyDisbandEvent e) { log("party disband: led by " + name(e.getParty().getLeader())); }

    @EventHandler
    public void onMailReceived(MailReceivedEvent e) { log("mail: " + name(e.getMail().getSenderUUID()) + " -> " + name(e.getMail().getReceiverUUID()) + ": " + e.getMail().getContent()); }

    @EventHandler
    public void onPrivateMessage(PrivateMessageEvent e) { log("message: " + name(e.getSenderUUID()) + " -> " + name(e.getReceiverUUID()) + ": " + e.getMessage()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With an argument, the target is that online player. Without one, a player sender targets
        // themself and the console gets null. For example, running /friendsinfo from the console
        // with no arguments reaches the usage line.
        Player player = args.length > 0 ? Bukkit.getPlayer(args[0]) : sender instanceof Player p ? p : null;
        if (player == null) {
            sender.sendMessage("Usage: /friendsinfo <online player>");
            return true;
        }
        UUID id = player.getUniqueId();
        // thenCombine runs the lambda only after both the friends list and the pending requests
        // have completed. The lambda's null result is never read.
        FriendsAPI.getFriends(id).thenCombine(FriendsAPI.getPendingRequests(id), (friends, requests) -> {
            sender.sendMessage(player.getName() + "'s friends: " + friends.stream().map(Friend::getName).toList());
            sender.sendMessage("Requests from: " + requests.stream().map(r -> name(r.getSenderUUID())).toList());
            // getPlayerParty returns an Optional, so a player in no party is shown an empty list,
            // printed as [].
            sender.sendMessage("Party: " + FriendsAPI.getPlayerParty(id)
                    .map(party -> party.getMembers().stream().map(this::name).toList())
                    .orElse(List.of()));
            return null;
        });
        // Returns true on every path, so Bukkit never adds the plugin.yml usage message on top of
        // this command's own replies.
        return true;
    }

    private void log(String text) {
        getLogger().info(text);
    }

    private String name(UUID id) {
        // getName can be null for a UUID this server has never seen. String concatenation then
        // writes the word null into the line.
        return Bukkit.getOfflinePlayer(id).getName();
    }
}

/*
 * A static facade that other code uses to reach the friends plugin's managers without holding a
 * plugin reference. setPlugin must run first: every other public method except isInitialized calls
 * checkInitialized and then forwards its arguments to the friend, mail, message, party or database
 * manager, the player utilities, or an integration. Friend, mail, block and name lookups return
 * CompletableFutures that finish later, while messaging, party and count methods answer at once.
 * unblockPlayer is the one method that runs its own SQL, on the plugin's async database runner.
 */
package com.torvovio.api;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Friend;
import com.torvovio.models.FriendRequest;
import com.torvovio.models.Mail;
import com.torvovio.models.Party;
import com.torvovio.utils.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public class FriendsAPI {

    /**
     * Shared by every static method; it stays null until setPlugin is called, and every later call
     * reads it.
     */
    private static FriendsPlugin plugin;
    /**
     * Only setPlugin sets this and nothing here clears it, so isInitialized also checks the plugin
     * reference and whether the plugin is enabled.
     */
    private static boolean initialized = false;

    /**
     * Must be called before any other API method. If null is passed, the flag is still set, but
     * isInitialized stays false because of the null check.
     */
    public static void setPlugin(FriendsPlugin plugin) {
        FriendsAPI.plugin = plugin;
        initialized = true;
    }

    /**
     * All three conditions must hold, so after setPlugin the result turns false again once the
     * plugin is disabled.
     */
    public static boolean isInitialized() {
        return initialized && plugin != null && plugin.isEnabled();
    }

    /**
     * The exception is thrown on the caller's thread before any future exists, so callers see it
     * directly rather than as a failed future.
     */
    private static void checkInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("FriendsAPI is not initialized or plugin is disabled");
        }
    }

    /**
     * The list arrives through the returned future. The future comes straight from the friend
     * manager, so its completion and threading are the manager's.
     */
    public static CompletableFuture<List<Friend>> getFriends(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getFriends(playerUUID);
    }

    public static CompletableFuture<List<Friend>> getOnlineFriends(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getOnlineFriends(playerUUID);
    }

    public static CompletableFuture<Boolean> areFriends(UUID playerUUID, UUID otherUUID) {
        checkInitialized();
        return plugin.getFriendManager().areFriends(playerUUID, otherUUID);
    }

    public static CompletableFuture<Boolean> addFriend(UUID playerUUID, UUID friendUUID) {
        checkInitialized();
        return plugin.getFriendManager().addFriend(playerUUID, friendUUID);
    }

    public static CompletableFuture<Boolean> removeFriend(UUID playerUUID, UUID friendUUID) {
        checkInitialized();
        return plugin.getFriendManager().removeFriend(playerUUID, friendUUID);
    }

    public static CompletableFuture<List<Friend>> getMutualFriends(UUID player1, UUID player2) {
        checkInitialized();
        return plugin.getFriendManager().getMutualFriends(player1, player2);
    }

    /**
     * Unlike most friend queries, this count and getMaxFriends below return a plain int at once
     * instead of a future.
     */
    public static int getFriendCount(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getFriendCount(playerUUID);
    }

    public static int getMaxFriends(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getMaxFriends(playerUUID);
    }

    /**
     * Passes a null message, so this is the same as the three-argument overload called with null.
     */
    public static CompletableFuture<Boolean> sendFriendRequest(UUID senderUUID, UUID receiverUUID) {
        checkInitialized();
        return plugin.getFriendManager().sendFriendRequest(senderUUID, receiverUUID, null);
    }

    public static CompletableFuture<Boolean> sendFriendRequest(UUID senderUUID, UUID receiverUUID, String message) {
        checkInitialized();
        return plugin.getFriendManager().sendFriendRequest(senderUUID, receiverUUID, message);
    }

    public static CompletableFuture<List<FriendRequest>> getPendingRequests(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getPendingRequests(playerUUID);
    }

    /**
     * The receiver comes first here and in denyFriendRequest, the reverse of sendFriendRequest and
     * hasPendingRequest.
     */
    public static CompletableFuture<Boolean> acceptFriendRequest(UUID receiverUUID, UUID senderUUID) {
        checkInitialized();
        return plugin.getFriendManager().acceptFriendRequest(receiverUUID, senderUUID);
    }

    public static CompletableFuture<Boolean> denyFriendRequest(UUID receiverUUID, UUID senderUUID) {
        checkInitialized();
        return plugin.getFriendManager().denyFriendRequest(receiverUUID, senderUUID);
    }

    /**
     * The sender comes first, matching sendFriendRequest.
     */
    public static CompletableFuture<Boolean> hasPendingRequest(UUID senderUUID, UUID receiverUUID) {
        checkInitialized();
        return plugin.getFriendManager().hasPendingRequest(senderUUID, receiverUUID);
    }

    public static CompletableFuture<Boolean> setBestFriend(UUID playerUUID, UUID friendUUID, boolean bestFriend) {
        checkInitialized();
        return plugin.getFriendManager().setBestFriend(playerUUID, friendUUID, bestFriend);
    }

    public static CompletableFuture<List<Friend>> getBestFriends(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getBestFriends(playerUUID);
    }

    public static CompletableFuture<Boolean> setFriendGroup(UUID playerUUID, UUID friendUUID, String groupName) {
        checkInitialized();
        return plugin.getFriendManager().setFriendGroup(playerUUID, friendUUID, groupName);
    }

    public static CompletableFuture<List<Friend>> getFriendsByGroup(UUID playerUUID, String groupName) {
        checkInitialized();
        return plugin.getFriendManager().getFriendsByGroup(playerUUID, groupName);
    }

    public static CompletableFuture<Boolean> setFriendNote(UUID playerUUID, UUID friendUUID, String note) {
        checkInitialized();
        return plugin.getFriendManager().setFriendNote(playerUUID, friendUUID, note);
    }

    public static CompletableFuture<Boolean> setFriendNickname(UUID playerUUID, UUID friendUUID, String nickname) {
        checkInitialized();
        return plugin.getFriendManager().setFriendNickname(playerUUID, friendUUID, nickname);
    }

    public static CompletableFuture<Boolean> setFavorite(UUID playerUUID, UUID friendUUID, boolean favorite) {
        checkInitialized();
        return plugin.getFriendManager().setFavorite(playerUUID, friendUUID, favorite);
    }

    public static CompletableFuture<List<String>> getPlayerGroups(UUID playerUUID) {
        checkInitialized();
        return plugin.getFriendManager().getPlayerGroups(playerUUID);
    }

    public static CompletableFuture<Boolean> createGroup(UUID playerUUID, String groupName, String color) {
        checkInitialized();
        return plugin.getFriendManager().createGroup(playerUUID, groupName, color);
    }

    public static CompletableFuture<Boolean> deleteGroup(UUID playerUUID, String groupName) {
        checkInitialized();
        return plugin.getFriendManager().deleteGroup(playerUUID, groupName);
    }

    public static CompletableFuture<Friend> getFriend(UUID playerUUID, UUID friendUUID) {
        checkInitialized();
        return plugin.getFriendManager().getFriend(playerUUID, friendUUID);
    }

    /**
     * The mail methods forward to the mail manager. Each one returns that manager's future
     * unchanged.
     */
    public static CompletableFuture<List<Mail>> getPlayerMail(UUID playerUUID) {
        checkInitialized();
        return plugin.getMailManager().getPlayerMail(playerUUID);
    }

    public static CompletableFuture<List<Mail>> getUnreadMail(UUID playerUUID) {
        checkInitialized();
        return plugin.getMailManager().getUnreadMail(playerUUID);
    }

    public static CompletableFuture<Boolean> sendMail(UUID senderUUID, UUID receiverUUID, String subject, String content) {
        checkInitialized();
        return plugin.getMailManager().sendMail(senderUUID, receiverUUID, subject, content);
    }

    /**
     * The mail id and the player's UUID both go to the manager's markAsRead.
     */
    public static CompletableFuture<Boolean> markMailAsRead(UUID playerUUID, int mailId) {
        checkInitialized();
        return plugin.getMailManager().markAsRead(playerUUID, mailId);
    }

    public static CompletableFuture<Boolean> deleteMail(UUID playerUUID, int mailId) {
        checkInitialized();
        return plugin.getMailManager().deleteMail(playerUUID, mailId);
    }

    /**
     * The messaging calls are synchronous: this returns the message manager's boolean at once, and
     * setMessagingEnabled returns nothing.
     */
    public static boolean sendMessage(UUID senderUUID, UUID receiverUUID, String message) {
        checkInitialized();
        return plugin.getMessageManager().sendMessage(senderUUID, receiverUUID, message);
    }

    public static boolean hasMessagingEnabled(UUID playerUUID) {
        checkInitialized();
        return plugin.getMessageManager().hasMessagingEnabled(playerUUID);
    }

    public static void setMessagingEnabled(UUID playerUUID, boolean enabled) {
        checkInitialized();
        plugin.getMessageManager().setMessagingEnabled(playerUUID, enabled);
    }

    /**
     * The party methods are synchronous and return Party objects, Optionals or booleans straight
     * from the party manager.
     */
    public static Party createParty(UUID leaderId) {
        checkInitialized();
        return plugin.getPartyManager().createParty(leaderId);
    }

    public static boolean disbandParty(UUID partyId) {
        checkInitialized();
        return plugin.getPartyManager().disbandParty(partyId);
    }

    public static boolean invitePlayerToParty(UUID partyId, UUID playerId) {
        checkInitialized();
        return plugin.getPartyManager().invitePlayer(partyId, playerId);
    }

    /**
     * The player comes first and the party second, the reverse of invitePlayerToParty.
     */
    public static boolean acceptPartyInvite(UUID playerId, UUID partyId) {
        checkInitialized();
        return plugin.getPartyManager().acceptInvite(playerId, partyId);
    }

    public static boolean leaveParty(UUID playerId) {
        checkInitialized();
        return plugin.getPartyManager().leaveParty(playerId);
    }

    public static boolean kickFromParty(UUID partyId, UUID playerId) {
        checkInitialized();
        return plugin.getPartyManager().kickPlayer(partyId, playerId);
    }

    public static boolean transferPartyLeadership(UUID partyId, UUID newLeaderId) {
        checkInitialized();
        return plugin.getPartyManager().transferPartyLeadership(partyId, newLeaderId);
    }

    /**
     * Looks up the party by member through the manager's getParty, which takes a player id, not a
     * party id.
     */
    public static Optional<Party> getPlayerParty(UUID playerId) {
        checkInitialized();
        return plugin.getPartyManager().getParty(playerId);
    }

    public static Optional<Party> getPartyByLeader(UUID leaderId) {
        checkInitialized();
        return plugin.getPartyManager().getPartyByLeader(leaderId);
    }

    /**
     * Wraps the manager's collection in a new ArrayList, so adding to or removing from the
     * returned list leaves the manager's collection unchanged. The Party objects inside are the
     * same instances.
     */
    public static List<Party> getAllParties() {
        checkInitialized();
        return new ArrayList<>(plugin.getPartyManager().getAllParties());
    }

    /**
     * Returns false when either player has no party. Otherwise it compares the two parties with
     * Party.equals, so two separate lookups that find the same party count as one.
     */
    public static boolean isInSameParty(UUID player1, UUID player2) {
        checkInitialized();
        Optional<Party> party1 = getPlayerParty(player1);
        Optional<Party> party2 = getPlayerParty(player2);
        return party1.isPresent() && party2.isPresent() && party1.get().equals(party2.get());
    }

    /**
     * Takes a party id, not a player id, unlike getPlayerParty.
     */
    public static int getPartySize(UUID partyId) {
        checkInitialized();
        return plugin.getPartyManager().getPartySize(partyId);
    }

    /**
     * Block checks and blockPlayer forward to the database manager, not to a friend manager.
     */
    public static CompletableFuture<Boolean> isBlocked(UUID playerUUID, UUID targetUUID) {
        checkInitialized();
        return plugin.getDatabaseManager().isBlocked(playerUUID, targetUUID);
    }

    public static CompletableFuture<Boolean> blockPlayer(UUID playerUUID, UUID targetUUID, String reason) {
        checkInitialized();
        return plugin.getDatabaseManager().blockPlayer(playerUUID, targetUUID, reason);
    }

    /**
     * Runs the delete on the async database runner and returns that future. It resolves true only
     * when at least one row was removed. It resolves false when no matching block exists, and also
     * after any exception, which is logged as severe and never reaches the future.
     */
    public static CompletableFuture<Boolean> unblockPlayer(UUID playerUUID, UUID targetUUID) {
        checkInitialized();
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "DELETE FROM blocked_players WHERE player_uuid = ? AND blocked_uuid = ?";
            // Try-with-resources closes both the statement and the pooled connection, on success
            // and on failure alike.
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                // Both UUIDs are bound as their string form, so the columns are compared against
                // the hyphenated text form.
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, targetUUID.toString());
                return stmt.executeUpdate() > 0;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to unblock player: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Only checks that the integration object exists, while isLuckPermsEnabled below also requires
     * isEnabled.
     */
    public static boolean isGriefPreventionEnabled() {
        checkInitialized();
        return plugin.getGriefPreventionIntegration() != null;
    }

    public static boolean isLuckPermsEnabled() {
        checkInitialized();
        return plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isEnabled();
    }

    /**
     * A LuckPerms per-player limit is used only when the integration exists, is enabled and the
     * player is online. Otherwise the limit is the config value party.max-size, or
     * Constants.DEFAULT_PARTY_SIZE when that key is missing. For example, an offline player always
     * gets the config value, even with LuckPerms active.
     */
    public static int getPartyLimit(UUID playerUUID) {
        checkInitialized();
        if (plugin.getLuckPermsIntegration() != null && plugin.getLuckPermsIntegration().isEnabled()) {
            // getPlayer returns null for offline players, which sends them to the config fallback.
            Player player = plugin.getServer().getPlayer(playerUUID);
            if (player != null) {
                return plugin.getLuckPermsIntegration().getPlayerPartyLimit(player);
            }
        }
        return plugin.getConfigManager().getConfig().getInt("party.max-size", Constants.DEFAULT_PARTY_SIZE);
    }

    /**
     * The name and UUID lookups go through the plugin's player utilities and complete later
     * through the returned future.
     */
    public static CompletableFuture<String> getPlayerName(UUID uuid) {
        checkInitialized();
        return plugin.getPlayerUtils().getName(uuid);
    }

    public static CompletableFuture<UUID> getPlayerUUID(String name) {
        checkInitialized();
        return plugin.getPlayerUtils().getUUID(name);
    }

    /**
     * Answers at once from the player utilities, with no future involved.
     */
    public static boolean isPlayerOnline(UUID uuid) {
        checkInitialized();
        return plugin.getPlayerUtils().isOnline(uuid);
    }

    /**
     * Calls the plugin's own reload, so it does whatever FriendsPlugin.reload does.
     */
    public static void reloadPlugin() {
        checkInitialized();
        plugin.reload();
    }

    /**
     * Throws IllegalStateException like the other methods, so this can't hand out the plugin
     * before setPlugin or after it is disabled.
     */
    public static FriendsPlugin getPlugin() {
        checkInitialized();
        return plugin;
    }
}

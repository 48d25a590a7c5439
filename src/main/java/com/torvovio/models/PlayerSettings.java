/*
 * Holds one player's friend-system preferences as mutable fields. These are toggles for requests,
 * invites, private messages, online status, notifications, sounds, gifts and chats, plus a
 * request-permission level, an auto-decline flag and a status message. The constructor turns every
 * boolean on except autoDeclineRequests, sets the permission to EVERYONE and the status message to
 * empty. After that, each setter overwrites one field without validating it or adjusting any
 * other. Only playerUUID is final.
 */
package com.torvovio.models;

import java.util.UUID;

/**
 * Represents player settings and preferences for the friend system
 */
public class PlayerSettings {
    
    /**
     * The constructor does not check this for null.
     */
    private final UUID playerUUID;
    
    /**
     * Independent of friendRequestPermission and autoDeclineRequests, since no setter changes
     * another field. Combinations such as requests enabled with permission NOBODY can therefore be
     * stored.
     */
    private boolean friendRequestsEnabled;
    private boolean partyInvitesEnabled;
    private boolean privateMessagesEnabled;
    private boolean showOnlineStatus;
    
    // Notification preferences
    private boolean friendJoinNotifications;
    private boolean friendLeaveNotifications;
    private boolean requestNotifications;
    private boolean partyNotifications;
    private boolean soundEffectsEnabled;
    
    // Privacy settings
    private FriendRequestPermission friendRequestPermission;
    private boolean autoDeclineRequests;
    
    /**
     * Separate from privateMessagesEnabled and the notification flags, so turning off
     * privateMessagesEnabled leaves friendChatEnabled and partyChatEnabled as they were.
     */
    private boolean giftsEnabled;
    private boolean partyChatEnabled;
    private boolean friendChatEnabled;

    /**
     * Starts as an empty string rather than null, but setStatusMessage accepts null, so it can be
     * null after a set.
     */
    private String statusMessage;

    /**
     * Declared in the order EVERYONE, FRIENDS_OF_FRIENDS, NOBODY, so their ordinal() values are 0,
     * 1 and 2. Reordering the constants changes those numbers for any code that stores or compares
     * ordinals.
     */
    public enum FriendRequestPermission {
        EVERYONE, FRIENDS_OF_FRIENDS, NOBODY
    }
    
    public PlayerSettings(UUID playerUUID) {
        this.playerUUID = playerUUID;
        // Default settings
        this.friendRequestsEnabled = true;
        this.partyInvitesEnabled = true;
        this.privateMessagesEnabled = true;
        this.showOnlineStatus = true;
        this.friendJoinNotifications = true;
        this.friendLeaveNotifications = true;
        this.requestNotifications = true;
        this.partyNotifications = true;
        this.soundEffectsEnabled = true;
        this.giftsEnabled = true;
        this.partyChatEnabled = true;
        this.friendChatEnabled = true;
        this.friendRequestPermission = FriendRequestPermission.EVERYONE;
        this.autoDeclineRequests = false;
        this.statusMessage = "";
    }
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public boolean isFriendRequestsEnabled() {
        return friendRequestsEnabled;
    }
    
    public void setFriendRequestsEnabled(boolean friendRequestsEnabled) {
        this.friendRequestsEnabled = friendRequestsEnabled;
    }
    
    public boolean isPartyInvitesEnabled() {
        return partyInvitesEnabled;
    }
    
    public void setPartyInvitesEnabled(boolean partyInvitesEnabled) {
        this.partyInvitesEnabled = partyInvitesEnabled;
    }
    
    public boolean isPrivateMessagesEnabled() {
        return privateMessagesEnabled;
    }
    
    public void setPrivateMessagesEnabled(boolean privateMessagesEnabled) {
        this.privateMessagesEnabled = privateMessagesEnabled;
    }
    
    public boolean isShowOnlineStatus() {
        return showOnlineStatus;
    }
    
    public void setShowOnlineStatus(boolean showOnlineStatus) {
        this.showOnlineStatus = showOnlineStatus;
    }
    
    public boolean isFriendJoinNotifications() {
        return friendJoinNotifications;
    }
    
    public void setFriendJoinNotifications(boolean friendJoinNotifications) {
        this.friendJoinNotifications = friendJoinNotifications;
    }
    
    public boolean isFriendLeaveNotifications() {
        return friendLeaveNotifications;
    }
    
    public void setFriendLeaveNotifications(boolean friendLeaveNotifications) {
        this.friendLeaveNotifications = friendLeaveNotifications;
    }
    
    public boolean isRequestNotifications() {
        return requestNotifications;
    }
    
    public void setRequestNotifications(boolean requestNotifications) {
        this.requestNotifications = requestNotifications;
    }
    
    public boolean isPartyNotifications() {
        return partyNotifications;
    }
    
    public void setPartyNotifications(boolean partyNotifications) {
        this.partyNotifications = partyNotifications;
    }
    
    public FriendRequestPermission getFriendRequestPermission() {
        return friendRequestPermission;
    }
    
    /**
     * Stores the value as given, null included; after that getFriendRequestPermission returns
     * null, and a switch on it throws NullPointerException.
     */
    public void setFriendRequestPermission(FriendRequestPermission friendRequestPermission) {
        this.friendRequestPermission = friendRequestPermission;
    }
    
    public boolean isAutoDeclineRequests() {
        return autoDeclineRequests;
    }
    
    public void setAutoDeclineRequests(boolean autoDeclineRequests) {
        this.autoDeclineRequests = autoDeclineRequests;
    }
    
    public boolean isSoundEffectsEnabled() {
        return soundEffectsEnabled;
    }
    
    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        this.soundEffectsEnabled = soundEffectsEnabled;
    }
    
    public boolean isGiftsEnabled() {
        return giftsEnabled;
    }
    
    public void setGiftsEnabled(boolean giftsEnabled) {
        this.giftsEnabled = giftsEnabled;
    }
    
    public boolean isPartyChatEnabled() {
        return partyChatEnabled;
    }
    
    public void setPartyChatEnabled(boolean partyChatEnabled) {
        this.partyChatEnabled = partyChatEnabled;
    }
    
    public boolean isFriendChatEnabled() {
        return friendChatEnabled;
    }
    
    public void setFriendChatEnabled(boolean friendChatEnabled) {
        this.friendChatEnabled = friendChatEnabled;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}

/*
 * Reads, sends, marks and soft-deletes player mail in a mail table. Every database call runs
 * through the plugin's async task manager and comes back as a CompletableFuture. Reads skip rows
 * flagged is_deleted, and the delete methods only set that flag; cleanupOldMail is the step that
 * physically removes flagged rows. Changes to a receiver's mail invalidate that receiver's entry
 * in the cache manager. sendMail checks the rate limit and input before going async, then inserts
 * the row, schedules a MailReceivedEvent and messages the receiver if they are online.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.events.MailReceivedEvent;
import com.torvovio.models.Mail;
import com.torvovio.utils.InputValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MailManager {

    private final FriendsPlugin plugin;

    public MailManager(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns at most the 100 newest undeleted messages for the receiver, newest first, with ties
     * on sent_time ordered by descending id. On SQLException the error is logged and the rows read
     * so far are returned rather than failing the future, so an empty list can mean either no mail
     * or an error.
     */
    public CompletableFuture<List<Mail>> getPlayerMail(UUID playerUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            List<Mail> mailList = new ArrayList<>();
            String query = "SELECT id, sender_uuid, subject, content, sent_time, is_read, has_attachment, attachment_data FROM mail WHERE receiver_uuid = ? AND is_deleted = FALSE ORDER BY sent_time DESC, id DESC LIMIT 100";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        // UUID.fromString throws IllegalArgumentException on a malformed string.
                        // That exception is not caught by the SQLException handler, so it would
                        // complete the future exceptionally.
                        UUID senderUUID = UUID.fromString(rs.getString("sender_uuid"));
                        String subject = rs.getString("subject");
                        String content = rs.getString("content");
                        // Converted to epoch milliseconds, the same unit sendMail gets from
                        // System.currentTimeMillis.
                        long sentTime = rs.getTimestamp("sent_time").getTime();
                        boolean isRead = rs.getBoolean("is_read");
                        
                        // The subject is not a constructor argument, so it is set separately after
                        // construction.
                        Mail mail = new Mail(id, senderUUID, playerUUID, content, sentTime, isRead);
                        mail.setSubject(subject);
                        mailList.add(mail);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error retrieving mail for " + playerUUID, e);
            }
            
            return mailList;
        });
    }

    /**
     * Filters in memory on top of getPlayerMail, so it only sees unread mail among the 100 newest
     * rows. getUnreadCount counts in SQL without that cap, so with 150 unread messages it reports
     * 150 while this list holds at most 100.
     */
    public CompletableFuture<List<Mail>> getUnreadMail(UUID playerUUID) {
        return getPlayerMail(playerUUID).thenApply(mailList -> 
            mailList.stream().filter(mail -> !mail.isRead()).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Matching on both id and receiver means a player can only load a message addressed to them.
     * The future completes with null when no row matches, when the row is soft-deleted, or after a
     * logged SQLException.
     */
    public CompletableFuture<Mail> getMail(UUID playerUUID, int mailId) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "SELECT * FROM mail WHERE id = ? AND receiver_uuid = ? AND is_deleted = FALSE";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setInt(1, mailId);
                stmt.setString(2, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        UUID senderUUID = UUID.fromString(rs.getString("sender_uuid"));
                        String subject = rs.getString("subject");
                        String content = rs.getString("content");
                        long sentTime = rs.getTimestamp("sent_time").getTime();
                        boolean isRead = rs.getBoolean("is_read");
                        
                        Mail mail = new Mail(mailId, senderUUID, playerUUID, content, sentTime, isRead);
                        mail.setSubject(subject);
                        return mail;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error retrieving mail " + mailId, e);
            }
            
            return null;
        });
    }
    
    /**
     * Rate-limited or invalid input gets an already completed false without touching the database.
     * The rate-limit check runs first, so a call later rejected for bad content has already gone
     * through tryConsume.
     */
    public CompletableFuture<Boolean> sendMail(UUID senderUUID, UUID receiverUUID, String subject, String content) {
        // Rate limiting check
        if (!plugin.getRateLimiter().tryConsume(senderUUID, "mail_send")) {
            return CompletableFuture.completedFuture(false);
        }
        
        // Input validation
        if (!InputValidator.isValidMailContent(content)) {
            return CompletableFuture.completedFuture(false);
        }
        if (!InputValidator.isValidSubject(subject)) {
            return CompletableFuture.completedFuture(false);
        }
        
        // Sanitize inputs
        String sanitizedContent = InputValidator.sanitize(content);
        // A null subject skips sanitizing. The inserted row then stores "No Subject", while the
        // Mail object built for the event keeps the null.
        String sanitizedSubject = subject != null ? InputValidator.sanitize(subject) : null;
        
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "INSERT INTO mail (sender_uuid, receiver_uuid, subject, content) VALUES (?, ?, ?, ?)";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, senderUUID.toString());
                stmt.setString(2, receiverUUID.toString());
                stmt.setString(3, sanitizedSubject != null ? sanitizedSubject : "No Subject");
                stmt.setString(4, sanitizedContent);
                stmt.executeUpdate();

                // Get the generated mail ID and create Mail object
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // Cache invalidation and the event both happen only inside this branch, so
                        // both depend on a generated key coming back.
                        int mailId = generatedKeys.getInt(1);

                        // Create Mail object for event
                        Mail newMail = new Mail(
                            mailId,
                            senderUUID,
                            receiverUUID,
                            sanitizedContent,
                            System.currentTimeMillis(),
                            false
                        );
                        newMail.setSubject(sanitizedSubject);

                        // Invalidate receiver's mail cache
                        plugin.getCacheManager().invalidateMail(receiverUUID);

                        // Fire MailReceivedEvent
                        MailReceivedEvent event = new MailReceivedEvent(newMail);
                        // callEvent is handed to runSyncLater with a delay of 0 instead of being
                        // called on this database thread.
                        plugin.getAsyncTaskManager().runSyncLater(() -> Bukkit.getPluginManager().callEvent(event), 0L);
                    }
                }
                
                // Notify online receiver
                notifyMailReceived(senderUUID, receiverUUID);
                
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error sending mail", e);
                return false;
            }
        });
    }

    
    /**
     * Returns true only when a row matched both id and receiver, and only that path invalidates
     * the cache. A failed update and an SQLException both yield false.
     */
    public CompletableFuture<Boolean> markAsRead(UUID playerUUID, int mailId) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "UPDATE mail SET is_read = TRUE WHERE id = ? AND receiver_uuid = ?";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setInt(1, mailId);
                stmt.setString(2, playerUUID.toString());
                int updated = stmt.executeUpdate();
                
                if (updated > 0) {
                    // Invalidate player's mail cache
                    plugin.getCacheManager().invalidateMail(playerUUID);
                    return true;
                }
                return false;
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error marking mail as read", e);
                return false;
            }
        });
    }

    
    /**
     * Soft delete: the flag hides the row from every read here, but the row stays in the table
     * until cleanupOldMail removes it.
     */
    public CompletableFuture<Boolean> deleteMail(UUID playerUUID, int mailId) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "UPDATE mail SET is_deleted = TRUE WHERE id = ? AND receiver_uuid = ?";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setInt(1, mailId);
                stmt.setString(2, playerUUID.toString());
                int updated = stmt.executeUpdate();
                
                if (updated > 0) {
                    // Invalidate player's mail cache
                    plugin.getCacheManager().invalidateMail(playerUUID);
                    return true;
                }
                return false;
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error deleting mail", e);
                return false;
            }
        });
    }

    
    /**
     * Returns the number of rows newly flagged; the is_deleted = FALSE condition keeps already
     * deleted rows out of that count. An SQLException yields 0, the same value as having no mail.
     */
    public CompletableFuture<Integer> deleteAllMail(UUID playerUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "UPDATE mail SET is_deleted = TRUE WHERE receiver_uuid = ? AND is_deleted = FALSE";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                int deleted = stmt.executeUpdate();
                
                if (deleted > 0) {
                    // Invalidate player's mail cache
                    plugin.getCacheManager().invalidateMail(playerUUID);
                }
                
                return deleted;
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error deleting all mail", e);
                return 0;
            }
        });
    }

    
    /**
     * Counted in SQL with no row limit, so it can exceed what getUnreadMail returns. Errors are
     * logged and the count falls back to 0.
     */
    public CompletableFuture<Integer> getUnreadCount(UUID playerUUID) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "SELECT COUNT(*) FROM mail WHERE receiver_uuid = ? AND is_read = FALSE AND is_deleted = FALSE";
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error counting unread mail", e);
            }
            
            return 0;
        });
    }
    
    /**
     * Receivers who are not online get nothing here. The sender's name comes from an
     * offline-player lookup, falling back to "Unknown" when no name is known for that UUID.
     */
    private void notifyMailReceived(UUID senderUUID, UUID receiverUUID) {
        Player receiver = Bukkit.getPlayer(receiverUUID);
        if (receiver != null) {
            String senderName = Bukkit.getOfflinePlayer(senderUUID).getName();
            if (senderName == null) {
                senderName = "Unknown";
            }
            receiver.sendMessage(plugin.getConfigManager().getMessage("messages.mail.new-mail")
                    .replace("{player}", senderName));
        }
    }
    
    /**
     * The callback runs wherever getUnreadCount's future completes. Nothing is sent when the count
     * is zero or when the player has gone offline before the count arrives.
     */
    public void notifyUnreadMail(UUID playerUUID) {
        getUnreadCount(playerUUID).thenAccept(count -> {
            if (count > 0) {
                Player player = Bukkit.getPlayer(playerUUID);
                if (player != null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.unread-on-join")
                            .replace("{count}", String.valueOf(count)));
                }
            }
        });
    }

    
    /**
     * Permanently deletes only rows that are already soft-deleted and whose sent_time is older
     * than daysOld days. The default query uses SQLite syntax, where '-' || ? || ' days' builds a
     * modifier string; for example, daysOld 30 becomes '-30 days'. The MySQL form replaces it when
     * the pool reports the db type "mysql". Returns the deleted row count, or 0 on error.
     */
    public CompletableFuture<Integer> cleanupOldMail(int daysOld) {
        return plugin.getAsyncTaskManager().runDatabaseAsync(() -> {
            String query = "DELETE FROM mail WHERE is_deleted = TRUE AND sent_time < datetime('now', '-' || ? || ' days')";
            
            if (plugin.getDatabaseManager().getConnectionPool().getDbType().equals("mysql")) {
                query = "DELETE FROM mail WHERE is_deleted = TRUE AND sent_time < DATE_SUB(NOW(), INTERVAL ? DAY)";
            }
            
            try (Connection conn = plugin.getDatabaseManager().getConnectionPool().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setInt(1, daysOld);
                return stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error cleaning up old mail", e);
                return 0;
            }
        });
    }
}

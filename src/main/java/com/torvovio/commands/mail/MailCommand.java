/*
 * Runs the mail command: players read their mail a page at a time, send a message to another
 * player by name, or delete mail by id or all at once. onCommand checks the sender type, the
 * friends.mail permission and the mail.enabled setting before dispatching on args[0]. Reading,
 * sending and deleting start from asynchronous mail manager or database calls, and their callbacks
 * build replies from configured message templates by replacing {placeholder} tokens. After a mail
 * is stored, a recipient online on this server is told directly; otherwise an online player is
 * chosen for the network manager to send the mail through.
 */
package com.torvovio.commands.mail;

import com.torvovio.FriendsPlugin;
import com.torvovio.models.Mail;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.InputValidator;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MailCommand implements CommandExecutor {
    private final FriendsPlugin plugin;
    private final DateTimeFormatter dateFormat;

    public MailCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
        // One formatter is kept for all calls; it is safe to share between threads, and its times
        // are shown in the server's default time zone.
        this.dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players have a mailbox, so console and other senders get the players-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("friends.mail")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // A missing mail.enabled key counts as enabled.
        if (!plugin.getConfigManager().getConfig().getBoolean("mail.enabled", true)) {
            player.sendMessage(ColorScheme.error("The mail system is disabled on this server."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // The subcommand is matched case-insensitively; an unknown one gets the configured
        // unknown-command message, not the help text.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "read":
                return handleRead(player, args);
            case "send":
                return handleSend(player, args);
            case "delete":
                return handleDelete(player, args);
            case "help":
                sendHelp(player);
                return true;
            default:
                player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.unknown-command"));
                return true;
        }
    }

    /**
     * args[1] is an optional page number and args[2] an optional mail id to open; page numbers
     * below 1 are raised to 1, and a non-numeric page stops before any mail is fetched.
     */
    private boolean handleRead(Player player, String[] args) {
        int page = 1;
        if (args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
                if (page < 1)
                    page = 1;
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.invalid-page"));
                return true;
            }
        }

        // The lambda below can only capture an effectively final copy of the page number.
        final int finalPage = page;

        plugin.getMailManager().getPlayerMail(player.getUniqueId()).thenAccept(mails -> {
            if (mails.isEmpty()) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.no-mail"));
                return;
            }

            int mailsPerPage = 5;
            // Page count is ceiling division by five, e.g. 12 mails give (12 + 4) / 5 = 3 pages
            // and 10 mails give 2.
            int totalPages = (mails.size() + mailsPerPage - 1) / mailsPerPage;

            // A page past the end is reported with the real page count in {max}, and nothing else
            // is listed.
            if (finalPage > totalPages) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.page-not-exist")
                        .replace("{max}", String.valueOf(totalPages)));
                return;
            }

            // For page 3 of 12 mails, start is 10 and end is min(15, 12) = 12, so indices 10 and
            // 11 are shown.
            int startIndex = (finalPage - 1) * mailsPerPage;
            int endIndex = Math.min(startIndex + mailsPerPage, mails.size());

            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.header")
                    .replace("{page}", String.valueOf(finalPage))
                    .replace("{total}", String.valueOf(totalPages)));

            for (int i = startIndex; i < endIndex; i++) {
                Mail mail = mails.get(i);
                String senderName = Bukkit.getOfflinePlayer(mail.getSenderUUID()).getName();
                // A sender the server has no name for is shown as "Unknown".
                if (senderName == null)
                    senderName = "Unknown";

                // sentTime is treated as epoch milliseconds.
                String date = dateFormat.format(Instant.ofEpochMilli(mail.getSentTime()));
                // The status is taken before markAsRead below, so a mail shows as unread the first
                // time it is listed.
                String readStatus = mail.isRead() ? plugin.getConfigManager().getMessage("messages.mail.read.status-read") :
                        plugin.getConfigManager().getMessage("messages.mail.read.status-unread");

                player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.item")
                        .replace("{id}", String.valueOf(mail.getId()))
                        .replace("{sender}", senderName)
                        .replace("{date}", date)
                        .replace("{status}", readStatus));

                // Listing a mail on a page is enough to mark it read; the result of markAsRead is
                // not waited for.
                if (!mail.isRead()) {
                    plugin.getMailManager().markAsRead(player.getUniqueId(), mail.getId());
                }
            }

            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.content-tip"));
            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.page-tip")
                    .replace("{current}", String.valueOf(finalPage))
                    .replace("{total}", String.valueOf(totalPages)));

            // The id is looked up in the player's whole mail list, not only the current page, so
            // "read 1 7" opens mail 7 even if it sits on another page; the requested page must
            // still exist.
            if (args.length > 2) {
                try {
                    int mailId = Integer.parseInt(args[2]);
                    Mail selectedMail = mails.stream()
                            .filter(mail -> mail.getId() == mailId)
                            .findFirst()
                            .orElse(null);

                    if (selectedMail != null) {
                        String senderName = Bukkit.getOfflinePlayer(selectedMail.getSenderUUID()).getName();
                        if (senderName == null)
                            senderName = "Unknown";

                        String date = dateFormat.format(Instant.ofEpochMilli(selectedMail.getSentTime()));

                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.content-header")
                                .replace("{id}", String.valueOf(selectedMail.getId()))
                                .replace("{sender}", senderName)
                                .replace("{date}", date));

                        // The mail body goes into the {content} slot of the configured template.
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.content")
                                .replace("{content}", selectedMail.getContent()));

                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.content-footer"));

                        if (!selectedMail.isRead()) {
                            plugin.getMailManager().markAsRead(player.getUniqueId(), selectedMail.getId());
                        }
                    } else {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.invalid-id"));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.read.invalid-id"));
                }
            }
        });

        return true;
    }

    /**
     * args[1] is the recipient and at least one word of content must follow in args[2] onward.
     */
    private boolean handleSend(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.usage"));
            return true;
        }

        String targetName = args[1];
        // The self check compares the typed name with the sender's name ignoring case, before any
        // lookup.
        if (targetName.equalsIgnoreCase(player.getName())) {
            player.sendMessage(ColorScheme.error("You cannot mail yourself."));
            return true;
        }

        // Try to find player online first (fast path)
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        if (targetPlayer != null) {
            sendMailToPlayer(player, targetPlayer.getUniqueId(), targetPlayer.getName(), args);
        } else {
            // If not online, resolve the UUID asynchronously
            plugin.getPlayerUtils().getUUID(targetName).thenAccept(uuid -> {
                // A name that cannot be resolved to a UUID ends the send with the not-found
                // message.
                if (uuid == null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName));
                    return;
                }
                sendMailToPlayer(player, uuid, targetName, args);
            });
        }

        return true;
    }

    /**
     * Every word from args[2] on is joined with single spaces to form the body.
     */
    private void sendMailToPlayer(Player sender, UUID targetUUID, String targetName, String[] args) {
        // Build content
        StringBuilder contentBuilder = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            contentBuilder.append(args[i]).append(" ");
        }
        String content = contentBuilder.toString().trim();

        // An empty body stops the send before any length check or database call.
        if (content.isEmpty()) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.empty"));
            return;
        }

        // Length is checked on the raw text before sanitising.
        if (!InputValidator.isValidMailContent(content)) {
            sender.sendMessage(ColorScheme.error("Mail content is too long! Maximum 2000 characters."));
            return;
        }

        content = InputValidator.sanitize(content);
        String finalContent = content;

        // Check blocked status
        plugin.getDatabaseManager().isBlocked(targetUUID, sender.getUniqueId()).thenAccept(blocked -> {
            if (blocked) {
                plugin.getScheduler().entity(sender, () -> sender.sendMessage(ColorScheme.error("You cannot mail this player.")));
                return;
            }

            // Send mail
            plugin.getMailManager().sendMail(sender.getUniqueId(), targetUUID, "Message from " + sender.getName(), finalContent)
                    .thenAccept(success -> {
                        if (success) {
                            sender.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.success")
                                    .replace("{player}", targetName));

                            // Only a recipient online on this server gets the immediate
                            // notification.
                            Player targetPlayer = Bukkit.getPlayer(targetUUID);
                            if (targetPlayer != null && targetPlayer.isOnline()) {
                                targetPlayer.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.notification")
                                        .replace("{player}", sender.getName()));
                            } else {
                                // Send cross-server
                                Player networkTarget = findNetworkTarget(sender);
                                if (networkTarget != null) {
                                    plugin.getScheduler().entity(networkTarget, () -> plugin.getNetworkManager().sendMail(
                                            sender.getUniqueId(),
                                            targetUUID,
                                            sender.getName(),
                                            finalContent,
                                            networkTarget
                                    ));
                                }
                            }
                        } else {
                            sender.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.failed")
                                    .replace("{player}", targetName));
                        }
                    }).exceptionally(ex -> {
                        plugin.getScheduler().entity(sender, () -> sender.sendMessage(plugin.getConfigManager().getMessage("messages.mail.send.failed")
                                .replace("{player}", targetName)));
                        return null;
                    });
        });
    }

    /**
     * args[1] is either "all", in any case, or a numeric mail id.
     */
    private boolean handleDelete(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.usage"));
            return true;
        }

        String arg = args[1].toLowerCase();

        if (arg.equals("all")) {
            // Deletions are started one per mail and not waited for, so the count reports how many
            // were requested, not how many succeeded.
            plugin.getMailManager().getPlayerMail(player.getUniqueId()).thenAccept(mails -> {
                int count = 0;
                for (Mail mail : mails) {
                    plugin.getMailManager().deleteMail(player.getUniqueId(), mail.getId());
                    count++;
                }

                if (count > 0) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.all-success")
                            .replace("{count}", String.valueOf(count)));
                } else {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.no-mail"));
                }
            });
            return true;
        }

        try {
            int mailId = Integer.parseInt(args[1]);

            // The id must be in the player's own mail list before deleteMail is called, so an id
            // from someone else's mail gets the not-found message.
            plugin.getMailManager().getPlayerMail(player.getUniqueId()).thenAccept(mails -> {
                boolean found = false;
                for (Mail mail : mails) {
                    if (mail.getId() == mailId) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.not-found")
                            .replace("{id}", String.valueOf(mailId)));
                    return;
                }

                plugin.getMailManager().deleteMail(player.getUniqueId(), mailId).thenAccept(success -> {
                    if (success) {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.success")
                                .replace("{id}", String.valueOf(mailId)));
                    } else {
                        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.failed")
                                .replace("{id}", String.valueOf(mailId)));
                    }
                });
            });

        } catch (NumberFormatException e) {
            // Only a non-numeric id is caught here; the callbacks run later, outside this try.
            player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.delete.invalid-id"));
        }

        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.help.read"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.help.send"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.help.delete"));
        player.sendMessage(plugin.getConfigManager().getMessage("messages.mail.help.footer"));
    }

    /**
     * Returns the sender while they are online, otherwise the first online player, or null when
     * nobody is online.
     */
    private Player findNetworkTarget(Player sender) {
        if (sender != null && sender.isOnline()) {
            return sender;
        }
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            return Bukkit.getOnlinePlayers().iterator().next();
        }
        return null;
    }
}

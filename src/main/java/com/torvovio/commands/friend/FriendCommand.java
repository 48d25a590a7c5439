/*
 * Handles the /friend command for players. onCommand checks that the sender is a player with
 * friends.use, then sends the first argument (any case, with several aliases) either to a private
 * handler or to a newly built subcommand object; with no argument it opens the main menu GUI. Most
 * handlers turn a target name into a UUID, first from online players and otherwise through the
 * plugin's asynchronous UUID lookup. They then chain CompletableFuture stages on the friend,
 * block, settings or database managers and report the results in chat. The only state held here is
 * teleport requests: a concurrent map from target to requester, filled by tp, consumed by tpaccept
 * and tpdeny, and pruned by a repeating asynchronous task that the constructor starts.
 */
package com.torvovio.commands.friend;

import com.torvovio.FriendsPlugin;
import com.torvovio.gui.menus.FriendRequestsGUI;
import com.torvovio.gui.menus.FriendsListGUI;
import com.torvovio.gui.menus.FriendsMainMenuGUI;
import com.torvovio.utils.ChatUtils;
import com.torvovio.utils.ColorScheme;
import com.torvovio.utils.InputValidator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class FriendCommand implements CommandExecutor {

    /**
     * Gives access to every manager, the scheduler and the configuration; it is set once in the
     * constructor.
     */
    private final FriendsPlugin plugin;

    /**
     * Pending teleport requests, keyed by the UUID of the player being asked, with the requester
     * stored in the value. Each target therefore holds at most one request, and a newer tp from
     * anyone replaces it. The map is concurrent because the cleanup task iterates it on an
     * asynchronous timer while command handlers and future callbacks change it.
     */
    private final Map<UUID, TpRequest> tpRequests = new ConcurrentHashMap<>();
    /**
     * Lifetime of a teleport request in milliseconds, compared against differences of
     * System.currentTimeMillis. 60000 ms is one minute, so a request made at time T counts as
     * expired from T+60001 onward.
     */
    private static final long TP_REQUEST_TIMEOUT = 60000;

    /**
     * Records who asked to teleport and when. The timestamp is taken at construction, so building
     * a new object for the same pair restarts the timeout.
     */
    private static class TpRequest {
        final UUID requester;
        final long timestamp;

        TpRequest(UUID requester) {
            this.requester = requester;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Uses strictly greater than the timeout, so a request exactly 60000 ms old still counts
         * as live.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > TP_REQUEST_TIMEOUT;
        }
    }

    /**
     * Starts the cleanup timer straight away, so every constructed instance schedules its own
     * repeating task over its own map.
     */
    public FriendCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    /**
     * Removes expired teleport requests so that targets who never answer do not keep entries.
     * Iterator.remove on a ConcurrentHashMap entry set is allowed while other threads change the
     * map. The handlers also check isExpired themselves, so a stale entry that survives until the
     * next run is still rejected. The delay and the period are both passed as 1200 to the plugin's
     * scheduler.
     */
    private void startCleanupTask() {
        plugin.getScheduler().asyncTimer(() -> {
            Iterator<Map.Entry<UUID, TpRequest>> it = tpRequests.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue().isExpired()) {
                    it.remove();
                }
            }
        }, 1200L, 1200L);
    }

    /**
     * Always returns true, including for unknown subcommands, so Bukkit never prints the command's
     * usage text and every error is reported through messages instead. friends.use is checked
     * before any subcommand, and some handlers check a further permission of their own.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Pattern matching binds player for all later code; any sender that is not a Player gets
        // the players-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("messages.general.players-only"));
            return true;
        }

        if (!player.hasPermission("friends.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        // With no arguments the main menu opens; the same GUI is reachable as /friend menu or
        // /friend gui.
        if (args.length == 0) {
            plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin));
            return true;
        }

        // Lowercased so subcommands match in any case, e.g. /friend ADD Steve routes to handleAdd.
        // Only the subcommand is lowercased; the later arguments keep their case.
        String subCommand = args[0].toLowerCase();

        // Several cases share a handler as aliases, e.g. tp, tpa and teleport, or chat and c.
        // Every handler receives the full args array, so its own arguments start at index 1.
        switch (subCommand) {
            case "add":    return handleAdd(player, args);
            case "remove": return handleRemove(player, args);
            case "accept": return handleAccept(player, args);
            case "deny":   return handleDeny(player, args);
            case "list":   return handleList(player, args);
            case "requests": return handleRequests(player);
            case "outgoing": return handleOutgoing(player);
            case "cancel":   return handleCancel(player, args);
            case "best":
            case "bestfriend": return handleBestFriend(player, args);
            case "group":  return handleGroup(player, args);
            case "note":   return handleNote(player, args);
            case "nick":
            case "nickname": return handleNickname(player, args);
            case "favorite":
            case "fav":    return handleFavorite(player, args);
            case "tp":
            case "tpa":
            case "teleport": return handleTeleport(player, args);
            case "tpaccept":
            case "tpyes": return handleTpAccept(player, args);
            case "tpdeny":
            case "tpno":  return handleTpDeny(player, args);
            case "jump":
            case "join": return handleJump(player, args);
            case "info":   return handleInfo(player, args);

            case "block":  return handleBlock(player, args);
            case "unblock": return handleUnblock(player, args);
            case "blocked": return handleBlocked(player);

            case "emote":  return handleEmote(player, args);
            case "compass":
            case "waypoint": return handleCompass(player, args);
            case "seen":   return handleSeen(player, args);
            case "chat":
            case "c":      return handleFriendChat(player, args);
            case "status": return handleStatus(player, args);

            case "menu":
            case "gui": plugin.getGUIManager().openGUI(player, new FriendsMainMenuGUI(plugin)); return true;

            // Each invocation constructs a new handler object, passing the plugin and the full
            // args array. Instance fields of these objects therefore do not carry over from one
            // command to the next.
            case "streak":
            case "streaks": return new StreakSubcommand(plugin).handle(player, args);
            case "trust":   return new TrustSubcommand(plugin).handle(player, args);
            case "level":
            case "levels":  return new LevelSubcommand(plugin).handle(player, args);
            case "wishlist":
            case "wish":    return new WishlistSubcommand(plugin).handle(player, args);
            case "rps":       return new RpsSubcommand(plugin).handle(player, args);

            case "help":   sendHelp(player); return true;
            case "reload": return handleReload(player);

            // Unknown subcommands get the configured message and still return true.
            default: player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.unknown-command")); return true;
        }
    }

    /**
     * Looks the name up among online players first. Only if that fails does it fall back to the
     * asynchronous UUID lookup, whose callback later runs handleFriendRequest. Returns true
     * straight away, before any lookup finishes.
     */
    private boolean handleAdd(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.add.usage"));
            return true;
        }

        String targetName = args[1];
        Player targetPlayer = Bukkit.getPlayerExact(targetName);

        if (targetPlayer == null) {
            plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                if (targetUUID == null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName));
                    return;
                }
                handleFriendRequest(player, targetUUID, targetName);
            });
        } else {
            // Uses the online player's own getName, so messages show the name's real
            // capitalization rather than what was typed.
            handleFriendRequest(player, targetPlayer.getUniqueId(), targetPlayer.getName());
        }

        return true;
    }

    /**
     * The self check here compares UUIDs, and it is the only self check on the add path.
     * Friendship is checked before anything is sent. The second stage receives null when the two
     * are already friends, the manager's true when a request was created, and its false otherwise,
     * which is reported as an earlier request to the same player.
     */
    private void handleFriendRequest(Player player, UUID targetUUID, String targetName) {
        if (player.getUniqueId().equals(targetUUID)) {
            player.sendMessage(ColorScheme.error("You cannot add yourself as a friend."));
            return;
        }

        // thenCompose flattens the manager's nested future, so the next stage receives the Boolean
        // itself.
        plugin.getFriendManager().areFriends(player.getUniqueId(), targetUUID).thenCompose(areFriends -> {
            if (areFriends) {
                player.sendMessage(ColorScheme.secondary("You are already friends with ") + ColorScheme.primary(targetName));
                // Completes with null, so the next stage sends nothing more.
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
            return plugin.getFriendManager().sendFriendRequest(player.getUniqueId(), targetUUID, null);
        }).thenAccept(success -> {
            // null means the already-friends branch ran and the player has already been told, so
            // nothing more is sent.
            if (success == null) return;

            if (success) {
                player.sendMessage(ColorScheme.success("Friend request sent to ") + ColorScheme.primary(targetName));

                // If the target is on this server they are told directly. Otherwise the notice
                // goes through the network manager, scheduled on the carrier player's entity task.
                Player target = Bukkit.getPlayer(targetUUID);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ColorScheme.highlight(player.getName()) + ColorScheme.secondary(" sent you a friend request!"));
                } else {
                    // findNetworkTarget normally returns the sender, who is online while running
                    // the command. When it finds no player to carry the message, no network notice
                    // is sent.
                    Player networkTarget = findNetworkTarget(player);
                    if (networkTarget != null) {
                        plugin.getScheduler().entity(networkTarget, () -> {
                            plugin.getNetworkManager().sendFriendRequest(player.getUniqueId(), targetUUID, player.getName(), networkTarget);
                        });
                    }
                }
            } else {
                player.sendMessage(ColorScheme.secondary("You already sent a request to ") + ColorScheme.primary(targetName));
            }
        }).exceptionally(ex -> {
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            return null;
        });
    }

    /**
     * Same lookup pattern as handleAdd, except that isSelf rejects the sender's own name before
     * any lookup.
     */
    private boolean handleRemove(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.remove.usage"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }
        Player targetPlayer = Bukkit.getPlayerExact(targetName);

        if (targetPlayer == null) {
            plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                if (targetUUID == null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName));
                    return;
                }
                removeFriend(player, targetUUID, targetName);
            });
        } else {
            removeFriend(player, targetPlayer.getUniqueId(), targetPlayer.getName());
        }

        return true;
    }

    /**
     * When they are not friends, the method sends its own message and passes false on, so the next
     * stage sends nothing further. Only true from the manager's removeFriend triggers the
     * confirmation and the notice to the other player. The null check guards the Boolean before
     * unboxing.
     */
    private void removeFriend(Player player, UUID targetUUID, String targetName) {
        plugin.getFriendManager().areFriends(player.getUniqueId(), targetUUID).thenCompose(areFriends -> {
            if (!areFriends) {
                player.sendMessage(ColorScheme.secondary("You are not friends with ") + ColorScheme.primary(targetName));
                return java.util.concurrent.CompletableFuture.completedFuture(false);
            }
            return plugin.getFriendManager().removeFriend(player.getUniqueId(), targetUUID);
        }).thenAccept(success -> {
            if (success != null && success) {
                player.sendMessage(ColorScheme.error("Removed friend: ") + ColorScheme.primary(targetName));

                Player target = Bukkit.getPlayer(targetUUID);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ColorScheme.secondary("You are no longer friends with ") + ColorScheme.primary(player.getName()));
                } else {
                    Player networkTarget = findNetworkTarget(player);
                    if (networkTarget != null) {
                        plugin.getScheduler().entity(networkTarget, () -> {
                            plugin.getNetworkManager().sendFriendRemove(player.getUniqueId(), targetUUID, networkTarget);
                        });
                    }
                }
            }
        }).exceptionally(ex -> {
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            return null;
        });
    }

    /**
     * Same lookup as handleRemove. The named player is the one who sent the request being
     * accepted.
     */
    private boolean handleAccept(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.accept.usage"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }
        Player targetPlayer = Bukkit.getPlayerExact(targetName);

        if (targetPlayer == null) {
            plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                if (targetUUID == null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName));
                    return;
                }
                acceptFriendRequest(player, targetUUID, targetName);
            });
        } else {
            acceptFriendRequest(player, targetPlayer.getUniqueId(), targetPlayer.getName());
        }

        return true;
    }

    /**
     * Accepts only if the player's pending requests include one whose sender is targetUUID. For
     * example, with requests from A and B, /friend accept C replies that there is no request from
     * C and never calls the manager's accept. On success the sender is notified, locally or over
     * the network, as on the add and remove paths.
     */
    private void acceptFriendRequest(Player player, UUID targetUUID, String targetName) {
        plugin.getFriendManager().getPendingRequests(player.getUniqueId()).thenCompose(requests -> {
            boolean hasRequest = requests.stream().anyMatch(request -> request.getSenderUUID().equals(targetUUID));
            if (!hasRequest) {
                player.sendMessage(ColorScheme.secondary("No friend request from ") + ColorScheme.primary(targetName));
                return java.util.concurrent.CompletableFuture.completedFuture(false);
            }
            return plugin.getFriendManager().acceptFriendRequest(player.getUniqueId(), targetUUID);
        }).thenAccept(success -> {
            if (success != null && success) {
                player.sendMessage(ColorScheme.success("You are now friends with ") + ColorScheme.primary(targetName));

                Player target = Bukkit.getPlayer(targetUUID);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ColorScheme.highlight(player.getName()) + ColorScheme.success(" accepted your friend request!"));
                } else {
                    Player networkTarget = findNetworkTarget(player);
                    if (networkTarget != null) {
                        plugin.getScheduler().entity(networkTarget, () -> {
                            plugin.getNetworkManager().sendFriendAccept(player.getUniqueId(), targetUUID, networkTarget);
                        });
                    }
                }
            }
        }).exceptionally(ex -> {
            player.sendMessage(ColorScheme.error("Something went wrong. Please try again."));
            return null;
        });
    }

    /**
     * Mirrors handleAccept's argument handling, including the isSelf check.
     */
    private boolean handleDeny(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.deny.usage"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }
        Player targetPlayer = Bukkit.getPlayerExact(targetName);

        if (targetPlayer == null) {
            plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                if (targetUUID == null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("messages.general.player-not-found").replace("{player}", targetName));
                    return;
                }
                denyFriendRequest(player, targetUUID, targetName);
            });
        } else {
            denyFriendRequest(player, targetPlayer.getUniqueId(), targetPlayer.getName());
        }

        return true;
    }

    /**
     * Checks for a pending request the same way acceptFriendRequest does, but nests the deny call
     * inside thenAccept instead of composing. Only a true result produces a message, and the
     * requester is not notified.
     */
    private void denyFriendRequest(Player player, UUID targetUUID, String targetName) {
        plugin.getFriendManager().getPendingRequests(player.getUniqueId()).thenAccept(requests -> {
            boolean hasRequest = requests.stream().anyMatch(request -> request.getSenderUUID().equals(targetUUID));
            if (!hasRequest) {
                player.sendMessage(ColorScheme.secondary("No friend request from ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().denyFriendRequest(player.getUniqueId(), targetUUID).thenAccept(success -> {
                if (success) {
                    player.sendMessage(ColorScheme.error("Denied friend request from ") + ColorScheme.primary(targetName));
                }
            });
        });
    }

    /**
     * Opens the friends list GUI with false as its flag; any further arguments are ignored.
     */
    private boolean handleList(Player player, String[] args) {
        plugin.getGUIManager().openGUI(player, new FriendsListGUI(plugin, false));
        return true;
    }

    private boolean handleRequests(Player player) {
        plugin.getGUIManager().openGUI(player, new FriendRequestsGUI(plugin));
        return true;
    }

    private boolean handleOutgoing(Player player) {

        plugin.getGUIManager().openGUI(player, new FriendRequestsGUI(plugin));
        return true;
    }

    /**
     * The not-found message here is built inline rather than read from the messages config, unlike
     * on the add and remove paths.
     */
    private boolean handleCancel(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend cancel <player>"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }
        Player targetPlayer = Bukkit.getPlayerExact(targetName);

        if (targetPlayer == null) {

            plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                if (targetUUID == null) {
                    player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                    return;
                }
                cancelFriendRequest(player, targetUUID, targetName);
            });
        } else {
            cancelFriendRequest(player, targetPlayer.getUniqueId(), targetPlayer.getName());
        }

        return true;
    }

    /**
     * One call to the manager decides both outcomes. True is reported as the request being
     * cancelled, and false as no pending request to that player.
     */
    private void cancelFriendRequest(Player player, UUID targetUUID, String targetName) {
        plugin.getFriendManager().cancelFriendRequest(player.getUniqueId(), targetUUID).thenAccept(success -> {
            if (success) {
                player.sendMessage(ColorScheme.error("Canceled friend request to ") + ColorScheme.primary(targetName));
            } else {
                player.sendMessage(ColorScheme.secondary("No pending friend request to ") + ColorScheme.primary(targetName));
            }
        });
    }

    /**
     * Always resolves the name through the asynchronous UUID lookup, even for online players, then
     * toggles the flag. The new state is the opposite of the stored one, so a friend currently
     * marked best becomes unmarked. The read and the write are separate calls, and the message
     * reports the state computed from the read.
     */
    private boolean handleBestFriend(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend best <player>"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().getFriend(player.getUniqueId(), targetUUID).thenAccept(friend -> {
                if (friend == null) {
                    player.sendMessage(ColorScheme.secondary("You are not friends with ") + ColorScheme.primary(targetName));
                    return;
                }

                boolean newState = !friend.isBestFriend();
                plugin.getFriendManager().setBestFriend(player.getUniqueId(), targetUUID, newState).thenAccept(success -> {
                    if (success) {
                        if (newState) {
                            player.sendMessage(ColorScheme.success("Added ") + ColorScheme.highlight(targetName) + ColorScheme.success(" as best friend!"));
                        } else {
                            player.sendMessage(ColorScheme.secondary("Removed ") + ColorScheme.primary(targetName) + ColorScheme.secondary(" from best friends"));
                        }
                    }
                });
            });
        });

        return true;
    }

    /**
     * The second argument picks the action and is lowercased; group names and player names keep
     * the case they were typed in. Each action checks its own argument count, because set needs
     * four arguments while create and delete need three.
     */
    private boolean handleGroup(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend group <create|delete|set|list> [name] [player]"));
            return true;
        }

        String action = args[1].toLowerCase();

        switch (action) {
            case "create":
                if (args.length < 3) {
                    player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend group create <name>"));
                    return true;
                }
                // The group name is passed as typed, with no length or character check here. A
                // false result is reported as the group already existing.
                String groupName = args[2];
                plugin.getFriendManager().createGroup(player.getUniqueId(), groupName, null).thenAccept(success -> {
                    if (success) {
                        player.sendMessage(ColorScheme.success("Created group: ") + ColorScheme.highlight(groupName));
                    } else {
                        player.sendMessage(ColorScheme.error("Group already exists: ") + ColorScheme.primary(groupName));
                    }
                });
                break;
            case "delete":
                if (args.length < 3) {
                    player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend group delete <name>"));
                    return true;
                }
                String delGroup = args[2];
                plugin.getFriendManager().deleteGroup(player.getUniqueId(), delGroup).thenAccept(success -> {
                    if (success) {
                        player.sendMessage(ColorScheme.success("Deleted group: ") + ColorScheme.highlight(delGroup));
                    } else {
                        player.sendMessage(ColorScheme.error("Failed to delete group: ") + ColorScheme.primary(delGroup));
                    }
                });
                break;
            // The player comes first, then the group: /friend group set Steve builders puts Steve
            // into builders.
            case "set":
                if (args.length < 4) {
                    player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend group set <player> <group>"));
                    return true;
                }
                String targetName = args[2];
                String setGroup = args[3];
                if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }
                plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
                    if (targetUUID == null) {
                        player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                        return;
                    }
                    plugin.getFriendManager().setFriendGroup(player.getUniqueId(), targetUUID, setGroup).thenAccept(success -> {
                        if (success) {
                            player.sendMessage(ColorScheme.success("Added ") + ColorScheme.highlight(targetName) + ColorScheme.success(" to group: ") + ColorScheme.highlight(setGroup));
                        } else {
                            player.sendMessage(ColorScheme.error("Failed to set group for ") + ColorScheme.primary(targetName));
                        }
                    });
                });
                break;
            case "list":
                // Lists every group name the manager returns for this player, or a hint to create
                // one when the list is empty.
                plugin.getFriendManager().getPlayerGroups(player.getUniqueId()).thenAccept(groups -> {
                    if (groups.isEmpty()) {
                        player.sendMessage(ColorScheme.secondary("You have no friend groups. Create one with /friend group create <name>"));
                    } else {
                        player.sendMessage(ChatUtils.formatHeader("Friend Groups"));
                        for (String g : groups) {
                            player.sendMessage("§7  - §b" + g);
                        }
                    }
                });
                break;
            default:
                player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend group <create|delete|set|list>"));
                break;
        }

        return true;
    }

    /**
     * Everything after the player name becomes the note, so /friend note Steve owes me 5 diamonds
     * stores "owes me 5 diamonds". At least one word of note is required. A false result is
     * reported as the two possibly not being friends.
     */
    private boolean handleNote(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend note <player> <note...>"));
            return true;
        }

        String targetName = args[1];
        String note = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().setFriendNote(player.getUniqueId(), targetUUID, note).thenAccept(success -> {
                if (success) {
                    player.sendMessage(ColorScheme.success("Note set for ") + ColorScheme.highlight(targetName));
                } else {
                    player.sendMessage(ColorScheme.error("Failed to set note. Are you friends with ") + ColorScheme.primary(targetName) + ColorScheme.error("?"));
                }
            });
        });

        return true;
    }

    /**
     * Joins the remaining arguments as handleNote does, and rejects a nickname longer than
     * InputValidator.MAX_NICKNAME_LENGTH before any lookup.
     */
    private boolean handleNickname(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend nick <player> <nickname>"));
            return true;
        }

        String targetName = args[1];
        String nickname = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        if (nickname.length() > InputValidator.MAX_NICKNAME_LENGTH) {
            player.sendMessage(ColorScheme.error("Nickname too long (max 32 characters)"));
            return true;
        }

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().setFriendNickname(player.getUniqueId(), targetUUID, nickname).thenAccept(success -> {
                if (success) {
                    player.sendMessage(ColorScheme.success("Set nickname for ") + ColorScheme.highlight(targetName) + ColorScheme.success(" to ") + ColorScheme.highlight(nickname));
                } else {
                    player.sendMessage(ColorScheme.error("Failed to set nickname. Are you friends with ") + ColorScheme.primary(targetName) + ColorScheme.error("?"));
                }
            });
        });

        return true;
    }

    /**
     * Toggles the favorite flag the way handleBestFriend toggles best-friend status, reading the
     * current value from getFriend first.
     */
    private boolean handleFavorite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend fav <player>"));
            return true;
        }

        String targetName = args[1];
        if (isSelf(player, targetName)) { player.sendMessage(ColorScheme.error("You cannot target yourself.")); return true; }

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().getFriend(player.getUniqueId(), targetUUID).thenAccept(friend -> {
                if (friend == null) {
                    player.sendMessage(ColorScheme.secondary("You are not friends with ") + ColorScheme.primary(targetName));
                    return;
                }

                boolean newState = !friend.isFavorite();
                plugin.getFriendManager().setFavorite(player.getUniqueId(), targetUUID, newState).thenAccept(success -> {
                    if (success) {
                        if (newState) {
                            player.sendMessage(ColorScheme.success("Added ") + ColorScheme.highlight(targetName) + ColorScheme.success(" to favorites!"));
                        } else {
                            player.sendMessage(ColorScheme.secondary("Removed ") + ColorScheme.primary(targetName) + ColorScheme.secondary(" from favorites"));
                        }
                    }
                });
            });
        });

        return true;
    }

    /**
     * Requires friends.teleport on top of friends.use, and a target who is online on this server.
     * Bukkit.getPlayer can also match a partial name, so the messages use targetPlayer.getName for
     * the resolved name. The request is stored only once the friendship check passes, inside the
     * future's callback.
     */
    private boolean handleTeleport(Player player, String[] args) {
        if (!player.hasPermission("friends.teleport")) {
            player.sendMessage(ColorScheme.error("You don't have permission to teleport to friends."));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend tp <player>"));
            return true;
        }

        String targetName = args[1];
        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer == null || !targetPlayer.isOnline()) {

            player.sendMessage(ColorScheme.error("Player is not online: ") + ColorScheme.primary(targetName));
            return true;
        }

        if (targetPlayer.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("You cannot teleport to yourself."));
            return true;
        }

        plugin.getFriendManager().areFriends(player.getUniqueId(), targetPlayer.getUniqueId()).thenAccept(areFriends -> {
            if (!areFriends) {
                player.sendMessage(ColorScheme.secondary("You can only teleport to friends."));
                return;
            }

            // A repeat request from the same requester is refused while it is live. An expired
            // request, or one from a different requester, is overwritten by the put below: if A
            // asked the target 30 s ago and B asks now, only B's request remains.
            TpRequest existing = tpRequests.get(targetPlayer.getUniqueId());
            if (existing != null && existing.requester.equals(player.getUniqueId()) && !existing.isExpired()) {
                player.sendMessage(ColorScheme.secondary("You already have a pending request to ") + ColorScheme.primary(targetPlayer.getName()));
                return;
            }

            tpRequests.put(targetPlayer.getUniqueId(), new TpRequest(player.getUniqueId()));
            player.sendMessage(ColorScheme.success("Teleport request sent to ") + ColorScheme.highlight(targetPlayer.getName()));
            targetPlayer.sendMessage(ColorScheme.highlight(player.getName()) + ColorScheme.secondary(" wants to teleport to you."));
            targetPlayer.sendMessage(ColorScheme.secondary("Type ") + ColorScheme.highlight("/friend tpaccept") + ColorScheme.secondary(" or ") + ColorScheme.highlight("/friend tpdeny"));
        });

        return true;
    }

    /**
     * Removing first consumes the entry whether or not it has expired, so an expired request
     * cannot be accepted later. Only the latest requester for this player can be accepted, and
     * that requester is moved to the accepting player's current location.
     */
    private boolean handleTpAccept(Player player, String[] args) {
        TpRequest request = tpRequests.remove(player.getUniqueId());
        if (request == null || request.isExpired()) {
            player.sendMessage(ColorScheme.error("You have no pending teleport requests."));
            return true;
        }

        Player requester = Bukkit.getPlayer(request.requester);
        if (requester == null || !requester.isOnline()) {
            player.sendMessage(ColorScheme.error("The player is no longer online."));
            return true;
        }

        requester.teleport(player.getLocation());
        requester.sendMessage(ColorScheme.success("Teleported to ") + ColorScheme.highlight(player.getName()));
        player.sendMessage(ColorScheme.success("Accepted teleport request from ") + ColorScheme.highlight(requester.getName()));

        return true;
    }

    /**
     * Consumes the request the same way as handleTpAccept. The requester is told only if still
     * online, while the denying player always gets a confirmation.
     */
    private boolean handleTpDeny(Player player, String[] args) {
        TpRequest request = tpRequests.remove(player.getUniqueId());
        if (request == null || request.isExpired()) {
            player.sendMessage(ColorScheme.error("You have no pending teleport requests."));
            return true;
        }

        Player requester = Bukkit.getPlayer(request.requester);
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(ColorScheme.error(player.getName() + " denied your teleport request."));
        }

        player.sendMessage(ColorScheme.secondary("Teleport request denied."));

        return true;
    }

    /**
     * Sends the player to the server recorded for a friend over the BungeeCord channel, and
     * requires friends.jump. It refuses when the friend has no recorded server, or when the friend
     * is online on this server, where /friend tp applies instead.
     */
    private boolean handleJump(Player player, String[] args) {
        if (!player.hasPermission("friends.jump")) {
            player.sendMessage(ColorScheme.error("You don't have permission to jump to friends."));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend jump <player>"));
            return true;
        }

        String targetName = args[1];

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().getFriend(player.getUniqueId(), targetUUID).thenAccept(friend -> {
                if (friend == null) {
                    player.sendMessage(ColorScheme.secondary("You can only jump to friends."));
                    return;
                }

                String server = friend.getServer();
                if (server == null || server.isEmpty()) {
                    player.sendMessage(ColorScheme.error("Could not find ") + ColorScheme.primary(targetName) + ColorScheme.error("'s server."));
                    return;
                }

                Player localPlayer = Bukkit.getPlayer(targetUUID);
                if (localPlayer != null && localPlayer.isOnline()) {
                    player.sendMessage(ColorScheme.highlight(targetName) + ColorScheme.secondary(" is on this server. Use /friend tp instead."));
                    return;
                }

                // The BungeeCord Connect subchannel takes the subcommand and then the server name
                // as UTF strings, in that order, and the proxy moves the sending player to that
                // server. The plugin message travels through the player's own connection.
                try {
                    com.google.common.io.ByteArrayDataOutput out = com.google.common.io.ByteStreams.newDataOutput();
                    out.writeUTF("Connect");
                    out.writeUTF(server);
                    player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());
                    player.sendMessage(ColorScheme.success("Connecting to server: ") + ColorScheme.highlight(server));
                } catch (Exception e) {
                    player.sendMessage(ColorScheme.error("Failed to connect to server."));
                }
            });
        });

        return true;
    }

    /**
     * Prints the stored details of a friendship. The optional lines (nickname, server, best
     * friend, favorite, group, note) appear only when set, so the output varies in length.
     */
    private boolean handleInfo(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend info <player>"));
            return true;
        }

        String targetName = args[1];

        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }

            plugin.getFriendManager().getFriend(player.getUniqueId(), targetUUID).thenAccept(friend -> {
                if (friend == null) {
                    player.sendMessage(ColorScheme.secondary("You are not friends with ") + ColorScheme.primary(targetName));
                    return;
                }

                player.sendMessage(ChatUtils.formatHeader("Friend Info"));
                player.sendMessage("§7Name: §b" + friend.getName());
                if (friend.getNickname() != null && !friend.getNickname().isEmpty()) {
                    player.sendMessage("§7Nickname: §b" + friend.getNickname());
                }
                player.sendMessage("§7Status: " + (friend.isOnline() ? "§aOnline" : "§cOffline"));
                player.sendMessage("§7Last seen: §f" + friend.getLastSeenFormatted());
                if (friend.getServer() != null && !friend.getServer().isEmpty()) {
                    player.sendMessage("§7Server: §b" + friend.getServer());
                }
                if (friend.isBestFriend()) {
                    player.sendMessage("§7Best Friend: §aYes");
                }
                if (friend.isFavorite()) {
                    player.sendMessage("§7Favorite: §aYes");
                }
                if (friend.getGroup() != null && !friend.getGroup().isEmpty()) {
                    player.sendMessage("§7Group: §b" + friend.getGroup());
                }
                if (friend.getNote() != null && !friend.getNote().isEmpty()) {
                    player.sendMessage("§7Note: §f" + friend.getNote());
                }

                // Whole days since the friendship began, truncated. 1000*60*60*24 is 86,400,000,
                // which fits in an int, so 2.5 days (216,000,000 ms) prints as 2 days.
                long friendDays = (System.currentTimeMillis() - friend.getFriendSince()) / (1000 * 60 * 60 * 24);
                player.sendMessage("§7Friends for: §b" + friendDays + " days");
            });
        });

        return true;
    }

    /**
     * Rejects the sender's own name, ignoring case, before the lookup. Calling isBlocked first
     * lets an existing block get its own reply, separate from a failed write.
     */
    private boolean handleBlock(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend block <player>"));
            return true;
        }
        String targetName = args[1];
        if (targetName.equalsIgnoreCase(player.getName())) {
            player.sendMessage(ColorScheme.error("You cannot block yourself."));
            return true;
        }
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }
            plugin.getBlockManager().isBlocked(player.getUniqueId(), targetUUID).thenAccept(already -> {
                if (already) {
                    player.sendMessage(ColorScheme.secondary("You have already blocked ") + ColorScheme.primary(targetName));
                    return;
                }
                plugin.getBlockManager().blockPlayer(player.getUniqueId(), targetUUID).thenAccept(success -> {
                    if (success) {
                        player.sendMessage(ColorScheme.error("Blocked ") + ColorScheme.primary(targetName));
                    } else {
                        player.sendMessage(ColorScheme.error("Failed to block ") + ColorScheme.primary(targetName));
                    }
                });
            });
        });
        return true;
    }

    /**
     * There is no self check here; a false result from unblockPlayer is reported as the target not
     * being blocked.
     */
    private boolean handleUnblock(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend unblock <player>"));
            return true;
        }
        String targetName = args[1];
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }
            plugin.getBlockManager().unblockPlayer(player.getUniqueId(), targetUUID).thenAccept(success -> {
                if (success) {
                    player.sendMessage(ColorScheme.success("Unblocked ") + ColorScheme.highlight(targetName));
                } else {
                    player.sendMessage(ColorScheme.secondary("You have not blocked ") + ColorScheme.primary(targetName));
                }
            });
        });
        return true;
    }

    /**
     * Names come from Bukkit's offline player records. When no name is known, the first 8
     * characters of the UUID string are shown instead, which is the group before its first hyphen.
     */
    private boolean handleBlocked(Player player) {
        plugin.getBlockManager().getBlockedPlayers(player.getUniqueId()).thenAccept(blocked -> {
            if (blocked.isEmpty()) {
                player.sendMessage(ColorScheme.secondary("You have no blocked players."));
                return;
            }
            player.sendMessage(ChatUtils.formatHeader("Blocked Players"));
            for (UUID uuid : blocked) {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name == null) name = uuid.toString().substring(0, 8);
                player.sendMessage("§7  - §f" + name);
            }
            player.sendMessage("§7Total: §b" + blocked.size());
        });
        return true;
    }

    /**
     * Every check except friendship is synchronous and runs first, in this order: config switch,
     * argument count, emote name, cooldown, target online, self, then distance. The world
     * comparison comes before distance because Location.distance throws for locations in different
     * worlds.
     */
    private boolean handleEmote(Player player, String[] args) {
        if (!plugin.getConfigManager().getConfig().getBoolean("emotes.enabled", true)) {
            player.sendMessage(ColorScheme.error("Emotes are disabled."));
            return true;
        }
        if (args.length < 3) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend emote <player> <type>"));
            player.sendMessage(ColorScheme.secondary("Types: ") + ColorScheme.highlight(String.join(", ", plugin.getEmoteManager().getNames())));
            return true;
        }
        String targetName = args[1];
        String emoteName = args[2].toLowerCase();
        if (plugin.getEmoteManager().get(emoteName) == null) {
            player.sendMessage(ColorScheme.error("Unknown emote. Available: ")
                    + ColorScheme.highlight(String.join(", ", plugin.getEmoteManager().getNames())));
            return true;
        }
        if (!plugin.getEmoteManager().canUse(player.getUniqueId())) {
            int remaining = plugin.getEmoteManager().getCooldown(player.getUniqueId());
            player.sendMessage(ColorScheme.error("Please wait " + remaining + "s before using emotes again."));
            return true;
        }
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(ColorScheme.error("Player is not online: ") + ColorScheme.primary(targetName));
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(ColorScheme.error("You cannot emote yourself."));
            return true;
        }
        // Range defaults to 10 blocks. The comparison is strictly greater than, so a target
        // exactly 10 blocks away still qualifies.
        int range = plugin.getConfigManager().getConfig().getInt("emotes.range", 10);
        if (!player.getWorld().equals(target.getWorld())
                || player.getLocation().distance(target.getLocation()) > range) {
            player.sendMessage(ColorScheme.error(target.getName() + " is not nearby (within " + range + " blocks)."));
            return true;
        }
        plugin.getFriendManager().areFriends(player.getUniqueId(), target.getUniqueId()).thenAccept(areFriends -> {
            if (!areFriends) {
                player.sendMessage(ColorScheme.secondary("You can only use emotes with friends."));
                return;
            }
            // The emote plays, and both players are told, only after friendship is confirmed.
            plugin.getEmoteManager().play(player, target, emoteName);
            player.sendMessage(ColorScheme.success("You sent a ") + ColorScheme.highlight(emoteName)
                    + ColorScheme.success(" to ") + ColorScheme.highlight(target.getName()) + ColorScheme.success("!"));
            target.sendMessage(ColorScheme.highlight(player.getName()) + ColorScheme.secondary(" sent you a ")
                    + ColorScheme.highlight(emoteName) + ColorScheme.secondary("!"));
        });
        return true;
    }

    /**
     * An online player with that exact name is answered at once, without touching the database.
     * Otherwise the stored last-seen record is fetched, and the reply is scheduled on the player's
     * entity task.
     */
    private boolean handleSeen(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ColorScheme.error("Usage: ") + ColorScheme.secondary("/friend seen <player>"));
            return true;
        }
        String targetName = args[1];
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null && online.isOnline()) {
            player.sendMessage(ColorScheme.highlight(online.getName()) + ColorScheme.success(" is online now."));
            return true;
        }
        plugin.getPlayerUtils().getUUID(targetName).thenAccept(targetUUID -> {
            if (targetUUID == null) {
                player.sendMessage(ColorScheme.error("Player not found: ") + ColorScheme.primary(targetName));
                return;
            }
            plugin.getDatabaseManager().getSeen(targetUUID).thenAccept(info -> {
                plugin.getScheduler().entity(player, () -> {
                    // A null record, or a lastSeen of zero or less, means nothing is known for
                    // that player.
                    if (info == null || info.lastSeen <= 0) {
                        player.sendMessage(ColorScheme.secondary("No record for ") + ColorScheme.primary(targetName));
                        return;
                    }
                    long diff = System.currentTimeMillis() - info.lastSeen;
                    player.sendMessage(ColorScheme.highlight(targetName) + ColorScheme.secondary(" was last seen ")
                            + ColorScheme.primary(formatDuration(diff)) + ColorScheme.secondary(" ago"));
                    if (info.server != null && !info.server.isEmpty()) {
                        player.sendMessage(ColorScheme.secondary("Last server: ") + ColorScheme.highlight(info.server));
                    }
                });
            });
        });
        return true;
    }

    /**
     * Picks the largest whole unit and truncates. 5,400,000 ms is 5400 s, then 90 min, then 1 h,
     * so it returns 1h. 59,999 ms gives 59s. Days are the top unit, so 40 days returns 40d.
     */
    private String formatDuration(long ms) {
        long seconds = ms / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h";
        long days = hours / 24;
        return days + "d";
    }

    /**
     * Requires friends.chat. With no message it toggles friend chat mode for the player. With a
     * message it broadcasts that one line to friends and leaves the mode unchanged.
     */
    private boolean handleFriendChat(Player player, String[] args) {

        if (!player.hasPermission("friends.chat")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        if (args.length <= 1) {
            boolean current = plugin.getFriendChatManager().isEnabled(player.getUniqueId());
            plugin.getFriendChatManager().setEnabled(player.getUniqueId(), !current);

            if (!current) {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.chat.enabled"));
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("messages.friend.chat.disabled"));
            }
            return true;
        }

        // Rebuilds the message from args[1] onward with single spaces, then trims it, so /friend c
        // hi there sends "hi there". If only blank arguments remain, the player is asked for a
        // message.
        StringBuilder message = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) {
                message.append(" ");
            }
            message.append(args[i]);
        }

        String chatMessage = message.toString().trim();
        if (chatMessage.isEmpty()) {
            player.sendMessage(ColorScheme.error("Please enter a message."));
            return true;
        }

        plugin.getFriendChatManager().broadcast(player, chatMessage);
        return true;
    }

    /**
     * Ignores case, so STEVE matches a sender named Steve; a null name returns false.
     */
    private boolean isSelf(Player player, String targetName) {
        return targetName != null && targetName.equalsIgnoreCase(player.getName());
    }

    /**
     * Requires the compass feature to be enabled and the player to be in a party. With an argument
     * it either clears the focus (clear or off) or locks onto an online player. Without one it
     * toggles the compass, then reads isEnabled to report the resulting state.
     */
    private boolean handleCompass(Player player, String[] args) {
        if (!plugin.getConfigManager().getConfig().getBoolean("party.compass.enabled", true)) {
            player.sendMessage(ColorScheme.error("Party compass is disabled."));
            return true;
        }
        if (plugin.getPartyManager().getParty(player.getUniqueId()).isEmpty()) {
            player.sendMessage(ColorScheme.error("You must be in a party to use the compass."));
            return true;
        }
        if (args.length >= 2) {
            // The argument is lowercased before being used both as a keyword and as a player name;
            // Bukkit.getPlayer ignores case, so the player lookup still works.
            String sub = args[1].toLowerCase();
            if (sub.equals("clear") || sub.equals("off")) {
                plugin.getPartyCompass().focus(player.getUniqueId(), null);
                player.sendMessage(ColorScheme.secondary("Waypoint cleared, tracking nearest member."));
                return true;
            }
            // Try to focus on a named player
            Player target = Bukkit.getPlayer(sub);
            if (target == null || !target.isOnline()) {
                player.sendMessage(ColorScheme.error("Player is not online: ") + ColorScheme.primary(sub));
                return true;
            }
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(ColorScheme.error("You cannot target yourself."));
                return true;
            }
            plugin.getPartyCompass().focus(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(ColorScheme.success("Waypoint locked on ") + ColorScheme.highlight(target.getName()));
            return true;
        }
        plugin.getPartyCompass().toggle(player.getUniqueId());
        if (plugin.getPartyCompass().isEnabled(player.getUniqueId())) {
            player.sendMessage(ColorScheme.success("Party compass enabled!"));
        } else {
            player.sendMessage(ColorScheme.secondary("Party compass disabled."));
        }
        return true;
    }

    /**
     * With no text, the status is cleared by saving an empty string. Otherwise the words after
     * "status" are joined and capped at 64 characters, so a 65-character status is rejected before
     * the settings are loaded. The confirmation goes through the player's entity task after
     * saveSettings is called.
     */
    private boolean handleStatus(Player player, String[] args) {
        if (args.length < 2) {
            plugin.getSettingsManager().getSettings(player.getUniqueId()).thenAccept(settings -> {
                settings.setStatusMessage("");
                plugin.getSettingsManager().saveSettings(settings);
                plugin.getScheduler().entity(player, () ->
                        player.sendMessage(ColorScheme.success("Status message cleared!")));
            });
            return true;
        }
        String status = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (status.length() > 64) {
            player.sendMessage(ColorScheme.error("Status message too long (max 64 characters)."));
            return true;
        }
        plugin.getSettingsManager().getSettings(player.getUniqueId()).thenAccept(settings -> {
            settings.setStatusMessage(status);
            plugin.getSettingsManager().saveSettings(settings);
            plugin.getScheduler().entity(player, () ->
                    player.sendMessage(ColorScheme.success("Status set to: ") + ColorScheme.highlight(status)));
        });
        return true;
    }

    /**
     * Needs friends.reload in addition to friends.use. plugin.reload runs on the calling thread,
     * and the message of any exception it throws is shown to the player.
     */
    private boolean handleReload(Player player) {
        if (!player.hasPermission("friends.reload")) {
            player.sendMessage(plugin.getConfigManager().getMessage("messages.general.no-permission"));
            return true;
        }

        try {
            plugin.reload();
            player.sendMessage(ColorScheme.success("Plugin reloaded successfully!"));
        } catch (Exception e) {
            player.sendMessage(ColorScheme.error("Failed to reload plugin: " + e.getMessage()));
        }

        return true;
    }

    /**
     * Reads the help lines from the messages file and turns every & into §, the Minecraft
     * color-code prefix, so &a in the config shows as green. A missing key gives an empty list,
     * and nothing is sent.
     */
    private void sendHelp(Player player) {
        List<String> helpMessages = plugin.getConfigManager().getMessagesConfig().getStringList("messages.friend.help");

        for (String message : helpMessages) {
            player.sendMessage(message.replace("&", "§"));
        }
    }

    /**
     * Picks the player whose connection carries a network message: the sender while online,
     * otherwise any online player, or null when nobody is online. Callers skip the network notice
     * on null, since a Bukkit plugin message needs a player connection to travel.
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

/*
 * Runs rock-paper-scissors matches with money staked through the plugin's Vault integration.
 * invite records a pending challenge under the recipient's UUID. accept turns that challenge into
 * a Game after withdrawing the bet from both players. play stores each move, and the second move
 * calls resolve, which pays out and drops the game. One Game object is stored in games under both
 * players' UUIDs, so a lookup from either side reaches the same moves, while a repeating sweep
 * drops stale invites and refunds games where a move is still missing after the move window.
 */
package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Rock-paper-scissors between two players with a Vault bet.
 *
 * <p>Each new invite replaces the prior pending one — only one challenge per
 * recipient at a time. Decisions resolve immediately on the second move.
 *
 * <p>Invites are refused if Vault economy isn't available.
 */
public class RpsManager {

    /**
     * Milliseconds a pending invite stays acceptable; accept, hasInvite and the sweep all compare
     * against this same 60 s window.
     */
    private static final long INVITE_TTL_MS = 60_000L;
    /**
     * Milliseconds both players have to pick after accept; a game still missing a move past this is
     * refunded by the sweep.
     */
    private static final long MOVE_TTL_MS   = 60_000L;

    public enum Move { ROCK, PAPER, SCISSORS }

    /**
     * A pending challenge stored under the recipient's UUID. createdAt is the wall-clock
     * millisecond when it was made, and both isExpired and the sweep read it.
     */
    private static class Invite {
        final UUID senderUUID;
        final double bet;
        final long createdAt;
        Invite(UUID s, double b, long t) { senderUUID = s; bet = b; createdAt = t; }
        /**
         * The test is strictly greater than the TTL, so an invite exactly 60 000 ms old still
         * counts as live; for example, one created at 1 000 expires from 61 001 on.
         */
        boolean isExpired() { return System.currentTimeMillis() - createdAt > INVITE_TTL_MS; }
    }

    /**
     * An active match where a is the challenger and b is the player who accepted. A null move
     * means that player has not picked yet; once both moves are set, the game is resolved within
     * the same play call.
     */
    private static class Game {
        final UUID aUUID;
        final UUID bUUID;
        final double bet;
        final long createdAt;
        Move aMove;
        Move bMove;
        Game(UUID a, UUID b, double bet, long createdAt) {
            this.aUUID = a; this.bUUID = b; this.bet = bet; this.createdAt = createdAt;
        }
    }

    private final FriendsPlugin plugin;
    /**
     * Keyed by recipient, so a second invite to the same player overwrites the first, while one
     * sender may have invites pending with several players.
     */
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();
    /**
     * Each game appears twice, once per participant, so play, hasGame and getOpponent work from
     * either player's UUID.
     */
    private final Map<UUID, Game>   games   = new ConcurrentHashMap<>();

    public RpsManager(FriendsPlugin plugin) {
        this.plugin = plugin;
        // Starts sweep on the plugin's async timer with 200 as both delay and period. sweep and
        // play are both synchronized on this manager, so an expiry cannot run in the middle of a
        // move.
        plugin.getScheduler().asyncTimer(this::sweep, 200L, 200L);
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("rps.enabled", true);
    }

    private double minBet() { return plugin.getConfigManager().getConfig().getDouble("rps.min-bet", 10); }
    private double maxBet() { return plugin.getConfigManager().getConfig().getDouble("rps.max-bet", 10000); }
    /**
     * The fraction of the pot kept on a win, default 0; resolve multiplies the pot by it directly,
     * so 0.05 keeps 5 %.
     */
    private double houseCut(){ return plugin.getConfigManager().getConfig().getDouble("rps.house-cut", 0); }

    /**
     * The checks run in order and return the first failure: enabled, bet finite and positive, not
     * self, economy present, bet within the configured bounds, both balances sufficient, neither
     * player in a game. No money moves here; balances are only read.
     */
    public Result invite(Player sender, Player target, double bet) {
        if (!isEnabled()) return Result.disabled();
        // Rejects NaN and infinities first, because NaN would pass both bound checks below.
        if (!Double.isFinite(bet) || bet <= 0) return Result.bet("Invalid bet amount.");
        if (sender.getUniqueId().equals(target.getUniqueId())) return Result.selfInvite();
        if (plugin.getVaultIntegration() == null || !plugin.getVaultIntegration().isEnabled())
            return Result.noEconomy();
        if (bet < minBet()) return Result.bet("Minimum bet is " + plugin.getVaultIntegration().format(minBet()));
        if (bet > maxBet()) return Result.bet("Maximum bet is " + plugin.getVaultIntegration().format(maxBet()));
        if (!plugin.getVaultIntegration().has(sender, bet)) return Result.bet("You don't have enough money.");
        if (!plugin.getVaultIntegration().has(target, bet)) return Result.bet(target.getName() + " doesn't have enough money.");
        if (games.containsKey(sender.getUniqueId()) || games.containsKey(target.getUniqueId()))
            return Result.busy();

        invites.put(target.getUniqueId(),
            new Invite(sender.getUniqueId(), bet, System.currentTimeMillis()));
        return Result.ok();
    }

    /**
     * The invite is removed before any check, so an expired, offline-sender or busy result also
     * consumes it, and the sender must invite again.
     */
    public Result accept(Player target) {
        Invite invite = invites.remove(target.getUniqueId());
        if (invite == null || invite.isExpired()) return Result.noInvite();

        Player sender = Bukkit.getPlayer(invite.senderUUID);
        if (sender == null) return Result.noInvite();

        // Checked again because either player may have joined another game since the invite was
        // sent.
        if (games.containsKey(invite.senderUUID) || games.containsKey(target.getUniqueId())) return Result.busy();

        // Withdraw bets
        if (!plugin.getVaultIntegration().withdraw(sender, invite.bet)) return Result.bet("Failed to withdraw from " + sender.getName());
        // If the target's withdrawal fails, the sender's stake, already withdrawn, is deposited
        // back so nobody is charged without a game.
        if (!plugin.getVaultIntegration().withdraw(target, invite.bet)) {
            plugin.getVaultIntegration().deposit(sender, invite.bet);
            return Result.bet("Failed to withdraw your bet.");
        }

        Game game = new Game(invite.senderUUID, target.getUniqueId(), invite.bet, System.currentTimeMillis());
        // The same Game instance goes under both keys, and play changes it through either one.
        games.put(invite.senderUUID, game);
        games.put(target.getUniqueId(), game);
        return Result.ok();
    }

    /**
     * There is no expiry check here, so an expired invite that the sweep has not yet removed can
     * still be declined and still notifies the sender.
     */
    public Result decline(Player target) {
        Invite invite = invites.remove(target.getUniqueId());
        if (invite == null) return Result.noInvite();
        Player sender = Bukkit.getPlayer(invite.senderUUID);
        if (sender != null) sender.sendMessage(ColorScheme.error(target.getName() + " declined the RPS challenge."));
        return Result.ok();
    }

    /**
     * The caller's UUID picks the slot: aUUID writes aMove, and any other member of the game
     * writes bMove. The second move resolves the game in this same call, so that player gets the
     * result and not the waiting message.
     */
    public synchronized Result play(Player player, Move move) {
        Game game = games.get(player.getUniqueId());
        if (game == null) return Result.noGame();

        if (player.getUniqueId().equals(game.aUUID)) {
            if (game.aMove != null) return Result.alreadyPicked();
            game.aMove = move;
        } else {
            if (game.bMove != null) return Result.alreadyPicked();
            game.bMove = move;
        }

        if (game.aMove != null && game.bMove != null) {
            resolve(game);
        } else {
            player.sendMessage(ColorScheme.success("You picked " + move.name().toLowerCase() + ". Waiting for opponent..."));
            Player other = Bukkit.getPlayer(other(game, player.getUniqueId()));
            if (other != null) other.sendMessage(ColorScheme.secondary(player.getName() + " has made their move."));
        }
        return Result.ok();
    }

    /**
     * The pot is both stakes. For example, a bet of 100 with house-cut 0.1 gives a pot of 200, a
     * cut of 20 and a payout of 180 to the winner. A draw returns each stake in full with no cut.
     * Deposits go through OfflinePlayer, so they are still made when a player has logged off.
     */
    private void resolve(Game game) {
        UUID winner = decide(game.aMove, game.bMove, game.aUUID, game.bUUID);
        double pot = game.bet * 2;
        double cut = pot * houseCut();
        double payout = pot - cut;

        Player a = Bukkit.getPlayer(game.aUUID);
        Player b = Bukkit.getPlayer(game.bUUID);

        if (winner == null) {
            plugin.getVaultIntegration().deposit(Bukkit.getOfflinePlayer(game.aUUID), game.bet);
            plugin.getVaultIntegration().deposit(Bukkit.getOfflinePlayer(game.bUUID), game.bet);
            broadcast(a, b, game, "draw", null, 0);
        } else {
            plugin.getVaultIntegration().deposit(Bukkit.getOfflinePlayer(winner), payout);
            Player win = Bukkit.getPlayer(winner);
            // Falls back to the offline record's name when the winner is no longer online.
            String winnerName = (win != null) ? win.getName() : Bukkit.getOfflinePlayer(winner).getName();
            broadcast(a, b, game, "win", winnerName, payout);
        }

        games.remove(game.aUUID);
        games.remove(game.bUUID);
    }

    /**
     * Sends one summary line and one result line to each online participant; an offline player is
     * skipped and shown as ? in the summary. winnerName and payout are used only when type is win.
     */
    private void broadcast(Player a, Player b, Game game, String type, String winnerName, double payout) {
        String fmtA = game.aMove != null ? game.aMove.name().toLowerCase() : "?";
        String fmtB = game.bMove != null ? game.bMove.name().toLowerCase() : "?";
        // §b and §7 are Minecraft colour codes, giving aqua names and grey separators.
        String summary = "§b" + (a != null ? a.getName() : "?") + "§7 (" + fmtA + ")§7 vs §b"
            + (b != null ? b.getName() : "?") + "§7 (" + fmtB + ")";

        for (Player p : new Player[] {a, b}) {
            if (p == null) continue;
            p.sendMessage(summary);
            if ("draw".equals(type)) {
                p.sendMessage(ColorScheme.secondary("It's a draw! Bets refunded."));
            } else {
                p.sendMessage(ColorScheme.success(winnerName + " won " + plugin.getVaultIntegration().format(payout) + "!"));
            }
        }
    }

    /**
     * Returns null on a tie. a wins only in the three listed pairs, and every other unequal pair
     * goes to b; for example, ROCK against PAPER returns bUUID.
     */
    private UUID decide(Move a, Move b, UUID aUUID, UUID bUUID) {
        if (a == b) return null;
        if ((a == Move.ROCK && b == Move.SCISSORS) ||
            (a == Move.SCISSORS && b == Move.PAPER) ||
            (a == Move.PAPER && b == Move.ROCK)) {
            return aUUID;
        }
        return bUUID;
    }

    private UUID other(Game g, UUID self) {
        return g.aUUID.equals(self) ? g.bUUID : g.aUUID;
    }

    /**
     * Invites past INVITE_TTL_MS are dropped silently, with no message to either player.
     */
    private synchronized void sweep() {
        long now = System.currentTimeMillis();
        invites.entrySet().removeIf(e -> now - e.getValue().createdAt > INVITE_TTL_MS);

        // Loops over an array copy, so removing entries inside the loop does not disturb the
        // iteration.
        for (Game g : games.values().toArray(new Game[0])) {
            // Only unfinished games are refunded; a game with both moves has already been resolved
            // and removed.
            // The snapshot holds each game twice; only the pass that removes it refunds it.
            if (now - g.createdAt > MOVE_TTL_MS && (g.aMove == null || g.bMove == null) && games.remove(g.aUUID, g)) {
                // Refund and cancel
                refund(g);
                // Clears both keys, so neither player is left pointing at the expired game.
                games.remove(g.aUUID);
                games.remove(g.bUUID);
            }
        }
    }

    /**
     * Returns the full stake to each player with no house cut, through OfflinePlayer so players
     * who have left are still paid; only online players get the notice.
     */
    private void refund(Game g) {
        plugin.getVaultIntegration().deposit(Bukkit.getOfflinePlayer(g.aUUID), g.bet);
        plugin.getVaultIntegration().deposit(Bukkit.getOfflinePlayer(g.bUUID), g.bet);
        Player a = Bukkit.getPlayer(g.aUUID);
        Player b = Bukkit.getPlayer(g.bUUID);
        for (Player p : new Player[] {a, b}) {
            if (p != null) p.sendMessage(ColorScheme.error("RPS game expired. Bets refunded."));
        }
    }

    /**
     * Uses the same expiry test as accept, so an entry that is expired but not yet swept reports
     * false.
     */
    public boolean hasInvite(UUID uuid) {
        Invite inv = invites.get(uuid);
        return inv != null && !inv.isExpired();
    }

    public boolean hasGame(UUID uuid) { return games.containsKey(uuid); }

    /**
     * Returns null when the player is in no game; otherwise it returns the other slot of the
     * shared Game.
     */
    public UUID getOpponent(UUID uuid) {
        Game g = games.get(uuid);
        if (g == null) return null;
        return g.aUUID.equals(uuid) ? g.bUUID : g.aUUID;
    }

    /**
     * The result of an action: ok is true with a null reason, or false with a message meant for
     * the player.
     */
    public static class Result {
        private final boolean ok;
        private final String reason;
        private Result(boolean ok, String reason) { this.ok = ok; this.reason = reason; }

        public static Result ok() { return new Result(true, null); }
        public static Result disabled() { return new Result(false, "RPS is disabled."); }
        public static Result selfInvite() { return new Result(false, "You can't challenge yourself."); }
        public static Result noEconomy() { return new Result(false, "Economy is not available."); }
        public static Result bet(String reason) { return new Result(false, reason); }
        public static Result busy() { return new Result(false, "One of you is already in a game."); }
        public static Result noInvite() { return new Result(false, "No pending RPS invite."); }
        public static Result noGame() { return new Result(false, "You aren't in an RPS game."); }
        public static Result alreadyPicked() { return new Result(false, "You already picked."); }

        public boolean isOk() { return ok; }
        public String getReason() { return reason; }
    }
}

package com.torvovio.managers;

import com.torvovio.FriendsPlugin;
import com.torvovio.utils.ColorScheme;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Captures a player's next chat line as the answer to a GUI prompt, such as a message or a
 * nickname for a friend. The line never reaches public chat.
 */
public class ChatInputManager implements Listener {

    public enum InputType { MESSAGE, NICKNAME }

    /**
     * Only the name is kept; targetUUID from requestInput is not stored.
     */
    private record Pending(InputType type, String targetName, Consumer<String> callback) {}

    private final FriendsPlugin plugin;
    /**
     * One prompt per player; a new request replaces the old one. Concurrent because chat arrives
     * on async threads.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ChatInputManager(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * targetUUID and targetName name the friend the input is about; the callback gets the trimmed
     * line on the player's own thread.
     */
    public void requestInput(Player player, InputType type, UUID targetUUID, String targetName, Consumer<String> callback) {
        // Replaces any earlier prompt for this player, whose callback then never runs.
        pending.put(player.getUniqueId(), new Pending(type, targetName, callback));
    }

    /**
     * Runs first so the chat-mode handlers, which ignore cancelled events, never see the line.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove, not get, so a line answers the prompt only once, even if two chat lines race.
        Pending request = pending.remove(player.getUniqueId());
        if (request == null) return;

        // Cancelled both for "cancel" and for a real answer, so neither reaches public chat.
        event.setCancelled(true);
        String input = event.getMessage().trim();
        // "cancel", in any case, ends the prompt without calling back, so it can never be the
        // answer itself.
        if (input.equalsIgnoreCase("cancel")) {
            String what = request.type() == InputType.MESSAGE ? "Message to " : "Nickname for ";
            player.sendMessage(ColorScheme.secondary(what + request.targetName() + " cancelled."));
            return;
        }
        // Chat arrives on an async thread, so the callback is moved to the player's thread before
        // it touches the game.
        plugin.getScheduler().entity(player, () -> request.callback().accept(input));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who leaves mid-prompt loses it, and the callback never runs.
        pending.remove(event.getPlayer().getUniqueId());
    }
}

// Stand-in for a server's command map (Bukkit's SimpleCommandMap): commands by label, alias and "plugin:label", with dispatch and tab completion.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();
    private final StandInServer server;

    StandInCommandMap(StandInServer server) {
        this.server = server;
    }

    /** The name and aliases go in as "prefix:label" always, and bare where no earlier command holds the label. */
    void register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>(List.of(command.getName()));
        labels.addAll(command.getAliases());
        for (String label : labels) {
            label = label.toLowerCase(Locale.ROOT);
            known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
            known.putIfAbsent(label, command);
        }
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs "label args..." (no slash); false when no command has that label. A command that throws
     * is logged and the sender told, as a server tells a player.
     */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' by " + sender.getName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Labels the sender may use (as "/label") while the first word is typed, then the command's own completions; null for an unknown command. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            known.forEach((label, command) -> {
                if (label.startsWith(commandLine.toLowerCase(Locale.ROOT)) && command.testPermissionSilent(sender)) labels.add("/" + label);
            });
            labels.sort(null);
            return labels;
        }
        String label = commandLine.substring(0, space);
        Command command = getCommand(label);
        if (command == null || !command.testPermissionSilent(sender)) return null;
        return command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;

/** Labels, aliases and "prefix:label" keys of every registered command. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    /** Puts "prefix:label" and "prefix:alias", and each bare label or alias that is free; false when the bare label is taken. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        boolean registered = registerBare(label, command);
        for (String alias : command.getAliases()) {
            String normalized = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.putIfAbsent(prefix + ":" + normalized, command);
            registerBare(normalized, command);
        }
        command.register(this);
        return registered;
    }

    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command command : commands) {
            register(fallbackPrefix, command);
        }
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args..." (no leading slash); false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0];
        // The label reaches execute as typed, whereas Bukkit lowercases it first.
        Command target = label.isEmpty() ? null : getCommand(label);
        if (target == null) {
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // A throwing command is logged, the sender is told and true is returned, whereas
            // Bukkit rethrows it wrapped in a CommandException.
            target.execute(sender, label, args);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + owner(target), throwable);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a partly typed line: command labels while there is no space, else the command's own. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String typed = commandLine.toLowerCase(Locale.ROOT);
            return knownCommands.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(typed) && entry.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey)
                    .sorted()
                    .toList();
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null) {
            return List.of();
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        try {
            List<String> completions = target.tabComplete(sender, label, args);
            return completions == null ? List.of() : completions;
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception tab-completing '" + commandLine + "' in " + owner(target), throwable);
            return List.of();
        }
    }

    private boolean registerBare(String label, Command command) {
        Command existing = knownCommands.get(label);
        // Another command holding the bare label always blocks it here, whereas Bukkit lets a
        // plugin command take a label that an alias holds and relabels a loser to prefix:label.
        if (existing != null && existing != command) {
            return false;
        }
        knownCommands.put(label, command);
        return true;
    }

    private static String owner(Command command) {
        return command instanceof PluginCommand pluginCommand ? pluginCommand.getPlugin().getName() : "server";
    }
}

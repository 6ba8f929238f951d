/*
 * Registers extra command labels, read from the main config's commands.aliases list, as copies of
 * the plugin's base command, so each one runs the same executor and tab completer under the same
 * permission. reload removes every alias this instance registered and then registers the
 * configured set again, while shutdown only removes them. The server's command map and its
 * internal table of known commands are reached through reflection, and the protected PluginCommand
 * constructor is called the same way. registeredAliasCommands is the shared record of what must be
 * undone, and after each change a server syncCommands method is invoked if one exists.
 */
package me.galveren.gui4protectionstones.manager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class CommandAliasManager {
    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Holds only commands that the command map accepted. unregisterDynamicAliases walks this list
     * and then empties it.
     */
    private final List<PluginCommand> registeredAliasCommands = new ArrayList<>();

    public CommandAliasManager(GUI4ProtectionStonesPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Unregistering first matters: a previously registered alias is still in the known-commands
     * table, and registerDynamicAliases would otherwise report it as a conflict with itself.
     */
    public void reload(PluginCommand baseCommand) {
        unregisterDynamicAliases();
        registerDynamicAliases(baseCommand);
    }

    public void shutdown() {
        unregisterDynamicAliases();
    }

    public int getRegisteredAliasCount() {
        return registeredAliasCommands.size();
    }

    /**
     * Names are normalized, blanks are dropped and duplicates are removed in first-seen order. The
     * returned list is unmodifiable.
     */
    public List<String> getRegisteredAliases() {
        return registeredAliasCommands.stream()
                .map(Command::getName)
                .map(this::normalizeAlias)
                .filter(alias -> !alias.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Example: a list of " Claims ", "gui4ps" and "bad alias!" yields only "claims". "gui4ps" is
     * dropped silently as a reserved name, and "bad alias!" logs a warning quoting the raw text.
     * Repeated entries collapse to one through the LinkedHashSet, which keeps first-seen order.
     */
    public List<String> getConfiguredAliases() {
        Set<String> aliases = new LinkedHashSet<>();
        Set<String> reservedAliases = new LinkedHashSet<>();
        reservedAliases.add(normalizeAlias("gui4ps"));

        // The base command's own name and aliases are reserved so that a configured alias cannot
        // duplicate them. If "gui4ps" is not declared, only the literal name stays reserved.
        PluginCommand baseCommand = plugin.getCommand("gui4ps");
        if (baseCommand != null) {
            reservedAliases.add(normalizeAlias(baseCommand.getName()));
            for (String alias : baseCommand.getAliases()) {
                reservedAliases.add(normalizeAlias(alias));
            }
        }

        for (String rawAlias : configManager.getMainConfig().getStringList("commands.aliases")) {
            String normalizedAlias = normalizeAlias(rawAlias);
            if (normalizedAlias.isBlank() || reservedAliases.contains(normalizedAlias)) {
                continue;
            }
            if (!isValidAlias(normalizedAlias)) {
                plugin.getPluginLogger().warnPath("console.alias-invalid", Map.of("%alias%", rawAlias));
                continue;
            }
            aliases.add(normalizedAlias);
        }

        return List.copyOf(aliases);
    }

    /**
     * If the command map cannot be found, this warns and registers nothing. baseCommand is
     * dereferenced for every alias that passes filtering, so it must be non-null whenever any
     * alias is configured.
     */
    private void registerDynamicAliases(PluginCommand baseCommand) {
        Optional<SimpleCommandMap> optionalCommandMap = resolveCommandMap();
        if (optionalCommandMap.isEmpty()) {
            plugin.getPluginLogger().warnPath("console.command-map-unavailable");
            return;
        }

        SimpleCommandMap commandMap = optionalCommandMap.get();
        Map<String, Command> knownCommands = resolveKnownCommands(commandMap);
        // The lowercase plugin name is passed to register as the namespace, giving each alias a
        // "prefix:label" form in addition to its plain label.
        String fallbackPrefix = plugin.getDescription().getName().toLowerCase(Locale.ROOT);

        for (String alias : getConfiguredAliases()) {
            String normalizedAlias = normalizeAlias(alias);
            if (normalizedAlias.isBlank()) {
                continue;
            }

            // If the known-commands table could not be read, the conflict check is skipped and the
            // result of register decides instead.
            Command existing = knownCommands == null ? null : knownCommands.get(normalizedAlias);
            if (existing != null) {
                plugin.getPluginLogger().warnPath("console.alias-conflict", Map.of("%alias%", normalizedAlias));
                continue;
            }

            try {
                // The new command copies the description, usage, executor, tab completer and
                // permission settings from the base command, so invoking the alias behaves like
                // invoking the base command.
                PluginCommand aliasCommand = createPluginCommand(normalizedAlias);
                aliasCommand.setDescription(baseCommand.getDescription());
                aliasCommand.setUsage(baseCommand.getUsage());
                aliasCommand.setExecutor(baseCommand.getExecutor());
                aliasCommand.setTabCompleter(baseCommand.getTabCompleter());
                aliasCommand.setPermission(baseCommand.getPermission());
                aliasCommand.setPermissionMessage(baseCommand.getPermissionMessage());

                // Only commands for which register returns true are added to the tracked list.
                boolean registered = commandMap.register(fallbackPrefix, aliasCommand);
                if (!registered) {
                    plugin.getPluginLogger().warnPath(
                            "console.alias-register-failed",
                            Map.of(
                                    "%alias%", normalizedAlias,
                                    "%reason%", "command map refused the registration"
                            )
                    );
                    continue;
                }
                registeredAliasCommands.add(aliasCommand);
            } catch (ReflectiveOperationException exception) {
                // A reflective failure affects only this alias, and the loop continues with the
                // next one. A null exception message is reported as "unknown".
                plugin.getPluginLogger().warnPath(
                        "console.alias-register-failed",
                        Map.of(
                                "%alias%", normalizedAlias,
                                "%reason%", exception.getMessage() == null ? "unknown" : exception.getMessage()
                        )
                );
            }
        }

        // Runs even when no alias was registered.
        syncCommands();
    }

    /**
     * With nothing tracked, this returns without touching the map or syncing. If the map is
     * unavailable, the tracked list is simply forgotten.
     */
    private void unregisterDynamicAliases() {
        if (registeredAliasCommands.isEmpty()) {
            return;
        }

        Optional<SimpleCommandMap> optionalCommandMap = resolveCommandMap();
        if (optionalCommandMap.isEmpty()) {
            registeredAliasCommands.clear();
            return;
        }

        SimpleCommandMap commandMap = optionalCommandMap.get();
        Map<String, Command> knownCommands = resolveKnownCommands(commandMap);
        String fallbackPrefix = plugin.getDescription().getName().toLowerCase(Locale.ROOT) + ":";

        // The loop iterates over a copy of the tracked list. Command.unregister only detaches the
        // command from the map, so both the plain label and the "prefix:label" entry are deleted
        // from the known-commands table directly. For an alias "claims", that means "claims" and
        // "<prefix>:claims".
        for (PluginCommand aliasCommand : List.copyOf(registeredAliasCommands)) {
            String label = normalizeAlias(aliasCommand.getName());
            aliasCommand.unregister(commandMap);

            if (knownCommands != null) {
                knownCommands.remove(label);
                knownCommands.remove(fallbackPrefix + label);
            }
        }

        registeredAliasCommands.clear();
        syncCommands();
    }

    /**
     * Reflection is used to call the non-public (String, Plugin) constructor, making this plugin
     * the command's owner.
     */
    private PluginCommand createPluginCommand(String alias) throws ReflectiveOperationException {
        Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        constructor.setAccessible(true);
        return constructor.newInstance(alias, plugin);
    }

    /**
     * Tries a public getCommandMap method on the server's runtime class first. If that fails, it
     * reads a commandMap field found anywhere in the plugin manager's class hierarchy. The result
     * is empty when neither path yields a SimpleCommandMap.
     */
    private Optional<SimpleCommandMap> resolveCommandMap() {
        try {
            Method serverCommandMapMethod = plugin.getServer().getClass().getMethod("getCommandMap");
            Object commandMap = serverCommandMapMethod.invoke(plugin.getServer());
            if (commandMap instanceof SimpleCommandMap simpleCommandMap) {
                return Optional.of(simpleCommandMap);
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            PluginManager pluginManager = plugin.getServer().getPluginManager();
            Field field = findField(pluginManager.getClass(), "commandMap");
            if (field == null) {
                return Optional.empty();
            }
            field.setAccessible(true);
            Object commandMap = field.get(pluginManager);
            return commandMap instanceof SimpleCommandMap simpleCommandMap ? Optional.of(simpleCommandMap) : Optional.empty();
        } catch (ReflectiveOperationException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns null rather than an empty map when the field is missing or unreadable, and callers
     * treat null as "skip direct table edits". The cast assumes string keys.
     */
    private Map<String, Command> resolveKnownCommands(SimpleCommandMap commandMap) {
        try {
            Field field = findField(SimpleCommandMap.class, "knownCommands");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object knownCommands = field.get(commandMap);
            return knownCommands instanceof Map<?, ?> map ? (Map<String, Command>) map : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * getDeclaredField searches only one class, so this walks up the superclass chain and returns
     * the first match, or null once the chain ends.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * If the method is absent or fails, the step is skipped silently.
     */
    private void syncCommands() {
        try {
            Method syncCommandsMethod = plugin.getServer().getClass().getMethod("syncCommands");
            syncCommandsMethod.invoke(plugin.getServer());
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Null becomes "", and surrounding whitespace is trimmed. The root locale keeps lowercasing
     * independent of the server locale.
     */
    private String normalizeAlias(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isValidAlias(String input) {
        // The whole string must consist of lowercase letters, digits, underscores or hyphens.
        // Inner spaces survive trimming, so "my alias" fails while "my-alias" passes.
        return input.matches("[a-z0-9_-]+");
    }
}

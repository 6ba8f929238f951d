// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Makes the PluginCommands that a plugin.yml declares under "commands". */
public final class PluginCommandYamlParser {
    private PluginCommandYamlParser() {
    }

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue() == null ? Map.of() : entry.getValue();
            // Names and aliases containing ':' are kept here, whereas Bukkit logs them and skips
            // them.
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (values.get("description") != null) {
                command.setDescription(values.get("description").toString());
            }
            if (values.get("usage") != null) {
                command.setUsage(values.get("usage").toString());
            }
            if (values.get("permission") != null) {
                command.setPermission(values.get("permission").toString());
            }
            if (values.get("permission-message") != null) {
                command.setPermissionMessage(values.get("permission-message").toString());
            }
            Object aliases = values.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> aliasList.add(String.valueOf(alias)));
            } else if (aliases != null) {
                aliasList.add(aliases.toString());
            }
            command.setAliases(aliasList);
            commands.add(command);
        }
        return commands;
    }
}

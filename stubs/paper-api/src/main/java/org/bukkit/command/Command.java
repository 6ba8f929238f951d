// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;
    private String permissionMessage;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completes the last argument with the names of online players. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0 || Bukkit.getServer() == null) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Offers every online player whose name starts with the last argument, whereas Bukkit also
        // leaves out players that a player sender cannot see.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(playerName -> playerName.toLowerCase(Locale.ROOT).startsWith(last))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** True when the sender may use the command; no message is sent. */
    public boolean testPermissionSilent(CommandSender sender) {
        // Checks the node as one whole string, whereas Bukkit splits it at semicolons and passes
        // when the sender has any one of the parts.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Like testPermissionSilent, but tells the sender when it fails. */
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) {
            return true;
        }
        if (permissionMessage == null) {
            // Sends a fixed text, whereas Paper sends the permission message set in its
            // configuration.
            sender.sendMessage("§cYou do not have permission to use this command.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return false;
    }

    /** Binds the command to a map; false when it is already bound to another one. */
    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = commandMap;
        return true;
    }

    /** Unbinds the command; the map's entries stay (the map owner removes them). */
    public boolean unregister(CommandMap commandMap) {
        // Fails when the command is unbound, whereas Bukkit's unregister returns true for an
        // unbound command.
        if (this.commandMap == null || this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

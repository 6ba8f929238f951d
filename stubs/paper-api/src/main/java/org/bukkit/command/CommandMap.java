// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}

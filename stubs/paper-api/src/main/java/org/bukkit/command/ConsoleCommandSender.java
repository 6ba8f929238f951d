// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.command;

import org.bukkit.Server;

/** The console: has every permission; its messages print as "[CONSOLE] text". */
public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\\R", -1)) {
            server.print("[CONSOLE] " + line);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();
}

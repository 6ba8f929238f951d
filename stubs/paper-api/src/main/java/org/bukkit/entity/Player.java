// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** An online player; what it is sent, hears or where it is teleported prints as "[NAME] ...". */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final boolean op;
    private volatile Location location;
    private volatile boolean online = true;

    public Player(Server server, String name, boolean op) {
        super(server, name, offlineUuid(name));
        this.op = op;
        this.location = server.getWorlds().get(0).getSpawnLocation();
    }

    /** The offline-mode UUID of a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\\R", -1)) {
            server.print("[" + getName() + "] " + line);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * This stub always moves the player and returns true, while Bukkit's teleport fires a
     * cancellable PlayerTeleportEvent and returns false when that event is cancelled.
     */
    public boolean teleport(Location target) {
        this.location = target.clone();
        server.print(String.format(Locale.ROOT, "[%s] teleported to %s %.1f %.1f %.1f",
                getName(), target.getWorld().getName(), target.getX(), target.getY(), target.getZ()));
        return true;
    }

    /**
     * soundLocation is ignored in this stub, which only prints; Bukkit plays the sound at that
     * location.
     */
    public void playSound(Location soundLocation, String sound, float volume, float pitch) {
        server.print("[" + getName() + "] sound " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    // Stand-in runtime (used by the console).

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player player && getUniqueId().equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** One flat world: bedrock at -64, stone, dirt, grass at 63, air above; set blocks are kept in memory. */
public final class World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final int GROUND = 63;

    private final Server server;
    private final String name;
    private final Map<BlockPosition, Material> changedBlocks = new ConcurrentHashMap<>();

    /**
     * World is an interface in Bukkit; here it is a class that stores only the changed blocks and
     * generates every other block when it is read.
     */
    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    /**
     * Always this fixed point, whereas a real world's spawn can be moved with setSpawnLocation.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getWorld() == this)
                .map(Player.class::cast)
                .toList();
    }

    // Stand-in runtime (used by Block).

    public Material getTypeAt(int x, int y, int z) {
        Material changed = changedBlocks.get(new BlockPosition(x, y, z));
        if (changed != null) {
            return changed;
        }
        if (y < MIN_HEIGHT || y > GROUND || y >= MAX_HEIGHT) {
            return Material.AIR;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y == GROUND) {
            return Material.GRASS_BLOCK;
        }
        return y >= GROUND - 3 ? Material.DIRT : Material.STONE;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        changedBlocks.put(new BlockPosition(x, y, z), type);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }

    private record BlockPosition(int x, int y, int z) {
    }
}

// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.protection.regions;

import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

/** A cuboid region between two inclusive corners, with its flag values. */
public class ProtectedRegion {

    private final String id;
    private final BlockVector3 minimumPoint;
    private final BlockVector3 maximumPoint;
    private final Map<Flag<?>, Object> flags = new HashMap<>();

    /** The corners may be given in any order; they are sorted into minimum and maximum. */
    public ProtectedRegion(String id, BlockVector3 corner, BlockVector3 otherCorner) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("A region needs an id.");
        }
        this.id = id;
        this.minimumPoint = BlockVector3.at(Math.min(corner.getBlockX(), otherCorner.getBlockX()),
                Math.min(corner.getBlockY(), otherCorner.getBlockY()), Math.min(corner.getBlockZ(), otherCorner.getBlockZ()));
        this.maximumPoint = BlockVector3.at(Math.max(corner.getBlockX(), otherCorner.getBlockX()),
                Math.max(corner.getBlockY(), otherCorner.getBlockY()), Math.max(corner.getBlockZ(), otherCorner.getBlockZ()));
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return minimumPoint;
    }

    public BlockVector3 getMaximumPoint() {
        return maximumPoint;
    }

    public boolean contains(int x, int y, int z) {
        return x >= minimumPoint.getBlockX() && x <= maximumPoint.getBlockX()
                && y >= minimumPoint.getBlockY() && y <= maximumPoint.getBlockY()
                && z >= minimumPoint.getBlockZ() && z <= maximumPoint.getBlockZ();
    }

    /** The value set for that flag, or null when unset. */
    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    /** Sets the flag's value; null clears it. */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    @Override
    public String toString() {
        return "ProtectedRegion{" + id + " " + minimumPoint + " - " + maximumPoint + "}";
    }
}

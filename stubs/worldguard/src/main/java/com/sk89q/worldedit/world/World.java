// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldedit.world;

/** The WorldEdit view of a Bukkit world, made by BukkitAdapter.adapt. */
public final class World {

    private final org.bukkit.World bukkitWorld;

    public World(org.bukkit.World bukkitWorld) {
        if (bukkitWorld == null) {
            throw new IllegalArgumentException("A world is needed.");
        }
        this.bukkitWorld = bukkitWorld;
    }

    public String getName() {
        return bukkitWorld.getName();
    }

    @Override
    public String toString() {
        return "World{" + getName() + "}";
    }
}

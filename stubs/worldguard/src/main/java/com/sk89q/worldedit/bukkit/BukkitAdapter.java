// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Converts Bukkit types to WorldEdit types. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world);
    }
}

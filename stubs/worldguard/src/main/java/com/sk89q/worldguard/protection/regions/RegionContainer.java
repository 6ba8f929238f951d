// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import org.bukkit.Bukkit;

/** One region manager per loaded world, made the first time the world is asked for. */
public final class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The world's region manager, or null when no world of that name is loaded. */
    public RegionManager get(World world) {
        if (world == null || Bukkit.getWorld(world.getName()) == null) {
            return null;
        }
        return managers.computeIfAbsent(world.getName(), name -> new RegionManager());
    }
}

// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in entry point: the data lives in {@link WorldGuard}; this only reports what it holds. */
public final class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        getLogger().info("Flag registry holds " + WorldGuard.getInstance().getFlagRegistry().size()
                + " state flags; region managers are kept in memory per loaded world.");
    }
}

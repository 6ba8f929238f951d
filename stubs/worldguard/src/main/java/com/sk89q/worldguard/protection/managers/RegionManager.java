// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.protection.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions of one world, keyed by id in lower case (ids are unique ignoring case). */
public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    /** A read-only view of the regions, id to region, in the order they were added. */
    public Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /** Adds the region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(key(region.getId()), region);
    }

    /** The region with that id ignoring case, or null. */
    public ProtectedRegion getRegion(String id) {
        return id == null ? null : regions.get(key(id));
    }

    /** Removes the region with that id ignoring case and returns it, or null when there was none. */
    public ProtectedRegion removeRegion(String id) {
        return id == null ? null : regions.remove(key(id));
    }

    private static String key(String id) {
        return id.toLowerCase(Locale.ROOT);
    }
}

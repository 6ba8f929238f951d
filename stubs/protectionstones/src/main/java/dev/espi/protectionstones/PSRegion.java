// Stand-in for the ProtectionStones plug-in: only what GUI4ProtectionStones calls; not the real ProtectionStones.
package dev.espi.protectionstones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** One protection: its stone, its owners and members, its optional name and home, and its WorldGuard region. */
public final class PSRegion {

    private final World world;
    private final String id;
    private final Material type;
    private final int stoneX;
    private final int stoneY;
    private final int stoneZ;
    private final ProtectedRegion wgRegion;
    private final List<UUID> owners;
    private final List<UUID> members;
    private volatile String name;
    private volatile Location home;
    private boolean hidden;

    PSRegion(World world, String id, Material type, int stoneX, int stoneY, int stoneZ, ProtectedRegion wgRegion,
            String name, Collection<UUID> owners, Collection<UUID> members, Location home, boolean hidden) {
        this.world = world;
        this.id = id;
        this.type = type;
        this.stoneX = stoneX;
        this.stoneY = stoneY;
        this.stoneZ = stoneZ;
        this.wgRegion = wgRegion;
        this.name = name;
        this.owners = new CopyOnWriteArrayList<>(owners);
        this.members = new CopyOnWriteArrayList<>(members);
        this.home = home;
        this.hidden = hidden;
    }

    /** The first region (in load order) whose WorldGuard region holds that block, or null. */
    public static PSRegion fromLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        for (PSRegion region : ProtectionStones.regionsIn(location.getWorld())) {
            if (region.wgRegion.contains(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                return region;
            }
        }
        return null;
    }

    /** The region in that world backed by that WorldGuard region, or null when it is not a protection's. */
    public static PSRegion fromWGRegion(World world, ProtectedRegion region) {
        for (PSRegion candidate : ProtectionStones.regionsIn(world)) {
            if (candidate.wgRegion == region) {
                return candidate;
            }
        }
        return null;
    }

    public World getWorld() {
        return world;
    }

    public String getId() {
        return id;
    }

    /** The display name, or null when the region has none. */
    public String getName() {
        return name;
    }

    /** Sets the display name; null or blank removes it. */
    public void setName(String name) {
        this.name = name == null || name.isBlank() ? null : name.trim();
    }

    public boolean isOwner(UUID uuid) {
        return owners.contains(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    /** The stone's block name, e.g. EMERALD_ORE. */
    public String getType() {
        return type.name();
    }

    public ArrayList<UUID> getMembers() {
        return new ArrayList<>(members);
    }

    public ArrayList<UUID> getOwners() {
        return new ArrayList<>(owners);
    }

    public void addMember(UUID uuid) {
        addIfMissing(members, uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public void addOwner(UUID uuid) {
        addIfMissing(owners, uuid);
    }

    public void removeOwner(UUID uuid) {
        owners.remove(uuid);
    }

    /** The block where the stone stands (air while hidden). */
    public Block getProtectBlock() {
        return world.getBlockAt(stoneX, stoneY, stoneZ);
    }

    /** A copy of the home, or null when none is set. */
    public Location getHome() {
        Location current = home;
        return current == null ? null : current.clone();
    }

    public void setHome(double x, double y, double z, float yaw, float pitch) {
        home = new Location(world, x, y, z, yaw, pitch);
    }

    public synchronized boolean isHidden() {
        return hidden;
    }

    /** Replaces the stone with air; false when it was hidden already. */
    public synchronized boolean hide() {
        if (hidden) {
            return false;
        }
        getProtectBlock().setType(Material.AIR);
        hidden = true;
        return true;
    }

    /** Puts the stone back; false when it was not hidden. */
    public synchronized boolean unhide() {
        if (!hidden) {
            return false;
        }
        getProtectBlock().setType(type);
        hidden = false;
        return true;
    }

    public ProtectedRegion getWGRegion() {
        return wgRegion;
    }

    private static void addIfMissing(List<UUID> list, UUID uuid) {
        if (uuid != null && !list.contains(uuid)) {
            list.add(uuid);
        }
    }

    @Override
    public String toString() {
        return "PSRegion{" + world.getName() + ":" + id + "}";
    }
}

// Stand-in for the ProtectionStones plug-in: only what GUI4ProtectionStones calls; not the real ProtectionStones.
package dev.espi.protectionstones;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: reads its protections from regions.yml at enable (written from the bundled example
 * on first start), places their stones and gives each a WorldGuard region. Changes stay in memory.
 */
public final class ProtectionStones extends JavaPlugin {

    private static final String REGIONS_FILE = "regions.yml";

    /** The enabled plug-in, or null while it is not enabled. */
    private static volatile ProtectionStones instance;

    private final List<PSRegion> regions = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), REGIONS_FILE);
        if (!file.exists()) {
            saveResource(REGIONS_FILE, false);
        }
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                try {
                    PSRegion region = readRegion(id, section.getConfigurationSection(id));
                    regionManager(region.getWorld()).addRegion(region.getWGRegion());
                    if (!region.isHidden()) {
                        region.getProtectBlock().setType(Material.matchMaterial(region.getType()));
                    }
                    regions.add(region);
                } catch (IllegalArgumentException exception) {
                    getLogger().warning("Skipped region '" + id + "' in " + REGIONS_FILE + ": " + exception.getMessage());
                }
            }
        }
        instance = this;
        getLogger().info("Loaded " + regions.size() + " protection region(s) from " + REGIONS_FILE + ".");
    }

    @Override
    public void onDisable() {
        // In ProtectionStones, protections are WorldGuard regions that WorldGuard keeps. This stub
        // instead takes each of its regions back out of WorldGuard on disable, but only while the
        // manager still holds that same region object under the id. It also drops all in-memory
        // changes, so the next enable rereads regions.yml.
        instance = null;
        for (PSRegion region : regions) {
            RegionManager manager = regionManager(region.getWorld());
            if (manager != null && manager.getRegion(region.getId()) == region.getWGRegion()) {
                manager.removeRegion(region.getId());
            }
        }
        regions.clear();
    }

    /** The regions in that world whose id or name is the given text, ignoring case. */
    public static List<PSRegion> getPSRegions(World world, String idOrName) {
        List<PSRegion> found = new ArrayList<>();
        for (PSRegion region : regionsIn(world)) {
            if (region.getId().equalsIgnoreCase(idOrName)
                    || region.getName() != null && region.getName().equalsIgnoreCase(idOrName)) {
                found.add(region);
            }
        }
        return found;
    }

    /** Whether any region, in any world, already has that name ignoring case. */
    public static boolean isPSNameAlreadyUsed(String name) {
        ProtectionStones plugin = instance;
        return plugin != null && name != null
                && plugin.regions.stream().anyMatch(region -> name.equalsIgnoreCase(region.getName()));
    }

    /** The enabled plug-in's regions in that world, in load order; none while it is not enabled. */
    static List<PSRegion> regionsIn(World world) {
        ProtectionStones plugin = instance;
        if (plugin == null || world == null) {
            return List.of();
        }
        return plugin.regions.stream().filter(region -> region.getWorld().getName().equals(world.getName())).toList();
    }

    private PSRegion readRegion(String id, ConfigurationSection entry) {
        if (entry == null) {
            throw new IllegalArgumentException("not a section");
        }
        World world = Bukkit.getWorld(entry.getString("world", ""));
        if (world == null) {
            throw new IllegalArgumentException("world '" + entry.getString("world") + "' is not loaded");
        }
        if (regionManager(world) == null) {
            throw new IllegalArgumentException("WorldGuard has no region manager for world '" + world.getName() + "'");
        }
        if (regions.stream().anyMatch(region -> region.getWorld() == world && region.getId().equalsIgnoreCase(id))) {
            throw new IllegalArgumentException("id already used in world '" + world.getName() + "'");
        }
        Material type = Material.matchMaterial(entry.getString("type", ""));
        if (type == null || !type.isBlock() || type.isAir()) {
            throw new IllegalArgumentException("type '" + entry.getString("type") + "' is not a block");
        }
        if (!entry.isConfigurationSection("stone")) {
            throw new IllegalArgumentException("no stone position");
        }
        int x = entry.getInt("stone.x");
        int y = entry.getInt("stone.y");
        int z = entry.getInt("stone.z");
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
            throw new IllegalArgumentException("stone y " + y + " is outside the world");
        }
        int radius = entry.getInt("radius", -1);
        if (radius < 0) {
            throw new IllegalArgumentException("radius missing or negative");
        }
        String rawName = entry.getString("name");
        String name = rawName == null || rawName.isBlank() ? null : rawName.trim();
        if (name != null && regions.stream().anyMatch(region -> name.equalsIgnoreCase(region.getName()))) {
            throw new IllegalArgumentException("name '" + name + "' already used");
        }
        Set<UUID> owners = toUuids(entry.getStringList("owners"));
        if (owners.isEmpty()) {
            throw new IllegalArgumentException("no owners");
        }
        Set<UUID> members = toUuids(entry.getStringList("members"));
        members.removeAll(owners);
        Location home = entry.isConfigurationSection("home")
                ? new Location(world, entry.getDouble("home.x"), entry.getDouble("home.y"), entry.getDouble("home.z"),
                        (float) entry.getDouble("home.yaw", 0.0D), (float) entry.getDouble("home.pitch", 0.0D))
                : null;
        ProtectedRegion wgRegion = new ProtectedRegion(id,
                BlockVector3.at(x - radius, world.getMinHeight(), z - radius),
                BlockVector3.at(x + radius, world.getMaxHeight() - 1, z + radius));
        return new PSRegion(world, id, type, x, y, z, wgRegion, name, owners, members, home, entry.getBoolean("hidden", false));
    }

    private static RegionManager regionManager(World world) {
        return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
    }

    /** Player names to offline-mode UUIDs, in order and without repeats. */
    private static Set<UUID> toUuids(List<String> names) {
        Set<UUID> uuids = new LinkedHashSet<>();
        for (String name : names) {
            if (name != null && !name.isBlank()) {
                uuids.add(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.trim()).getBytes(StandardCharsets.UTF_8)));
            }
        }
        return uuids;
    }
}

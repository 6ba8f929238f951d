// Stand-in for the ProtectionStones plug-in: only what GUI4ProtectionStones calls; not the real ProtectionStones.
package dev.espi.protectionstones;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.World;

/** A player seen through their protections. */
public final class PSPlayer {

    private final UUID uuid;

    private PSPlayer(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    public static PSPlayer fromUUID(UUID uuid) {
        return new PSPlayer(uuid);
    }

    /** The regions in that world the player owns, plus those they are a member of when canBeMember. */
    public List<PSRegion> getPSRegions(World world, boolean canBeMember) {
        List<PSRegion> found = new ArrayList<>();
        for (PSRegion region : ProtectionStones.regionsIn(world)) {
            if (region.isOwner(uuid) || canBeMember && region.isMember(uuid)) {
                found.add(region);
            }
        }
        return found;
    }

    /** The regions in that world the player owns or is a member of that have a home. */
    public List<PSRegion> getHomes(World world) {
        List<PSRegion> found = getPSRegions(world, true);
        found.removeIf(region -> region.getHome() == null);
        return found;
    }
}

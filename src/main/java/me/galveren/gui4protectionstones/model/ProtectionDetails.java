/*
 * Carries every ProtectionRecord component in the same order, then adds block coordinates and the
 * full member and owner lists behind the two counts.
 */
package me.galveren.gui4protectionstones.model;

import java.util.List;

import org.bukkit.Material;

public record ProtectionDetails(
        ProtectionReference reference,
        String displayName,
        String type,
        Material iconMaterial,
        int blockX,
        int blockY,
        int blockZ,
        int sizeX,
        int sizeZ,
        long area,
        int membersCount,
        int ownersCount,
        boolean homeAvailable,
        boolean hidden,
        ProtectionRelationship relationship,
        List<PlayerEntry> members,
        List<PlayerEntry> owners
) {
}

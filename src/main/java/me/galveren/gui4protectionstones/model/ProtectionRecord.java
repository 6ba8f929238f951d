/*
 * One protection list row: region reference, name, type, icon, size, area, member and owner
 * counts, home and hidden flags, and a relationship.
 */
package me.galveren.gui4protectionstones.model;

import org.bukkit.Material;

public record ProtectionRecord(
        ProtectionReference reference,
        String displayName,
        String type,
        Material iconMaterial,
        int sizeX,
        int sizeZ,
        long area,
        int membersCount,
        int ownersCount,
        boolean homeAvailable,
        boolean hidden,
        ProtectionRelationship relationship
) {
}

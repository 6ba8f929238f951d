/*
 * Identifies a region by world name and region id together.
 */
package me.galveren.gui4protectionstones.model;

public record ProtectionReference(
        String worldName,
        String regionId
) {
}

/*
 * Configured rule: its target flag name, icon and text, sort order, cooldown, permission settings,
 * owner restriction and switches for players inside the region.
 */
package me.galveren.gui4protectionstones.model;

import java.util.List;

import org.bukkit.Material;

public record ProtectionRuleDefinition(
        String id,
        String worldGuardFlag,
        String displayName,
        Material material,
        List<String> description,
        int order,
        int cooldownSeconds,
        String permissionNode,
        boolean permissionEnabled,
        boolean ownerOnly,
        boolean hideWhenNoPermission,
        boolean blockChangeWhenOutsidersInside,
        boolean notifyPlayersInsideOnChange
) {
}

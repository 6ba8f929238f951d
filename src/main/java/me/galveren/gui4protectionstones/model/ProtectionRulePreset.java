/*
 * Ordered, named preset with icon and description that maps string keys to rule states.
 */
package me.galveren.gui4protectionstones.model;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public record ProtectionRulePreset(
        String id,
        String displayName,
        Material material,
        List<String> description,
        int order,
        Map<String, ProtectionRuleState> states
) {
}

/*
 * Immutable snapshot of one menu: its type, paging, list mode, selected protection, and the
 * protection, player and rule entries it holds.
 */
package me.galveren.gui4protectionstones.model;

import java.util.List;

public record MenuRuntimeState(
        MenuType type,
        int page,
        int returnPage,
        ProtectionListMode listMode,
        List<ProtectionRecord> protections,
        ProtectionReference selectedProtection,
        AccessListType accessListType,
        List<PlayerEntry> playerEntries,
        List<ProtectionRuleEntry> ruleEntries,
        String rulePresetId
) {
}

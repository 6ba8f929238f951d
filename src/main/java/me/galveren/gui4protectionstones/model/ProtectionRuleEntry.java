/*
 * Pairs a rule definition with its current state, editability and lock reason.
 */
package me.galveren.gui4protectionstones.model;

public record ProtectionRuleEntry(
        ProtectionRuleDefinition definition,
        ProtectionRuleState currentState,
        boolean editable,
        String lockedReason
) {
}

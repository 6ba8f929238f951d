/*
 * Pairs an awaited chat action with the protection it applies to.
 */
package me.galveren.gui4protectionstones.model;

public record PendingChatInput(
        PendingChatAction action,
        ProtectionReference reference
) {
}

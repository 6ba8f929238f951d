/*
 * Holds a confirmation's action, protection, list, target player by UUID and name, and the page to
 * return to.
 */
package me.galveren.gui4protectionstones.model;

import java.util.UUID;

public record ConfirmationContext(
        ConfirmationAction action,
        ProtectionReference reference,
        AccessListType accessListType,
        UUID targetUuid,
        String targetName,
        int returnPage
) {
}

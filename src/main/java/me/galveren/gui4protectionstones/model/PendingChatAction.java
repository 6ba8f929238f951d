/*
 * Kinds of awaited chat input; renaming a protection is the one defined.
 */
package me.galveren.gui4protectionstones.model;

public enum PendingChatAction {
    RENAME_PROTECTION
}

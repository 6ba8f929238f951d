/*
 * The two removals a confirmation can carry: member or owner.
 */
package me.galveren.gui4protectionstones.model;

public enum ConfirmationAction {
    REMOVE_MEMBER,
    REMOVE_OWNER
}

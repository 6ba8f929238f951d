/*
 * Whether the relationship to a protection is owner or member.
 */
package me.galveren.gui4protectionstones.model;

public enum ProtectionRelationship {
    OWNER,
    MEMBER
}

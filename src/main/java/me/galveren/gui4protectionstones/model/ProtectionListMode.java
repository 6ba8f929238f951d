/*
 * Filters for a protection list: all, owned, member, or homes.
 */
package me.galveren.gui4protectionstones.model;

public enum ProtectionListMode {
    ALL,
    OWNED,
    MEMBER,
    HOMES
}

/*
 * Selects between a protection's member list and its owner list.
 */
package me.galveren.gui4protectionstones.model;

public enum AccessListType {
    MEMBERS,
    OWNERS
}

/*
 * Identifies the seven kinds of menu screen the model distinguishes.
 */
package me.galveren.gui4protectionstones.model;

public enum MenuType {
    MAIN,
    PROTECTION_LIST,
    PROTECTION_DETAILS,
    FLAGS,
    ACCESS_LIST,
    PLAYER_PICKER,
    CONFIRMATION
}

/*
 * One flag with its raw name, display name, current value and togglability.
 */
package me.galveren.gui4protectionstones.model;

public record FlagEntry(
        String name,
        String displayName,
        String currentValue,
        boolean togglable
) {
}

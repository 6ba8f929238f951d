/*
 * A player identified by UUID and name, with an online flag.
 */
package me.galveren.gui4protectionstones.model;

import java.util.UUID;

public record PlayerEntry(
        UUID uuid,
        String name,
        boolean online
) {
}

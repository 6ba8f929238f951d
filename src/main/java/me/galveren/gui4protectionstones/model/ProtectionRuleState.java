/*
 * Three-way rule state whose storage string equals its constant name, so
 * fromStorageValue(s.storageValue()) returns s.
 */
package me.galveren.gui4protectionstones.model;

import java.util.Locale;

public enum ProtectionRuleState {
    INHERIT("INHERIT"),
    ALLOW("ALLOW"),
    DENY("DENY");

    private final String storageValue;

    ProtectionRuleState(String storageValue) {
        this.storageValue = storageValue;
    }

    public String storageValue() {
        return this.storageValue;
    }

    /**
     * Cycles INHERIT to ALLOW to DENY and back to INHERIT, so three calls return the starting
     * state.
     */
    public ProtectionRuleState next() {
        return switch (this) {
            case INHERIT -> ALLOW;
            case ALLOW -> DENY;
            case DENY -> INHERIT;
        };
    }

    /**
     * Trims and upper-cases input, so " deny " gives DENY. Null, blank or unrecognised text such
     * as "maybe" falls back to INHERIT.
     */
    public static ProtectionRuleState fromStorageValue(String input) {
        if (input == null || input.isBlank()) {
            return INHERIT;
        }
        String normalized = input.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "ALLOW" -> ALLOW;
            case "DENY" -> DENY;
            default -> INHERIT;
        };
    }
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}

// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory and its title. */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.title();
    }
}

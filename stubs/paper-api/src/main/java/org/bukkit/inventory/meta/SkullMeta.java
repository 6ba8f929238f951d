// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}

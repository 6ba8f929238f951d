// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open view; raw slots below the top inventory's size are in the top inventory. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /**
     * This stub gives null for every slot outside the top inventory, and getCurrentItem does the
     * same. Bukkit returns the player's own inventory, or the item in that slot, for clicks in the
     * bottom part, and null only for clicks outside the window.
     */
    public Inventory getClickedInventory() {
        return inTop() ? view.getTopInventory() : null;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return inTop() || rawSlot < 0 ? rawSlot : rawSlot - view.getTopInventory().getSize();
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public ItemStack getCurrentItem() {
        return inTop() ? view.getTopInventory().getItem(rawSlot) : null;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private boolean inTop() {
        return rawSlot >= 0 && rawSlot < view.getTopInventory().getSize();
    }
}

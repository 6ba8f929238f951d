// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.inventory;

import java.util.Arrays;

/** A chest-like inventory made by Bukkit.createInventory; slots hold copies of the items set. */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title == null ? "Chest" : title;
        this.items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null ? null : item.clone();
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    public synchronized ItemStack[] getContents() {
        return items.clone();
    }

    String title() {
        return title;
    }
}

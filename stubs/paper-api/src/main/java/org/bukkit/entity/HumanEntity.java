// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.standin.InventoryPrinter;

/** Someone who can have an inventory open; opening prints the inventory on the console. */
public class HumanEntity {
    protected final Server server;
    private final String name;
    private final UUID uuid;
    private volatile InventoryView openView;

    protected HumanEntity(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /** Closes the open inventory (firing InventoryCloseEvent, no console line), then opens and prints this one. */
    public InventoryView openInventory(Inventory inventory) {
        InventoryView previous = openView;
        if (previous != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(previous));
            if (openView == previous) {
                openView = null;
            }
        }
        InventoryView view = new InventoryView(inventory, this);
        openView = view;
        server.print(InventoryPrinter.describe(name, view));
        return view;
    }

    /** Fires InventoryCloseEvent and prints "[NAME] closed inventory"; nothing when none is open. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
        server.print("[" + name + "] closed inventory");
    }

    /** The open view, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }
}

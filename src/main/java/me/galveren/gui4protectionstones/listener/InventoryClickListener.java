/*
 * Forwards every inventory click on the server to GUIManager, which decides whether the clicked
 * inventory is one of its menus and, if so, routes the click using that player's stored menu
 * state.
 */
package me.galveren.gui4protectionstones.listener;

import me.galveren.gui4protectionstones.manager.GUIManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class InventoryClickListener implements Listener {

    private final GUIManager guiManager;

    public InventoryClickListener(GUIManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * GUIManager cancels every click in a plugin menu and ignores other inventories.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        guiManager.handleInventoryClick(event);
    }
}

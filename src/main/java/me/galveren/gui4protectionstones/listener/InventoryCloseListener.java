package me.galveren.gui4protectionstones.listener;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.manager.GUIManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;

public final class InventoryCloseListener implements Listener {

    private final GUI4ProtectionStonesPlugin plugin;
    private final GUIManager guiManager;

    public InventoryCloseListener(GUI4ProtectionStonesPlugin plugin, GUIManager guiManager) {
        this.plugin = plugin;
        this.guiManager = guiManager;
    }

    /**
     * Opening the next plugin menu closes the current one first, so the menu state is only dropped
     * a tick later, when no plugin menu is open any more. A disabled plugin may not schedule tasks;
     * clearAll has dropped the states then.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player) || !guiManager.isPluginMenu(event.getInventory()) || !plugin.isEnabled()) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> guiManager.handleInventoryClose(player));
    }
}

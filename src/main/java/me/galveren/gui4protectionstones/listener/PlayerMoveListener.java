/*
 * Passes each player move that actually happens to GUIManager, which cancels a waiting teleport
 * warm-up once the player leaves the block where it started.
 */
package me.galveren.gui4protectionstones.listener;

import me.galveren.gui4protectionstones.manager.GUIManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class PlayerMoveListener implements Listener {

    private final GUIManager guiManager;

    public PlayerMoveListener(GUIManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * MONITOR with ignoreCancelled: only a move that really happens cancels a waiting teleport.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // handlePlayerMove returns early when the destination is null, so no check is needed here.
        guiManager.handlePlayerMove(event.getPlayer(), event.getTo());
    }
}

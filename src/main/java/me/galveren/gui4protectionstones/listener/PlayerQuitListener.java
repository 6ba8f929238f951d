/*
 * Ends the GUI manager's session for each player who quits, looked up by their UUID.
 */
package me.galveren.gui4protectionstones.listener;

import me.galveren.gui4protectionstones.manager.GUIManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerQuitListener implements Listener {

    private final GUIManager guiManager;

    public PlayerQuitListener(GUIManager guiManager) {
        this.guiManager = guiManager;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs on every quit, whether or not the player had a GUI open.
        guiManager.clearPlayerSession(event.getPlayer().getUniqueId());
    }
}

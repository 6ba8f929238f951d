/*
 * Passes each chat message to the GUI manager, and cancels it when the manager consumes it as
 * input so it is not sent to chat.
 */
package me.galveren.gui4protectionstones.listener;

import me.galveren.gui4protectionstones.manager.GUIManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class PlayerChatListener implements Listener {

    private final GUIManager guiManager;

    public PlayerChatListener(GUIManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, and already-cancelled messages are
     * skipped; the event is asynchronous, so this runs off the main thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (guiManager.handleChatInput(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }
}

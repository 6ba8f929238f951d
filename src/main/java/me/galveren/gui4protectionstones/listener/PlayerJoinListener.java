/*
 * Tells staff about an available update shortly after they join. Only players with the admin,
 * reload or status permission qualify. The notice is scheduled with a delay, and the update state
 * and player presence are checked again when it fires.
 */
package me.galveren.gui4protectionstones.listener;

import java.util.Map;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.manager.MessageManager;
import me.galveren.gui4protectionstones.manager.PermissionManager;
import me.galveren.gui4protectionstones.manager.UpdateCheckerManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final GUI4ProtectionStonesPlugin plugin;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    private final UpdateCheckerManager updateCheckerManager;

    public PlayerJoinListener(
        GUI4ProtectionStonesPlugin plugin,
        MessageManager messageManager,
        PermissionManager permissionManager,
        UpdateCheckerManager updateCheckerManager
    ) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.permissionManager = permissionManager;
        this.updateCheckerManager = updateCheckerManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Cheap early exit, so most joins do no permission checks or scheduling.
        if (!updateCheckerManager.isUpdateAvailable()) {
            return;
        }

        Player player = event.getPlayer();
        // Any one of the three permissions is enough; players with none of them get no notice.
        if (!permissionManager.hasAdminPermissionSilently(player)
            && !permissionManager.hasReloadPermissionSilently(player)
            && !permissionManager.hasStatusPermissionSilently(player)) {
            return;
        }

        // Send the update notice 40 ticks after join.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The task runs 40 ticks later, which is two seconds at the standard 20 ticks per
            // second. The player may have left or the state may have changed by then, so both are
            // checked again.
            if (!player.isOnline() || !updateCheckerManager.isUpdateAvailable()) {
                return;
            }
            // A blank latest version falls back to the running version, so the placeholder is
            // never empty.
            messageManager.send(player, "general.update-available", Map.of(
                "%current_version%", plugin.getDescription().getVersion(),
                "%latest_version%", updateCheckerManager.getLatestVersion().isBlank() ? plugin.getDescription().getVersion() : updateCheckerManager.getLatestVersion(),
                "%resource_url%", updateCheckerManager.getResourceUrl()
            ));
        }, 40L);
    }
}

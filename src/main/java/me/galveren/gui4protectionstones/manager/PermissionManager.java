/*
 * Decides whether a sender may perform plugin actions, using permission node names read from the
 * main config with built-in defaults. Each check has a silent form that only evaluates, and a
 * reporting form that sends a denial message through MessageManager on failure and returns false.
 * The reporting forms chain the silent test with ||, so the message is sent only when the test
 * fails. A null or blank node means unrestricted. The admin node grants use, reload, teleport, the
 * silent status check and the member and owner list/add/remove checks, but not the checks built on
 * hasPermission.
 */
package me.galveren.gui4protectionstones.manager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PermissionManager {
    private final ConfigManager configManager;
    private final MessageManager messageManager;

    public PermissionManager(ConfigManager configManager, MessageManager messageManager) {
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    public boolean hasUsePermission(Player player) {
        // A player holding only the admin node passes without a message, and one holding neither
        // node gets general.no-permission.
        return hasUsePermissionSilently(player) || deny(player, "general.no-permission");
    }

    public boolean hasReloadPermission(CommandSender sender) {
        if (hasReloadPermissionSilently(sender)) {
            return true;
        }

        // Same outcome as the deny form used elsewhere: one message, then false.
        messageManager.send(sender, "general.no-permission");
        return false;
    }

    public boolean hasReloadPermissionSilently(CommandSender sender) {
        return hasPermissionSilently(sender, getReloadPermission()) || hasAdminPermissionSilently(sender);
    }

    public boolean hasTeleportPermission(Player player) {
        // Teleport denial uses its own message path, teleport.no-permission, instead of the
        // general one.
        return hasTeleportPermissionSilently(player) || deny(player, "teleport.no-permission");
    }

    public boolean hasMembersPermission(CommandSender sender) {
        // Goes through hasPermission, which does not consult the admin node, so an admin without
        // the members node is denied here. The same holds for the owners, flags, status and
        // open-others checks.
        return hasPermission(sender, getMembersPermission());
    }

    public boolean hasMembersListPermission(CommandSender sender) {
        // Either the specific node or the admin node is enough, and deny runs only when both fail.
        return hasPermissionSilently(sender, getMembersListPermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasMembersAddPermission(CommandSender sender) {
        return hasPermissionSilently(sender, getMembersAddPermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasMembersRemovePermission(CommandSender sender) {
        return hasPermissionSilently(sender, getMembersRemovePermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasOwnersPermission(CommandSender sender) {
        return hasPermission(sender, getOwnersPermission());
    }

    public boolean hasOwnersListPermission(CommandSender sender) {
        return hasPermissionSilently(sender, getOwnersListPermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasOwnersAddPermission(CommandSender sender) {
        return hasPermissionSilently(sender, getOwnersAddPermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasOwnersRemovePermission(CommandSender sender) {
        return hasPermissionSilently(sender, getOwnersRemovePermission())
            || hasAdminPermissionSilently(sender)
            || deny(sender, "general.no-permission");
    }

    public boolean hasFlagsPermission(CommandSender sender) {
        return hasPermission(sender, getFlagsPermission());
    }

    public boolean hasStatusPermission(CommandSender sender) {
        return hasPermission(sender, getStatusPermission());
    }

    public boolean hasOpenOthersPermission(CommandSender sender) {
        return hasPermission(sender, getOpenOthersPermission());
    }

    public boolean hasPermission(CommandSender sender, String permission) {
        // The supplied node alone decides, with no admin fallback.
        return hasPermissionSilently(sender, permission) || deny(sender, "general.no-permission");
    }

    public boolean hasAnyPermission(CommandSender sender, String... permissions) {
        // Unlike hasPermission, this path lets admins through and passes when no nodes are given.
        return hasAnyPermissionSilently(sender, permissions) || deny(sender, "general.no-permission");
    }

    public boolean hasUsePermissionSilently(CommandSender sender) {
        return hasPermissionSilently(sender, getUsePermission())
            || hasAdminPermissionSilently(sender);
    }

    public boolean hasTeleportPermissionSilently(CommandSender sender) {
        return hasPermissionSilently(sender, getTeleportPermission())
            || hasAdminPermissionSilently(sender);
    }

    public boolean hasPermissionSilently(CommandSender sender, String permission) {
        // An unset or blank permission node means the action is unrestricted
        return permission == null || permission.isBlank() || sender.hasPermission(permission);
    }

    public boolean hasAnyPermissionSilently(CommandSender sender, String... permissions) {
        // Checked first, so an admin passes whatever nodes are listed.
        if (hasAdminPermissionSilently(sender)) {
            return true;
        }

        // A null or empty array means nothing is required, so the check passes.
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        // One matching node is enough. A null or blank entry in the array passes at once, because
        // hasPermissionSilently treats it as unrestricted.
        for (String permission : permissions) {
            if (hasPermissionSilently(sender, permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Node names are looked up on every call rather than cached. A key set to an empty string
     * yields a blank node, which the silent checks treat as unrestricted.
     */
    public String getUsePermission() {
        return configManager.getMainConfig().getString("permissions.use", "gui4protectionstones.use");
    }

    public String getReloadPermission() {
        return configManager.getMainConfig().getString("permissions.reload", "gui4protectionstones.reload");
    }

    public String getAdminPermission() {
        return configManager.getMainConfig().getString("permissions.admin", "gui4protectionstones.admin");
    }

    public String getTeleportPermission() {
        return configManager.getMainConfig().getString("permissions.teleport", "gui4protectionstones.teleport");
    }

    public String getMembersPermission() {
        return configManager.getMainConfig().getString("permissions.members", "gui4protectionstones.members");
    }

    public String getMembersListPermission() {
        return configManager.getMainConfig().getString("permissions.members-list", "gui4protectionstones.members.list");
    }

    public String getMembersAddPermission() {
        return configManager.getMainConfig().getString("permissions.members-add", "gui4protectionstones.members.add");
    }

    public String getMembersRemovePermission() {
        return configManager.getMainConfig().getString("permissions.members-remove", "gui4protectionstones.members.remove");
    }

    public String getOwnersPermission() {
        return configManager.getMainConfig().getString("permissions.owners", "gui4protectionstones.owners");
    }

    public String getOwnersListPermission() {
        return configManager.getMainConfig().getString("permissions.owners-list", "gui4protectionstones.owners.list");
    }

    public String getOwnersAddPermission() {
        return configManager.getMainConfig().getString("permissions.owners-add", "gui4protectionstones.owners.add");
    }

    public String getOwnersRemovePermission() {
        return configManager.getMainConfig().getString("permissions.owners-remove", "gui4protectionstones.owners.remove");
    }

    public String getFlagsPermission() {
        return configManager.getMainConfig().getString("permissions.flags", "gui4protectionstones.flags");
    }

    public String getOpenOthersPermission() {
        return configManager.getMainConfig().getString("permissions.open-others", "gui4protectionstones.open.others");
    }

    public String getStatusPermission() {
        return configManager.getMainConfig().getString("permissions.status", "gui4protectionstones.status");
    }

    public boolean hasStatusPermissionSilently(CommandSender sender) {
        // Routed through hasAnyPermissionSilently, so admins pass here even though
        // hasStatusPermission does not let them through.
        return hasAnyPermissionSilently(sender, getStatusPermission());
    }

    public boolean hasAdminPermissionSilently(CommandSender sender) {
        // A blank admin node grants nobody the bypass, the opposite of other nodes, where blank
        // means everyone is allowed.
        String permission = getAdminPermission();
        return permission != null && !permission.isBlank() && sender.hasPermission(permission);
    }

    private boolean deny(CommandSender sender, String messagePath) {
        // Always returns false so it can end an || chain after the message is sent.
        messageManager.send(sender, messagePath);
        return false;
    }
}

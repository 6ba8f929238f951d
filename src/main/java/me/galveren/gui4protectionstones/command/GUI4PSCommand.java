/*
 * Handles the gui4ps command and its tab completion. With no arguments or with "open", it opens
 * the main menu. Other subcommands open the list, current-protection or rules menus, manage the
 * member and owner lists of the protection the player stands in, reload the plugin, or print
 * status, help and version text. Command execution runs permission checks from the permission
 * manager before acting, while tab completion offers only the subcommands, actions and names for
 * which the sender passes the silently-named checks. The members and owners path runs from
 * handleAccessCommand through a permission check, the current manageable protection, target
 * resolution and a detailed mutation result that becomes a message. Message text comes from the
 * message manager by key, filled with placeholder maps built here; status and label lookups fall
 * back to fixed text when the configured value is blank.
 */
package me.galveren.gui4protectionstones.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.manager.GUIManager;
import me.galveren.gui4protectionstones.manager.HookManager;
import me.galveren.gui4protectionstones.manager.MessageManager;
import me.galveren.gui4protectionstones.manager.PermissionManager;
import me.galveren.gui4protectionstones.manager.ProtectionManager;
import me.galveren.gui4protectionstones.manager.UpdateCheckerManager;
import me.galveren.gui4protectionstones.model.AccessListType;
import me.galveren.gui4protectionstones.model.PlayerEntry;
import me.galveren.gui4protectionstones.model.ProtectionDetails;
import me.galveren.gui4protectionstones.model.ProtectionListMode;
import me.galveren.gui4protectionstones.model.ProtectionReference;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer; it keeps no per-call state beyond the four
 * injected collaborators.
 */
public final class GUI4PSCommand implements CommandExecutor, TabCompleter {
    /**
     * Other managers (protection, hooks, config, aliases, metrics, update checker) are fetched
     * from the plugin at each use rather than held in fields here.
     */
    private final GUI4ProtectionStonesPlugin plugin;
    private final MessageManager messageManager;
    private final PermissionManager permissionManager;
    private final GUIManager guiManager;

    public GUI4PSCommand(
            GUI4ProtectionStonesPlugin plugin,
            MessageManager messageManager,
            PermissionManager permissionManager,
            GUIManager guiManager
    ) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.permissionManager = permissionManager;
        this.guiManager = guiManager;
    }

    /**
     * Every branch returns true, so Bukkit never prints the command's usage text; all feedback
     * goes through the message manager instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command behaves like "/gui4ps open" for the sender themself; a
        // console sender gets the player-only message from requirePlayer and nothing opens.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            if (player == null || !permissionManager.hasUsePermission(player)) {
                return true;
            }

            guiManager.openMainMenu(player);
            return true;
        }

        // Lowercasing with Locale.ROOT makes "OPEN" and "open" reach the same case regardless of
        // the server's default locale.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        switch (subCommand) {
            case "open" -> {
                // A second argument switches to opening the menu for another player; this branch
                // needs no player sender, so the console can open a menu for anyone online,
                // matched by exact name ignoring case.
                if (args.length >= 2) {
                    if (!permissionManager.hasOpenOthersPermission(sender)) {
                        return true;
                    }

                    Player target = findOnlinePlayer(args[1]);
                    if (target == null) {
                        messageManager.send(sender, "general.player-not-found", Map.of("%player_name%", args[1]));
                        return true;
                    }

                    guiManager.openMainMenu(target);
                    // When players name themselves, the confirmation is skipped because they
                    // already see the menu open.
                    if (!target.equals(sender)) {
                        messageManager.send(sender, "commands.opened-for", Map.of("%player_name%", target.getName()));
                    }
                    return true;
                }

                Player player = requirePlayer(sender);
                if (player == null || !permissionManager.hasUsePermission(player)) {
                    return true;
                }

                guiManager.openMainMenu(player);
                return true;
            }
            case "protections" -> {
                Player player = requirePlayer(sender);
                if (player == null || !permissionManager.hasUsePermission(player)) {
                    return true;
                }

                // Without a view argument the list shows all protections; parseMode returns null
                // for unknown input, so "/gui4ps protections foo" reports "foo" as an invalid view
                // instead of opening a menu. The list always starts at page 1.
                ProtectionListMode mode = args.length >= 2 ? parseMode(args[1]) : ProtectionListMode.ALL;
                if (mode == null) {
                    messageManager.send(sender, "commands.invalid-view", Map.of("%input%", args[1]));
                    return true;
                }

                guiManager.openProtectionListMenu(player, mode, 1);
                return true;
            }
            case "homes" -> {
                Player player = requirePlayer(sender);
                if (player == null || !permissionManager.hasUsePermission(player)) {
                    return true;
                }

                guiManager.openProtectionListMenu(player, ProtectionListMode.HOMES, 1);
                return true;
            }
            case "current" -> {
                Player player = requirePlayer(sender);
                if (player == null || !permissionManager.hasUsePermission(player)) {
                    return true;
                }

                guiManager.openCurrentProtectionMenu(player);
                return true;
            }
            case "rules" -> {
                Player player = requirePlayer(sender);
                // Rules need the flags permission on top of basic use; the checks short-circuit
                // left to right, so a failed use check stops before the flags check is made.
                if (player == null || !permissionManager.hasUsePermission(player) || !permissionManager.hasFlagsPermission(player)) {
                    return true;
                }

                guiManager.openCurrentRulesMenu(player);
                return true;
            }
            case "members" -> {
                // Members and owners share one handler; the list type decides which permissions,
                // labels and message keys apply.
                handleAccessCommand(sender, args, AccessListType.MEMBERS);
                return true;
            }
            case "owners" -> {
                handleAccessCommand(sender, args, AccessListType.OWNERS);
                return true;
            }
            case "reload" -> {
                if (!permissionManager.hasReloadPermission(sender)) {
                    return true;
                }

                // reloadPlugin reports success as a boolean, and the sender gets the matching one
                // of two messages.
                if (plugin.reloadPlugin()) {
                    messageManager.send(sender, "general.reload-success");
                } else {
                    messageManager.send(sender, "general.reload-failed");
                }
                return true;
            }
            case "status" -> {
                if (!permissionManager.hasStatusPermission(sender)) {
                    return true;
                }

                // Status, help and version text are message lists whose lines are filled from the
                // placeholder maps built below.
                messageManager.sendList(sender, "commands.status", createStatusPlaceholders());
                return true;
            }
            case "help" -> {
                messageManager.sendList(sender, "commands.help", createBasePlaceholders());
                return true;
            }
            case "version" -> {
                messageManager.sendList(sender, "commands.version", createBasePlaceholders());
                return true;
            }
            // Unrecognised subcommands show the help text rather than an error message.
            default -> {
                messageManager.sendList(sender, "commands.help", createBasePlaceholders());
                return true;
            }
        }
    }

    /**
     * Suggestions depend on argument position. The first argument lists subcommands the sender may
     * use. The second lists view names, online player names or access actions. The third suggests
     * player names for members or owners add and remove. Any other position, or an unknown
     * subcommand, yields an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            // help and version are offered to everyone, matching onCommand, where neither checks a
            // permission.
            addIfMatches(completions, args[0], "help");
            addIfMatches(completions, args[0], "version");
            if (canUseBasicMenus(sender)) {
                addIfMatches(completions, args[0], "open");
                addIfMatches(completions, args[0], "protections");
                addIfMatches(completions, args[0], "homes");
                addIfMatches(completions, args[0], "current");
            }
            if (canUseFlags(sender)) {
                addIfMatches(completions, args[0], "rules");
            }
            // members and owners appear if the sender may list, add or remove on that list; each
            // of these checks also passes for admins.
            if (canUseMembersList(sender) || canUseMembersAdd(sender) || canUseMembersRemove(sender)) {
                addIfMatches(completions, args[0], "members");
            }
            if (canUseOwnersList(sender) || canUseOwnersAdd(sender) || canUseOwnersRemove(sender)) {
                addIfMatches(completions, args[0], "owners");
            }
            if (canUseStatus(sender)) {
                addIfMatches(completions, args[0], "status");
            }
            // reload uses the permission manager's silent check directly instead of a can...
            // helper.
            if (permissionManager.hasReloadPermissionSilently(sender)) {
                addIfMatches(completions, args[0], "reload");
            }
            return completions;
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            List<String> completions = new ArrayList<>();
            switch (subCommand) {
                // Only the four canonical view names are suggested, though parseMode also accepts
                // aliases such as "owner", "member" and "home".
                case "protections" -> {
                    addIfMatches(completions, args[1], "all");
                    addIfMatches(completions, args[1], "owned");
                    addIfMatches(completions, args[1], "shared");
                    addIfMatches(completions, args[1], "homes");
                    return completions;
                }
                case "open" -> {
                    if (canOpenForOthers(sender)) {
                        // Input and each name are both lowercased before the prefix test, so
                        // typing "al" suggests "Alex" and "alice", sorted ignoring case.
                        String input = args[1].toLowerCase(Locale.ROOT);
                        Bukkit.getOnlinePlayers().stream()
                                .map(OfflinePlayer::getName)
                                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                                .sorted(String.CASE_INSENSITIVE_ORDER)
                                .forEach(completions::add);
                    }
                    return completions;
                }
                case "members" -> {
                    if (canUseMembersList(sender)) {
                        addIfMatches(completions, args[1], "list");
                    }
                    if (canUseMembersAdd(sender)) {
                        addIfMatches(completions, args[1], "add");
                    }
                    if (canUseMembersRemove(sender)) {
                        addIfMatches(completions, args[1], "remove");
                    }
                    return completions;
                }
                case "owners" -> {
                    if (canUseOwnersList(sender)) {
                        addIfMatches(completions, args[1], "list");
                    }
                    if (canUseOwnersAdd(sender)) {
                        addIfMatches(completions, args[1], "add");
                    }
                    if (canUseOwnersRemove(sender)) {
                        addIfMatches(completions, args[1], "remove");
                    }
                    return completions;
                }
                default -> {
                    return Collections.emptyList();
                }
            }
        }

        // Third-argument suggestions exist only for members and owners; the action is passed
        // through so getAccessTargetCompletions can choose between addable players and current
        // entries.
        if (args.length == 3) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            String action = args[1].toLowerCase(Locale.ROOT);
            if (subCommand.equals("members")) {
                return getAccessTargetCompletions(sender, args[2], AccessListType.MEMBERS, action);
            }
            if (subCommand.equals("owners")) {
                return getAccessTargetCompletions(sender, args[2], AccessListType.OWNERS, action);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Every suggestion value here is lowercase, so lowercasing only the input gives a
     * case-insensitive prefix match; an empty input matches every value, and "Pr" yields
     * "protections".
     */
    private void addIfMatches(List<String> completions, String input, String value) {
        if (value.startsWith(input.toLowerCase(Locale.ROOT))) {
            completions.add(value);
        }
    }

    /**
     * Returns the sender as a Player, or sends the player-only message and returns null, which
     * every caller treats as a reason to stop.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }

        messageManager.send(sender, "general.player-only");
        return null;
    }

    /**
     * Matches the whole name ignoring case among online players and returns the first hit or null;
     * partial names never match.
     */
    private Player findOnlinePlayer(String input) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(input))
                .findFirst()
                .orElse(null);
    }

    /**
     * Maps view names and their aliases to list modes, with "shared", "member" and "members" all
     * giving MEMBER. Returns null for anything else so the caller can report the raw input.
     */
    private ProtectionListMode parseMode(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "all" -> ProtectionListMode.ALL;
            case "owned", "owner" -> ProtectionListMode.OWNED;
            case "shared", "member", "members" -> ProtectionListMode.MEMBER;
            case "homes", "home" -> ProtectionListMode.HOMES;
            default -> null;
        };
    }

    /**
     * Tab-completion gate for the menu subcommands; unlike the helpers below it has no admin
     * fallback.
     */
    private boolean canUseBasicMenus(CommandSender sender) {
        return permissionManager.hasUsePermissionSilently(sender);
    }

    /**
     * Each helper from here down passes on either its specific permission node or the admin
     * permission, both checked silently, and is used only for tab completion.
     */
    private boolean canUseFlags(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getFlagsPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseMembersList(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getMembersListPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseMembersAdd(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getMembersAddPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseMembersRemove(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getMembersRemovePermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseOwnersList(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getOwnersListPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseOwnersAdd(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getOwnersAddPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseOwnersRemove(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getOwnersRemovePermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    /**
     * Gates player-name suggestions for "open"; onCommand itself checks hasOpenOthersPermission
     * when the command runs.
     */
    private boolean canOpenForOthers(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getOpenOthersPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    private boolean canUseStatus(CommandSender sender) {
        return permissionManager.hasPermissionSilently(sender, permissionManager.getStatusPermission())
                || permissionManager.hasAdminPermissionSilently(sender);
    }

    /**
     * Builds the placeholders shared by the help, version and usage messages. The author is the
     * first declared author, or a fixed default name when none is declared. The command list
     * starts with "/gui4ps", adds the command's declared aliases and then runtime-registered
     * aliases, and drops duplicates before joining, so a declared alias "ps" that is also
     * registered at runtime yields "/gui4ps, /ps".
     */
    private Map<String, String> createBasePlaceholders() {
        String author = plugin.getDescription().getAuthors().isEmpty()
                ? "ExampleAuthor"
                : plugin.getDescription().getAuthors().get(0);
        List<String> commands = new ArrayList<>();
        commands.add("/gui4ps");
        // The command lookup can return null, so declared aliases are read only when the command
        // is present.
        if (plugin.getCommand("gui4ps") != null) {
            for (String alias : plugin.getCommand("gui4ps").getAliases()) {
                commands.add("/" + alias);
            }
        }
        for (String alias : plugin.getCommandAliasManager().getRegisteredAliases()) {
            commands.add("/" + alias);
        }
        // Map.of returns an immutable map and throws on null keys or values, so every value placed
        // here must be non-null.
        return Map.of(
                "%version%", plugin.getDescription().getVersion(),
                "%author%", author,
                "%main_command%", "gui4ps",
                "%command_aliases%", commands.stream().distinct().collect(Collectors.joining(", ")),
                "%update_checker_status%", updateStatusValue(),
                "%latest_public_version%", latestPublicVersionValue()
        );
    }

    /**
     * Collects plugin state for the status message: hook and flag-support states, counts of
     * visible rules, presets and runtime aliases, the teleport warmup, and the metrics, debug and
     * update-checker states. On/off states are rendered through statusValue so the displayed words
     * come from the message file.
     */
    private Map<String, String> createStatusPlaceholders() {
        HookManager hookManager = plugin.getHookManager();
        // The warmup is read from the main config, with a default of 3 seconds when the key is
        // absent.
        int warmupSeconds = plugin.getConfigManager().getMainConfig().getInt("settings.gui-teleport-warmup-seconds", 3);
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("%version%", plugin.getDescription().getVersion());
        placeholders.put("%protectionstones_status%", statusValue(hookManager.isProtectionStonesEnabled() ? "values.enabled" : "values.unavailable"));
        // A blank hook version falls back to the configured "unavailable" text rather than
        // printing an empty value.
        placeholders.put(
                "%protectionstones_version%",
                hookManager.getProtectionStonesVersion().isBlank() ? statusValue("values.unavailable") : hookManager.getProtectionStonesVersion()
        );
        placeholders.put("%worldguard_status%", statusValue(hookManager.isWorldGuardEnabled() ? "values.enabled" : "values.unavailable"));
        placeholders.put("%flag_support_status%", statusValue(plugin.getProtectionManager().hasStateFlagSupport() ? "values.enabled" : "values.unavailable"));
        placeholders.put("%visible_rules%", String.valueOf(plugin.getProtectionRuleManager().getVisibleDefinitions().size()));
        placeholders.put("%preset_count%", String.valueOf(plugin.getProtectionRuleManager().getPresets().size()));
        placeholders.put("%runtime_aliases%", String.valueOf(plugin.getCommandAliasManager().getRegisteredAliasCount()));
        placeholders.put("%warmup_seconds%", String.valueOf(warmupSeconds));
        // Metrics count as enabled only when the metrics manager exists and reports started; a
        // null manager is shown as unavailable.
        placeholders.put("%bstats_status%", statusValue((plugin.getMetricsManager() != null && plugin.getMetricsManager().isStarted()) ? "values.enabled" : "values.unavailable"));
        placeholders.put("%debug_status%", statusValue(plugin.getConfigManager().isDebugEnabled() ? "values.enabled" : "values.disabled"));
        placeholders.put("%update_checker_status%", updateStatusValue());
        placeholders.put("%latest_public_version%", latestPublicVersionValue());
        // Returns an unmodifiable copy of the assembled map.
        return Map.copyOf(placeholders);
    }

    /**
     * Looks up a plain message value; if it is blank, the key path itself is shown, so an empty
     * "values.enabled" entry displays as "values.enabled".
     */
    private String statusValue(String path) {
        String value = messageManager.getPlain(path);
        return value.isBlank() ? path : value;
    }

    /**
     * Shared entry for members and owners, which first requires a player sender with use
     * permission. With no action it opens the access-list menu through openCurrentAccessListMenu,
     * subject to the list permission. Otherwise the lowercased action routes to list, add or
     * remove, and anything else gets an invalid-action message naming the input and the
     * capitalised list label.
     */
    private void handleAccessCommand(CommandSender sender, String[] args, AccessListType accessListType) {
        Player player = requirePlayer(sender);
        if (player == null || !permissionManager.hasUsePermission(player)) {
            return;
        }

        if (args.length == 1) {
            if (!hasAccessListPermission(player, accessListType)) {
                return;
            }

            guiManager.openCurrentAccessListMenu(player, accessListType);
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "list" -> handleAccessListCommand(player, accessListType);
            case "add" -> handleAccessMutationCommand(player, accessListType, true, args);
            case "remove" -> handleAccessMutationCommand(player, accessListType, false, args);
            default -> messageManager.send(
                    player,
                    "commands.access-invalid-action",
                    Map.of(
                            "%input%", args[1],
                            "%access_label%", accessLabel(accessListType, false)
                    )
            );
        }
    }

    /**
     * Prints the chosen access list of the protection the player stands in as chat lines. Checks
     * run in order: the list permission, then a current manageable protection (which sends its own
     * message on failure), then the details; missing details report an invalid protection.
     */
    private void handleAccessListCommand(Player player, AccessListType accessListType) {
        if (!hasAccessListPermission(player, accessListType)) {
            return;
        }

        Optional<ProtectionReference> optionalReference = requireCurrentManageableProtection(player);
        if (optionalReference.isEmpty()) {
            return;
        }

        ProtectionReference reference = optionalReference.get();
        Optional<ProtectionDetails> optionalDetails = plugin.getProtectionManager().getProtectionDetails(player, reference);
        if (optionalDetails.isEmpty()) {
            messageManager.send(player, "general.protection-invalid");
            return;
        }

        ProtectionDetails details = optionalDetails.get();
        List<PlayerEntry> entries = plugin.getProtectionManager().getAccessEntries(player, reference, accessListType);
        String accessLabel = accessLabel(accessListType, false);
        String accessLabelLower = accessLabel(accessListType, true);
        // One placeholder map serves both the empty message and the header, so both can show the
        // label, protection name, world and entry count.
        Map<String, String> placeholders = Map.of(
                "%access_label%", accessLabel,
                "%access_label_lower%", accessLabelLower,
                "%protection_name%", details.displayName(),
                "%world_name%", reference.worldName(),
                "%count%", String.valueOf(entries.size())
        );

        if (entries.isEmpty()) {
            messageManager.send(player, "commands.access-list-empty", placeholders);
            return;
        }

        messageManager.send(player, "commands.access-list-header", placeholders);
        // Each entry gets its own line, with the online or offline variant chosen per entry, so
        // three entries give a header plus three lines.
        for (PlayerEntry entry : entries) {
            messageManager.send(
                    player,
                    entry.online() ? "commands.access-list-entry-online" : "commands.access-list-entry-offline",
                    Map.of("%player_name%", entry.name())
            );
        }
    }

    /**
     * Adds or removes a player on the current protection's member or owner list. The add or remove
     * permission is checked before the argument count, so a sender without permission never sees
     * the usage text. A missing or blank third argument shows the owners or members usage message.
     * After that, the player must stand in a manageable protection and the name must resolve to a
     * known player before the protection manager is asked to change the list.
     */
    private void handleAccessMutationCommand(Player player, AccessListType accessListType, boolean adding, String[] args) {
        if (adding ? !hasAccessAddPermission(player, accessListType) : !hasAccessRemovePermission(player, accessListType)) {
            return;
        }

        if (args.length < 3 || args[2].isBlank()) {
            messageManager.send(player, accessListType == AccessListType.OWNERS ? "commands.owners-usage" : "commands.members-usage", createBasePlaceholders());
            return;
        }

        Optional<ProtectionReference> optionalReference = requireCurrentManageableProtection(player);
        if (optionalReference.isEmpty()) {
            return;
        }

        ResolvedTarget target = resolveKnownTarget(args[2]);
        if (target == null) {
            messageManager.send(player, "general.player-not-known", Map.of("%player_name%", args[2]));
            return;
        }

        // The detailed result carries a success flag and a status; on failure the status picks the
        // message, which uses the target's resolved name rather than the typed one.
        ProtectionManager.AccessMutationResult result = adding
                ? plugin.getProtectionManager().addAccessEntryDetailed(player, optionalReference.get(), accessListType, target.uuid())
                : plugin.getProtectionManager().removeAccessEntryDetailed(player, optionalReference.get(), accessListType, target.uuid());
        if (!result.successful()) {
            sendAccessMutationFailure(player, accessListType, result.status(), target.name());
            return;
        }

        // Success messages are keyed by list type and direction, so removing from owners sends
        // access.owner-removed.
        String path;
        if (accessListType == AccessListType.OWNERS) {
            path = adding ? "access.owner-added" : "access.owner-removed";
        } else {
            path = adding ? "access.member-added" : "access.member-removed";
        }

        messageManager.send(player, path, Map.of("%player_name%", target.name()));
    }

    /**
     * Returns the protection at the player's position only if the protection manager says they can
     * manage it or they hold the admin permission. Each failure sends its own message and returns
     * empty, so callers simply return.
     */
    private Optional<ProtectionReference> requireCurrentManageableProtection(Player player) {
        Optional<ProtectionReference> currentProtection = plugin.getProtectionManager().getCurrentProtection(player);
        if (currentProtection.isEmpty()) {
            messageManager.send(player, "general.no-protection-here");
            return Optional.empty();
        }

        if (!plugin.getProtectionManager().canManageProtection(player, currentProtection.get())
                && !permissionManager.hasAdminPermissionSilently(player)) {
            messageManager.send(player, "general.no-manage-access");
            return Optional.empty();
        }

        return currentProtection;
    }

    /**
     * The three permission helpers below are switch expressions over AccessListType with no
     * default, so adding a list type fails to compile until each is updated. They call the checks
     * without the Silently suffix, unlike the tab-completion helpers.
     */
    private boolean hasAccessListPermission(CommandSender sender, AccessListType accessListType) {
        return switch (accessListType) {
            case MEMBERS -> permissionManager.hasMembersListPermission(sender);
            case OWNERS -> permissionManager.hasOwnersListPermission(sender);
        };
    }

    private boolean hasAccessAddPermission(CommandSender sender, AccessListType accessListType) {
        return switch (accessListType) {
            case MEMBERS -> permissionManager.hasMembersAddPermission(sender);
            case OWNERS -> permissionManager.hasOwnersAddPermission(sender);
        };
    }

    private boolean hasAccessRemovePermission(CommandSender sender, AccessListType accessListType) {
        return switch (accessListType) {
            case MEMBERS -> permissionManager.hasMembersRemovePermission(sender);
            case OWNERS -> permissionManager.hasOwnersRemovePermission(sender);
        };
    }

    /**
     * Repeats the current-protection and manage checks of requireCurrentManageableProtection
     * without sending messages, and returns an empty list on any failure or for console senders.
     * For add it suggests the players the protection manager lists as available for that list; for
     * remove, the current entries; other actions such as list yield nothing. Names are filtered by
     * case-insensitive prefix and sorted ignoring case.
     */
    private List<String> getAccessTargetCompletions(CommandSender sender, String input, AccessListType accessListType, String action) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        Optional<ProtectionReference> optionalReference = plugin.getProtectionManager().getCurrentProtection(player);
        if (optionalReference.isEmpty()) {
            return Collections.emptyList();
        }

        if (!plugin.getProtectionManager().canManageProtection(player, optionalReference.get())
                && !permissionManager.hasAdminPermissionSilently(player)) {
            return Collections.emptyList();
        }

        String normalizedInput = input.toLowerCase(Locale.ROOT);
        List<String> names;
        if ("add".equals(action) && hasAccessAddPermission(player, accessListType)) {
            names = plugin.getProtectionManager().getAvailablePlayersForAccess(player, optionalReference.get(), accessListType).stream()
                    .map(PlayerEntry::name)
                    .toList();
        } else if ("remove".equals(action) && hasAccessRemovePermission(player, accessListType)) {
            names = plugin.getProtectionManager().getAccessEntries(player, optionalReference.get(), accessListType).stream()
                    .map(PlayerEntry::name)
                    .toList();
        } else {
            return Collections.emptyList();
        }

        return names.stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalizedInput))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Resolves a name to a UUID and display name. An online player matched ignoring case wins,
     * then a cached offline player from Bukkit.getOfflinePlayerIfCached. The stored name is
     * preferred over the typed input, so typing "builder" for an online "Builder" yields
     * "Builder". Returns null when neither source knows the name, which the caller reports as an
     * unknown player.
     */
    private ResolvedTarget resolveKnownTarget(String input) {
        Player onlinePlayer = findOnlinePlayer(input);
        if (onlinePlayer != null) {
            return new ResolvedTarget(onlinePlayer.getUniqueId(), onlinePlayer.getName());
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayerIfCached(input);
        if (offlinePlayer != null && offlinePlayer.getUniqueId() != null) {
            String resolvedName = offlinePlayer.getName();
            // A cached profile with a null or blank name falls back to the input exactly as typed.
            return new ResolvedTarget(
                    offlinePlayer.getUniqueId(),
                    resolvedName != null && !resolvedName.isBlank() ? resolvedName : input
            );
        }

        return null;
    }

    /**
     * Maps a failed mutation status to a message key. The no-manage-access and last-owner messages
     * take no placeholders, while the already/not owner/member messages and the generic fallback
     * get the target name and capitalised label. The default branch covers every status not named
     * here.
     */
    private void sendAccessMutationFailure(Player player, AccessListType accessListType, ProtectionManager.AccessMutationStatus status, String targetName) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("%player_name%", targetName);
        placeholders.put("%access_label%", accessLabel(accessListType, false));
        switch (status) {
            case NO_MANAGE_ACCESS -> messageManager.send(player, "general.no-manage-access");
            case LAST_OWNER_PROTECTED -> messageManager.send(player, "access.last-owner-protected");
            case ALREADY_OWNER -> messageManager.send(player, "access.already-owner", placeholders);
            case ALREADY_MEMBER -> messageManager.send(player, "access.already-member", placeholders);
            case NOT_OWNER -> messageManager.send(player, "access.not-owner", placeholders);
            case NOT_MEMBER -> messageManager.send(player, "access.not-member", placeholders);
            default -> messageManager.send(player, "access.action-failed", placeholders);
        }
    }

    /**
     * Reads the configured label for the list type, in capitalised or lowercase form, and falls
     * back to a fixed English word when that text is blank, so a blank members-lower entry yields
     * "members". It uses get rather than getPlain, unlike statusValue.
     */
    private String accessLabel(AccessListType accessListType, boolean lowerCase) {
        String path = switch (accessListType) {
            case MEMBERS -> lowerCase ? "commands.access-labels.members-lower" : "commands.access-labels.members";
            case OWNERS -> lowerCase ? "commands.access-labels.owners-lower" : "commands.access-labels.owners";
        };
        String fallback = switch (accessListType) {
            case MEMBERS -> lowerCase ? "members" : "Members";
            case OWNERS -> lowerCase ? "owners" : "Owners";
        };
        String value = messageManager.get(path);
        return value.isBlank() ? fallback : value;
    }

    /**
     * Turns the update checker's state into configured text; a missing checker and the FAILED
     * state both show the unavailable text, and the switch has no default, so every state must be
     * listed.
     */
    private String updateStatusValue() {
        UpdateCheckerManager updateCheckerManager = plugin.getUpdateCheckerManager();
        if (updateCheckerManager == null) {
            return statusValue("values.unavailable");
        }

        return switch (updateCheckerManager.getState()) {
            case DISABLED -> statusValue("values.disabled");
            case CHECKING -> statusValue("values.checking");
            case UP_TO_DATE -> statusValue("values.up-to-date");
            case UPDATE_AVAILABLE -> statusValue("values.update-available");
            case FAILED -> statusValue("values.unavailable");
        };
    }

    /**
     * Shows the latest version reported by the update checker, or the unavailable text when there
     * is no checker or the version is blank.
     */
    private String latestPublicVersionValue() {
        UpdateCheckerManager updateCheckerManager = plugin.getUpdateCheckerManager();
        if (updateCheckerManager == null || updateCheckerManager.getLatestVersion().isBlank()) {
            return statusValue("values.unavailable");
        }

        return updateCheckerManager.getLatestVersion();
    }

    /**
     * Pairs the UUID passed to the protection manager with the name shown in messages.
     */
    private record ResolvedTarget(UUID uuid, String name) {
    }
}

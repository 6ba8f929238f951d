/*
 * Plugin entry point. On enable it loads configuration and builds the managers in dependency
 * order, and it disables itself if the ProtectionStones hook or API lookup fails. Otherwise it
 * registers the command and listeners, then starts metrics, scheduled rule normalization and
 * update checking. reloadPlugin re-reads configuration and refreshes the managers in a similar
 * order, returning false on hook loss or any exception. onDisable null-checks what it shuts down,
 * because enabling can return early. Startup and reload summaries are logged from one placeholder
 * map built from the hook, rules, aliases, metrics and update checker state.
 */
package me.galveren.gui4protectionstones;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import me.galveren.gui4protectionstones.command.GUI4PSCommand;
import me.galveren.gui4protectionstones.listener.InventoryClickListener;
import me.galveren.gui4protectionstones.listener.InventoryCloseListener;
import me.galveren.gui4protectionstones.listener.PlayerChatListener;
import me.galveren.gui4protectionstones.listener.PlayerJoinListener;
import me.galveren.gui4protectionstones.listener.PlayerMoveListener;
import me.galveren.gui4protectionstones.listener.PlayerQuitListener;
import me.galveren.gui4protectionstones.manager.CommandAliasManager;
import me.galveren.gui4protectionstones.manager.ConfigManager;
import me.galveren.gui4protectionstones.manager.GUIManager;
import me.galveren.gui4protectionstones.manager.HookManager;
import me.galveren.gui4protectionstones.manager.MessageManager;
import me.galveren.gui4protectionstones.manager.MetricsManager;
import me.galveren.gui4protectionstones.manager.PermissionManager;
import me.galveren.gui4protectionstones.manager.ProtectionManager;
import me.galveren.gui4protectionstones.manager.ProtectionRuleManager;
import me.galveren.gui4protectionstones.manager.TranslationManager;
import me.galveren.gui4protectionstones.manager.UpdateCheckerManager;
import me.galveren.gui4protectionstones.util.PluginLogger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class GUI4ProtectionStonesPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private TranslationManager translationManager;
    private PermissionManager permissionManager;
    private CommandAliasManager commandAliasManager;
    private HookManager hookManager;
    private ProtectionRuleManager protectionRuleManager;
    /**
     * Stays null when onEnable stops at the ProtectionStones hook or at API resolution, as do
     * guiManager, metricsManager and updateCheckerManager, so their getters can return null in
     * that case.
     */
    private ProtectionManager protectionManager;
    private GUIManager guiManager;
    private PluginLogger pluginLogger;
    private MetricsManager metricsManager;
    private UpdateCheckerManager updateCheckerManager;

    @Override
    public void onEnable() {
        // reloadAll runs before any other manager is built, and its update report is what
        // logConfigUpdateSummary logs a few lines below.
        this.configManager = new ConfigManager(this);
        this.configManager.reloadAll();
        this.pluginLogger = new PluginLogger(this, configManager);
        this.translationManager = new TranslationManager(configManager);
        this.messageManager = new MessageManager(configManager);
        // The logger exists before the message manager, so the link is set afterwards;
        // logConfigUpdateSummary follows and also reads console text from messageManager through
        // consoleValue.
        pluginLogger.setMessageManager(messageManager);
        logConfigUpdateSummary();
        this.permissionManager = new PermissionManager(configManager, messageManager);
        this.commandAliasManager = new CommandAliasManager(this, configManager);
        this.hookManager = new HookManager(this);
        this.protectionRuleManager = new ProtectionRuleManager(configManager);

        // On hook failure each reported message path is resolved to console text and logged as an
        // error, then the plugin disables itself and returns before the command or any listener is
        // registered.
        if (!hookManager.hookProtectionStones()) {
            for (String path : hookManager.getFailureMessagePaths()) {
                pluginLogger.error(messageManager.getConsolePlain(path));
            }
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // An IllegalStateException from the constructor is logged with its stack and disables the
        // plugin; other exception types are not caught here.
        try {
            this.protectionManager = new ProtectionManager(this, configManager, protectionRuleManager, translationManager);
        } catch (IllegalStateException exception) {
            pluginLogger.errorPath("console.protectionstones-api-resolution-failed", Map.of(), exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        this.guiManager = new GUIManager(this, configManager, messageManager, translationManager, permissionManager, protectionManager, protectionRuleManager);
        this.metricsManager = new MetricsManager(this, configManager, hookManager, protectionRuleManager, commandAliasManager);
        this.updateCheckerManager = new UpdateCheckerManager(this, configManager);

        // Registration comes after construction because the command executor and listeners receive
        // guiManager, permissionManager and updateCheckerManager.
        registerCommands();
        registerListeners();
        metricsManager.start();
        protectionManager.scheduleDisabledRuleNormalization();
        updateCheckerManager.reload();
        logStartupSummary();
    }

    @Override
    public void onDisable() {
        // Each step is guarded because onEnable may have returned before these managers were
        // assigned; pluginLogger is null only if enabling failed before it was created.
        if (commandAliasManager != null) {
            commandAliasManager.shutdown();
        }
        if (guiManager != null) {
            guiManager.clearAll();
        }
        if (protectionManager != null) {
            protectionManager.cancelBackgroundTasks();
        }
        if (updateCheckerManager != null) {
            updateCheckerManager.shutdown();
        }
        if (pluginLogger != null) {
            pluginLogger.infoPath("console.disabled-clean");
        }
    }

    /**
     * Configuration is reloaded first so the message, translation and rule managers read the new
     * files. Returns true only when every step finishes; if the hook is now missing, the plugin
     * disables itself and returns false. Any exception is logged as console.reload-failed and
     * returns false, and the steps after it do not run.
     */
    public boolean reloadPlugin() {
        try {
            configManager.reloadAll();
            messageManager.reload();
            translationManager.reload();
            protectionRuleManager.reload();
            logConfigUpdateSummary();
            if (!hookManager.hookProtectionStones()) {
                for (String path : hookManager.getFailureMessagePaths()) {
                    pluginLogger.error(messageManager.getConsolePlain(path));
                }
                getServer().getPluginManager().disablePlugin(this);
                return false;
            }
            if (protectionManager != null) {
                protectionManager.reloadHookState();
                protectionManager.scheduleDisabledRuleNormalization();
            }
            guiManager.reload();
            // Unlike registerCommands, a missing command here just skips the alias reload instead
            // of throwing.
            PluginCommand command = getCommand("gui4ps");
            if (command != null) {
                commandAliasManager.reload(command);
            }
            if (metricsManager != null) {
                metricsManager.reload();
            }
            if (updateCheckerManager != null) {
                updateCheckerManager.reload();
            }
            logReloadSummary();
            return true;
        } catch (Exception exception) {
            pluginLogger.errorPath("console.reload-failed", Map.of(), exception);
            return false;
        }
    }

    private void registerCommands() {
        // If plugin.yml lacks gui4ps this throws NullPointerException with the given message,
        // which onEnable does not catch.
        PluginCommand command = Objects.requireNonNull(getCommand("gui4ps"), "Command gui4ps is not defined in plugin.yml");
        GUI4PSCommand executor = new GUI4PSCommand(this, messageManager, permissionManager, guiManager);
        // One GUI4PSCommand instance serves as both executor and tab completer.
        command.setExecutor(executor);
        command.setTabCompleter(executor);
        // Dynamic aliases are registered only after the executor is set, so they point at a fully
        // wired command.
        commandAliasManager.reload(command);
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new InventoryClickListener(guiManager), this);
        getServer().getPluginManager().registerEvents(new InventoryCloseListener(this, guiManager), this);
        getServer().getPluginManager().registerEvents(new PlayerChatListener(guiManager), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, messageManager, permissionManager, updateCheckerManager), this);
        getServer().getPluginManager().registerEvents(new PlayerMoveListener(guiManager), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(guiManager), this);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public CommandAliasManager getCommandAliasManager() {
        return commandAliasManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public HookManager getHookManager() {
        return hookManager;
    }

    public ProtectionManager getProtectionManager() {
        return protectionManager;
    }

    public ProtectionRuleManager getProtectionRuleManager() {
        return protectionRuleManager;
    }

    public GUIManager getGuiManager() {
        return guiManager;
    }

    public PluginLogger getPluginLogger() {
        return pluginLogger;
    }

    public MetricsManager getMetricsManager() {
        return metricsManager;
    }

    public UpdateCheckerManager getUpdateCheckerManager() {
        return updateCheckerManager;
    }

    /**
     * All three info lines share one placeholder map. The flag-support warning is added only when
     * the protection manager reports no state flag support.
     */
    private void logStartupSummary() {
        Map<String, String> placeholders = createRuntimeStatusPlaceholders();
        pluginLogger.infoPath("console.startup-header", placeholders);
        pluginLogger.infoPath("console.startup-dependencies", placeholders);
        pluginLogger.infoPath("console.startup-runtime", placeholders);
        if (!protectionManager.hasStateFlagSupport()) {
            pluginLogger.warnPath("console.flag-support-limited");
        }
        pluginLogger.infoPath("console.startup-ready");
    }

    private void logReloadSummary() {
        Map<String, String> placeholders = createRuntimeStatusPlaceholders();
        pluginLogger.infoPath("console.reload-header", placeholders);
        pluginLogger.infoPath("console.reload-runtime", placeholders);
        if (!protectionManager.hasStateFlagSupport()) {
            pluginLogger.warnPath("console.flag-support-limited");
        }
        pluginLogger.infoPath("console.reload-ready");
    }

    /**
     * Values are resolved to localized console text through consoleValue. For example, a blank
     * ProtectionStones version becomes the text for values.unavailable. Map.copyOf returns an
     * unmodifiable map, and its iteration order is not the insertion order.
     */
    private Map<String, String> createRuntimeStatusPlaceholders() {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("%version%", getDescription().getVersion());
        placeholders.put("%protectionstones_status%", consoleValue(hookManager.isProtectionStonesEnabled() ? "values.enabled" : "values.unavailable"));
        placeholders.put("%protectionstones_version%", hookManager.getProtectionStonesVersion().isBlank() ? consoleValue("values.unavailable") : hookManager.getProtectionStonesVersion());
        placeholders.put("%worldguard_status%", consoleValue(hookManager.isWorldGuardEnabled() ? "values.enabled" : "values.unavailable"));
        // The null check makes flag support read as unavailable when protectionManager was never
        // created.
        placeholders.put("%flag_support_status%", consoleValue(protectionManager != null && protectionManager.hasStateFlagSupport() ? "values.enabled" : "values.unavailable"));
        placeholders.put("%visible_rules%", String.valueOf(protectionRuleManager.getVisibleDefinitions().size()));
        placeholders.put("%preset_count%", String.valueOf(protectionRuleManager.getPresets().size()));
        placeholders.put("%dynamic_aliases%", String.valueOf(commandAliasManager.getRegisteredAliasCount()));
        // Falls back to 3 seconds when the key is absent from the main config.
        placeholders.put("%warmup_seconds%", String.valueOf(configManager.getMainConfig().getInt("settings.gui-teleport-warmup-seconds", 3)));
        placeholders.put("%bstats_status%", consoleValue(metricsManager != null && metricsManager.isStarted() ? "values.enabled" : "values.unavailable"));
        placeholders.put("%debug_status%", consoleValue(configManager.isDebugEnabled() ? "values.enabled" : "values.disabled"));
        placeholders.put("%update_checker_status%", updateCheckerValue());
        // Reads unavailable when there is no update checker or the latest version is still blank,
        // for example before a check has finished.
        placeholders.put("%latest_public_version%", updateCheckerManager == null || updateCheckerManager.getLatestVersion().isBlank() ? consoleValue("values.unavailable") : updateCheckerManager.getLatestVersion());
        return Map.copyOf(placeholders);
    }

    /**
     * Nothing is logged when the report shows no changes. Updated and failed files are logged
     * independently, so one load can produce both an info line and a warning. Names are joined
     * with ", "; for example, config.yml and messages.yml become "config.yml, messages.yml".
     */
    private void logConfigUpdateSummary() {
        ConfigManager.ConfigUpdateReport report = configManager.getLastUpdateReport();
        if (!report.changedAnything()) {
            return;
        }
        if (report.updatedFiles() > 0) {
            pluginLogger.infoPath("console.config-update-updated", Map.of(
                "%updated_files%", String.valueOf(report.updatedFiles()),
                "%added_keys%", String.valueOf(report.addedKeys()),
                "%updated_file_names%", String.join(", ", report.updatedFileNames()),
                "%backup_path%", report.backupPath().isBlank() ? consoleValue("values.unavailable") : report.backupPath()
            ));
        }
        if (report.failedFiles() > 0) {
            pluginLogger.warnPath("console.config-update-failed", Map.of(
                "%failed_files%", String.valueOf(report.failedFiles()),
                "%failed_file_names%", String.join(", ", report.failedFileNames())
            ));
        }
    }

    /**
     * Falls back to the path itself when the lookup is blank, so a missing values.enabled entry
     * prints the literal "values.enabled".
     */
    private String consoleValue(String path) {
        String value = messageManager.getConsolePlain(path);
        return value.isBlank() ? path : value;
    }

    /**
     * FAILED shows the same unavailable text as a missing checker. As a switch expression without
     * a default, it must cover every state constant or the code will not compile.
     */
    private String updateCheckerValue() {
        if (updateCheckerManager == null) {
            return consoleValue("values.unavailable");
        }
        return switch (updateCheckerManager.getState()) {
            case DISABLED -> consoleValue("values.disabled");
            case CHECKING -> consoleValue("values.checking");
            case UP_TO_DATE -> consoleValue("values.up-to-date");
            case UPDATE_AVAILABLE -> consoleValue("values.update-available");
            case FAILED -> consoleValue("values.unavailable");
        };
    }
}

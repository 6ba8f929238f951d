/*
 * Starts bStats metrics for the plugin at most once and registers pie and line charts whose
 * callbacks read the hook, config, rule and alias managers. The metrics field doubles as the
 * started flag: start returns early when it is set, and reload calls start again only when an
 * earlier attempt left it null. Chart values are computed inside the callbacks, so they follow the
 * current configuration and rules rather than the state at registration.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.Map;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.util.PluginLogger;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

public final class MetricsManager {
    private static final int PLUGIN_ID = 31201;

    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    private final HookManager hookManager;
    private final ProtectionRuleManager protectionRuleManager;
    private final CommandAliasManager commandAliasManager;
    private final PluginLogger pluginLogger;
    /**
     * Null until the bStats constructor succeeds, and it stays null after a failed start so that
     * reload retries.
     */
    private Metrics metrics;

    public MetricsManager(
        GUI4ProtectionStonesPlugin plugin,
        ConfigManager configManager,
        HookManager hookManager,
        ProtectionRuleManager protectionRuleManager,
        CommandAliasManager commandAliasManager
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.hookManager = hookManager;
        this.protectionRuleManager = protectionRuleManager;
        this.commandAliasManager = commandAliasManager;
        this.pluginLogger = plugin.getPluginLogger();
    }

    public void start() {
        if (metrics != null) {
            return;
        }

        try {
            // The field is set before the charts are registered. An exception in registerCharts is
            // logged, but it leaves isStarted true, and start will not run again.
            metrics = new Metrics(plugin, PLUGIN_ID);
            registerCharts(metrics);
        } catch (Exception exception) {
            pluginLogger.warnPath("console.bstats-failed", Map.of(), exception);
        }
    }

    public void reload() {
        if (metrics == null) {
            start();
        }
    }

    public boolean isStarted() {
        return metrics != null;
    }

    private void registerCharts(Metrics metricsInstance) {
        metricsInstance.addCustomChart(new SimplePie("protectionstones_hook",
            () -> hookManager.isProtectionStonesEnabled() ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SimplePie("worldguard_hook",
            () -> hookManager.isWorldGuardEnabled() ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SimplePie("flag_support",
            () -> plugin.getProtectionManager().hasStateFlagSupport() ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SimplePie("debug_mode",
            () -> configManager.isDebugEnabled() ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SimplePie("gui_teleport_warmup",
            () -> configManager.getMainConfig().getInt("settings.gui-teleport-warmup-seconds", 3) > 0 ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SimplePie("rule_permission_checks",
            () -> protectionRuleManager.getVisibleDefinitions().stream().anyMatch(definition -> definition.permissionEnabled()) ? "enabled" : "disabled"));

        metricsInstance.addCustomChart(new SingleLineChart("visible_rules",
            () -> protectionRuleManager.getVisibleDefinitions().size()));

        metricsInstance.addCustomChart(new SingleLineChart("rule_presets",
            () -> protectionRuleManager.getPresets().size()));

        metricsInstance.addCustomChart(new SingleLineChart("dynamic_aliases",
            commandAliasManager::getRegisteredAliasCount));
    }
}

/*
 * Looks up ProtectionStones and WorldGuard through the server plugin manager. When
 * ProtectionStones is present and enabled, it confirms that three ProtectionStones API classes
 * load through that plugin's class loader and keeps both the plugin and the loader.
 * hookProtectionStones sets every state flag, and getFailureMessagePaths turns those flags into
 * message keys. Until hookProtectionStones runs, the getters report false, null or an empty
 * version.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.ArrayList;
import java.util.List;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class HookManager {
    private final GUI4ProtectionStonesPlugin plugin;

    private Plugin protectionStonesPlugin;
    private ClassLoader protectionStonesClassLoader;
    private boolean protectionStonesDetected;
    private boolean protectionStonesEnabled;
    private boolean worldGuardEnabled;
    private boolean apiResolutionFailed;

    public HookManager(GUI4ProtectionStonesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Resets all flags on each call. Returns true only when the plugin is present, enabled and all
     * three classes are found, and in every false case the stored plugin and loader are cleared.
     */
    public boolean hookProtectionStones() {
        PluginManager pluginManager = plugin.getServer().getPluginManager();
        Plugin hookedPlugin = pluginManager.getPlugin("ProtectionStones");
        // WorldGuard's state is only recorded and never affects the return value.
        worldGuardEnabled = pluginManager.isPluginEnabled("WorldGuard");
        protectionStonesDetected = hookedPlugin != null;
        protectionStonesEnabled = hookedPlugin != null && hookedPlugin.isEnabled();
        apiResolutionFailed = false;

        if (hookedPlugin == null) {
            protectionStonesPlugin = null;
            protectionStonesClassLoader = null;
            return false;
        }

        if (!hookedPlugin.isEnabled()) {
            protectionStonesPlugin = null;
            protectionStonesClassLoader = null;
            return false;
        }

        try {
            ClassLoader classLoader = hookedPlugin.getClass().getClassLoader();
            // Passing false loads each class without running its static initializers, so this
            // checks presence only.
            Class.forName("dev.espi.protectionstones.PSPlayer", false, classLoader);
            Class.forName("dev.espi.protectionstones.PSRegion", false, classLoader);
            Class.forName("dev.espi.protectionstones.ProtectionStones", false, classLoader);
            protectionStonesPlugin = hookedPlugin;
            protectionStonesClassLoader = classLoader;
            return true;
        } catch (ClassNotFoundException exception) {
            protectionStonesPlugin = null;
            protectionStonesClassLoader = null;
            apiResolutionFailed = true;
            return false;
        }
    }

    /**
     * "missing" and "not-enabled" exclude each other, while the WorldGuard hint and the API key
     * are added independently. Example: ProtectionStones enabled but its classes absent, with
     * WorldGuard off, gives the hint key followed by the API key. Because the list is never left
     * empty, a call after a successful hook with WorldGuard on still returns the missing key.
     */
    public List<String> getFailureMessagePaths() {
        List<String> paths = new ArrayList<>();

        if (!protectionStonesDetected) {
            paths.add("general.protectionstones-missing");
        } else if (!protectionStonesEnabled) {
            paths.add("general.protectionstones-not-enabled");
        }

        if (!worldGuardEnabled) {
            paths.add("general.worldguard-missing-hint");
        }

        if (apiResolutionFailed) {
            paths.add("general.protectionstones-api-unavailable");
        }

        if (paths.isEmpty()) {
            paths.add("general.protectionstones-missing");
        }

        return List.copyOf(paths);
    }

    public Plugin getProtectionStonesPlugin() {
        return protectionStonesPlugin;
    }

    public ClassLoader getProtectionStonesClassLoader() {
        return protectionStonesClassLoader;
    }

    public boolean isProtectionStonesDetected() {
        return protectionStonesDetected;
    }

    public boolean isProtectionStonesEnabled() {
        return protectionStonesEnabled;
    }

    public boolean isWorldGuardEnabled() {
        return worldGuardEnabled;
    }

    public boolean isApiResolutionFailed() {
        return apiResolutionFailed;
    }

    /**
     * Returns an empty string whenever the hook did not succeed.
     */
    public String getProtectionStonesVersion() {
        return protectionStonesPlugin == null ? "" : protectionStonesPlugin.getDescription().getVersion();
    }
}

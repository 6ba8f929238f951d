/*
 * Wraps the plugin's java.util.logging Logger with helpers for each level. The "Path" variants
 * take a message key and resolve it with placeholders through MessageManager, falling back to the
 * raw key. MessageManager is injected after construction, so path messages logged earlier print
 * their keys. A throwable is appended as a one-line summary, and its stack trace is logged only
 * while ConfigManager reports debug enabled, which also gates debug().
 */
package me.galveren.gui4protectionstones.util;

import java.util.Map;
import java.util.logging.Level;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.manager.ConfigManager;
import me.galveren.gui4protectionstones.manager.MessageManager;

public final class PluginLogger {
    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Not final because setMessageManager fills it after construction; it is null until then.
     */
    private MessageManager messageManager;

    public PluginLogger(GUI4ProtectionStonesPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void infoPath(String path) {
        // Map.of() supplies an empty, immutable placeholder map.
        infoPath(path, Map.of());
    }

    public void infoPath(String path, Map<String, String> placeholders) {
        log(Level.INFO, resolveMessage(path, placeholders), null);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warnPath(String path) {
        warnPath(path, Map.of(), null);
    }

    public void warnPath(String path, Map<String, String> placeholders) {
        warnPath(path, placeholders, null);
    }

    public void warnPath(String path, Map<String, String> placeholders, Throwable throwable) {
        log(Level.WARNING, resolveMessage(path, placeholders), throwable);
    }

    public void warn(String message, Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void errorPath(String path) {
        errorPath(path, Map.of(), null);
    }

    public void errorPath(String path, Map<String, String> placeholders) {
        errorPath(path, placeholders, null);
    }

    public void errorPath(String path, Map<String, String> placeholders, Throwable throwable) {
        log(Level.SEVERE, resolveMessage(path, placeholders), throwable);
    }

    public void error(String message, Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    public void debug(String message) {
        if (!isDebugEnabled()) {
            return;
        }
        // Written at INFO with a "[debug]" prefix, so it shows without lowering the logger's
        // level.
        plugin.getLogger().info("[debug] " + message);
    }

    public boolean isDebugEnabled() {
        // A null ConfigManager counts as debug disabled.
        return configManager != null && configManager.isDebugEnabled();
    }

    private String resolveMessage(String path, Map<String, String> placeholders) {
        if (messageManager == null) {
            return path;
        }
        String resolved = messageManager.getConsolePlain(path, placeholders);
        // A blank resolution also falls back, e.g. an empty entry for "region.saved" logs
        // "region.saved".
        return resolved.isBlank() ? path : resolved;
    }

    private void log(Level level, String message, Throwable throwable) {
        if (throwable == null) {
            plugin.getLogger().log(level, message);
            return;
        }

        // E.g. message "Save failed" with an IOException saying "disk full" logs "Save failed
        // (IOException: disk full)".
        plugin.getLogger().log(level, message + " (" + buildThrowableSummary(throwable) + ")");

        if (isDebugEnabled()) {
            // A second record at the same level carries the throwable so the handler prints its
            // stack trace.
            plugin.getLogger().log(level, "Debug stack trace for: " + message, throwable);
        }
    }

    private String buildThrowableSummary(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }

        String type = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        // A null or blank message reduces the summary to the simple class name, e.g.
        // "NullPointerException".
        if (message == null || message.isBlank()) {
            return type;
        }

        return type + ": " + message;
    }
}

/*
 * Looks up message text in the messages config, substitutes placeholders, applies colors, and
 * sends the result to a command sender or returns it. A path may hold a single string or a string
 * list: get prefers the string and joins list lines with newlines, while getList prefers the list.
 * reload caches the colorized prefix, and format injects it as %prefix%, so reload must run after
 * the messages config changes. The console variants blank the prefix and strip colors instead of
 * adding them.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.galveren.gui4protectionstones.util.ColorUtil;
import me.galveren.gui4protectionstones.util.PlaceholderUtil;

import org.bukkit.command.CommandSender;

public final class MessageManager {
    private final ConfigManager configManager;
    /**
     * Already colorized. format reads it on every call, but only reload refreshes it.
     */
    private String prefix;

    public MessageManager(ConfigManager configManager) {
        this.configManager = configManager;
        reload();
    }

    public void reload() {
        // Falls back to "&7" when the key is missing.
        prefix = ColorUtil.colorize(configManager.getMessagesConfig().getString("prefix", "&7"));
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String message = get(path, placeholders);
        if (message.isBlank()) {
            return;
        }

        // Splitting on \R also breaks up the newline-joined lists from get, and blank lines are
        // dropped. For example, a list of "a", "" and "b" sends two messages.
        for (String line : message.split("\\R")) {
            if (!line.isBlank()) {
                sender.sendMessage(line);
            }
        }
    }

    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        List<String> lines = getList(path, placeholders);
        if (lines.isEmpty()) {
            String singleMessage = get(path, placeholders);
            if (!singleMessage.isBlank()) {
                sender.sendMessage(singleMessage);
            }
            return;
        }

        // Unlike send, each entry goes out as one message, with no split on embedded line breaks
        // and no blank check.
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }

    public String get(String path) {
        return get(path, Map.of());
    }

    public String get(String path, Map<String, String> placeholders) {
        String raw = configManager.getMessagesConfig().getString(path);
        // A non-blank string wins over a list at the same path, and a blank string falls through
        // to the list.
        if (raw != null && !raw.isBlank()) {
            return format(raw, placeholders);
        }

        List<String> rawList = configManager.getMessagesConfig().getStringList(path);
        if (rawList.isEmpty()) {
            return "";
        }

        return String.join("\n", rawList.stream().map(line -> format(line, placeholders)).toList());
    }

    public List<String> getList(String path, Map<String, String> placeholders) {
        List<String> configuredList = configManager.getMessagesConfig().getStringList(path);
        if (!configuredList.isEmpty()) {
            return configuredList.stream().map(line -> format(line, placeholders)).toList();
        }

        String raw = configManager.getMessagesConfig().getString(path);
        if (raw != null && !raw.isBlank()) {
            return List.of(format(raw, placeholders));
        }

        return List.of();
    }

    public String getPlain(String path) {
        return ColorUtil.stripColors(get(path));
    }

    public String getConsolePlain(String path) {
        return getConsolePlain(path, Map.of());
    }

    public String getConsolePlain(String path, Map<String, String> extraPlaceholders) {
        // Console output omits the chat prefix unless the caller supplies one
        Map<String, String> placeholders = new HashMap<>();
        // Inserted first so that putAll can overwrite it.
        placeholders.put("%prefix%", "");
        placeholders.putAll(extraPlaceholders);

        String raw = configManager.getMessagesConfig().getString(path);
        if (raw != null && !raw.isBlank()) {
            // Colors are stripped after substitution and the result is trimmed. List lines are
            // handled the same way, then blank ones are dropped and the rest are joined with the
            // platform line separator.
            return ColorUtil.stripColors(PlaceholderUtil.apply(raw, placeholders)).trim();
        }

        List<String> rawList = configManager.getMessagesConfig().getStringList(path);
        if (rawList.isEmpty()) {
            return "";
        }

        return rawList.stream()
            .map(line -> ColorUtil.stripColors(PlaceholderUtil.apply(line, placeholders)).trim())
            .filter(line -> !line.isBlank())
            .reduce((first, second) -> first + System.lineSeparator() + second)
            .orElse("");
    }

    private String format(String raw, Map<String, String> placeholders) {
        // Copies the caller's map so putIfAbsent never changes it, and a caller-supplied %prefix%
        // takes priority. Placeholders are applied before colorizing, so color codes inside
        // placeholder values are colorized too.
        Map<String, String> merged = new HashMap<>(placeholders);
        merged.putIfAbsent("%prefix%", prefix);
        return ColorUtil.colorize(PlaceholderUtil.apply(raw, merged));
    }
}

/*
 * Resolves menu texts from the menus config under "texts.", falling back to caller-supplied
 * defaults, then substitutes placeholders and colorizes each resulting line. Values are read from
 * ConfigManager on every call, so nothing here is cached.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.galveren.gui4protectionstones.util.ColorUtil;
import me.galveren.gui4protectionstones.util.PlaceholderUtil;

public final class TranslationManager {

    private final ConfigManager configManager;

    public TranslationManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Has no work to do, since no text is held between calls.
     */
    public void reload() {
    }

    public String get(String path, String fallback) {
        return get(path, Map.of(), fallback);
    }

    public String get(String path, Map<String, String> placeholders, String fallback) {
        String raw = this.configManager.getMenusConfig().getString("texts." + path);
        // A blank configured value counts as missing, so the fallback is used.
        if (raw == null || raw.isBlank()) {
            raw = fallback;
        }
        return format(raw, placeholders);
    }

    public List<String> getList(String path, List<String> fallback) {
        return getList(path, Map.of(), fallback);
    }

    public List<String> getList(String path, Map<String, String> placeholders, List<String> fallback) {
        List<String> source = this.configManager.getMenusConfig().getStringList("texts." + path);
        // A path holding a single string comes back as a one-line list; if that is missing or
        // blank too, the fallback list is used.
        if (source.isEmpty()) {
            String singleValue = this.configManager.getMenusConfig().getString("texts." + path);
            source = singleValue == null || singleValue.isBlank() ? fallback : List.of(singleValue);
        }
        return source.stream()
                .map(line -> format(line, placeholders))
                .toList();
    }

    private String format(String raw, Map<String, String> placeholders) {
        Map<String, String> merged = new HashMap<>(placeholders);
        // Placeholders are substituted first, then colorize runs on the whole line.
        return ColorUtil.colorize(PlaceholderUtil.apply(raw, merged));
    }
}

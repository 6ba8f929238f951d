package me.galveren.gui4protectionstones.util;

import java.util.Map;

/**
 * Fills "%name%" placeholders in message and menu texts.
 */
public final class PlaceholderUtil {

    /**
     * Replaces every occurrence of each key, such as "%player_name%", with its value. A null value
     * is replaced with "".
     */
    public static String apply(String input, Map<String, String> placeholders) {
        if (input == null) {
            return "";
        }
        String result = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    private PlaceholderUtil() {
    }
}

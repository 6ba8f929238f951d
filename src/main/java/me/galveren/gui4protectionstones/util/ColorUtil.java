package me.galveren.gui4protectionstones.util;

import java.util.regex.Pattern;

/**
 * Converts the "&" colour and format codes of the config files into the "§" codes the client
 * shows, and strips either kind for plain output.
 */
public final class ColorUtil {
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern ANY_CODE = Pattern.compile("[&§][0-9a-fk-orA-FK-OR]");

    /**
     * "&aHello" becomes "§aHello". Null becomes "".
     */
    public static String colorize(String input) {
        return input == null ? "" : AMPERSAND_CODE.matcher(input).replaceAll("§$1");
    }

    /**
     * Removes raw "&" codes as well as converted "§" codes, so "&a§lHi" becomes "Hi".
     */
    public static String stripColors(String input) {
        return input == null ? "" : ANY_CODE.matcher(input).replaceAll("");
    }

    private ColorUtil() {
    }
}

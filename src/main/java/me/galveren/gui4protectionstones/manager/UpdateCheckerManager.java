/*
 * Asks a remote endpoint for the newest published plugin version on a background task and records
 * whether it is newer than the running one. reload reads the config switch, sets CHECKING and
 * schedules runCheck. runCheck reads one line over HTTP, compares it through normalizeVersion,
 * isRemoteVersionNewer and compareVersionPart, then writes the state fields and logs the outcome.
 * The fields are volatile, so getters on other threads see what the background task writes.
 */
package me.galveren.gui4protectionstones.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.util.PluginLogger;

public final class UpdateCheckerManager {
    /**
     * Appended to both URLs below, so the resource page and the version endpoint use the same id.
     */
    private static final int RESOURCE_ID = 135244;
    private static final String RESOURCE_URL =
            "https://www.spigotmc.org/resources/gui4protectionstones-modern-gui-addon-for-protectionstones." + RESOURCE_ID + "/";
    private static final String API_URL =
            "https://api.spigotmc.org/legacy/update.php?resource=" + RESOURCE_ID;

    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    private final PluginLogger pluginLogger;
    /**
     * Generation counter: reload and shutdown each increment it, and a running check compares its
     * captured id with the current value before writing, so a check started before a later reload
     * or shutdown drops its result.
     */
    private final AtomicInteger requestSequence = new AtomicInteger();

    private volatile UpdateState state = UpdateState.DISABLED;
    private volatile String latestVersion = "";
    private volatile String lastFailureReason = "";

    public UpdateCheckerManager(GUI4ProtectionStonesPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.pluginLogger = plugin.getPluginLogger();
    }

    public void reload() {
        // The id is captured before scheduling to tie this check to this reload, and the fields
        // are cleared so the getters stop showing the previous result.
        int requestId = this.requestSequence.incrementAndGet();
        this.latestVersion = "";
        this.lastFailureReason = "";
        if (!this.isEnabled()) {
            this.state = UpdateState.DISABLED;
            return;
        }
        this.state = UpdateState.CHECKING;
        this.plugin.getServer().getScheduler().runTaskAsynchronously(this.plugin, () -> this.runCheck(requestId));
    }

    public void shutdown() {
        // Incrementing without scheduling makes a check still in flight discard its result, so the
        // state stays DISABLED.
        this.requestSequence.incrementAndGet();
        this.latestVersion = "";
        this.lastFailureReason = "";
        this.state = UpdateState.DISABLED;
    }

    public boolean isEnabled() {
        // A missing settings.update-checker key counts as enabled.
        return this.configManager.getMainConfig().getBoolean("settings.update-checker", true);
    }

    public boolean isUpdateAvailable() {
        return this.state == UpdateState.UPDATE_AVAILABLE;
    }

    public boolean isChecking() {
        return this.state == UpdateState.CHECKING;
    }

    public boolean isUpToDate() {
        return this.state == UpdateState.UP_TO_DATE;
    }

    public boolean hasFailed() {
        return this.state == UpdateState.FAILED;
    }

    public UpdateState getState() {
        return this.state;
    }

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public String getLastFailureReason() {
        return this.lastFailureReason;
    }

    public String getResourceUrl() {
        return RESOURCE_URL;
    }

    private void runCheck(int requestId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API_URL).openConnection();
            // Connect and read waits are each capped at 5000 ms, so an unreachable endpoint ends
            // in the catch block as FAILED.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "GUI4ProtectionStones/" + this.plugin.getDescription().getVersion());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the response is taken as the version.
                String remoteVersion = reader.readLine();
                // Tested after the slow network read, so a reload or shutdown that happened
                // meanwhile wins and nothing is written or logged.
                if (requestId != this.requestSequence.get()) {
                    return;
                }
                // A missing line or a whitespace-only line is a failure, not an up-to-date result.
                if (remoteVersion == null || remoteVersion.isBlank()) {
                    this.latestVersion = "";
                    this.lastFailureReason = "Empty version response";
                    this.state = UpdateState.FAILED;
                    this.logResult();
                    return;
                }
                this.latestVersion = remoteVersion.trim();
                this.lastFailureReason = "";
                this.state = this.isRemoteVersionNewer(this.latestVersion, this.plugin.getDescription().getVersion())
                        ? UpdateState.UPDATE_AVAILABLE
                        : UpdateState.UP_TO_DATE;
                this.logResult();
            }
        } catch (Exception exception) {
            if (requestId != this.requestSequence.get()) {
                return;
            }
            this.latestVersion = "";
            // The reason is the exception's simple class name, a colon and its message, which
            // prints as null when the exception has none.
            this.lastFailureReason = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            this.state = UpdateState.FAILED;
            this.logResult();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void logResult() {
        // Only the three outcome states log. Up to date goes to debug, a newer version or a
        // failure becomes a warning from a message path with placeholders, and CHECKING and
        // DISABLED hit the empty default.
        switch (this.state) {
            case UP_TO_DATE -> this.pluginLogger.debug(
                    "Update checker -> No newer public version was found. Current: "
                            + this.plugin.getDescription().getVersion()
                            + " | Latest public: " + this.latestVersion
            );
            case UPDATE_AVAILABLE -> this.pluginLogger.warnPath("console.update-check-available", Map.of(
                    "%current_version%", this.plugin.getDescription().getVersion(),
                    "%latest_version%", this.latestVersion,
                    "%resource_url%", RESOURCE_URL
            ));
            case FAILED -> this.pluginLogger.warnPath("console.update-check-failed", Map.of(
                    "%reason%", this.lastFailureReason == null || this.lastFailureReason.isBlank()
                            ? "unknown error"
                            : this.lastFailureReason
            ));
            default -> {
            }
        }
    }

    /**
     * Returns true only when the first differing part favours the remote. Example: 'v1.2.10'
     * against '1.2.9' splits into [1,2,10] and [1,2,9], and 10 > 9 gives true. '1.2' against
     * '1.2.0' pads the missing part with '0', every part ties, and the result is false.
     */
    private boolean isRemoteVersionNewer(String remoteVersion, String localVersion) {
        String normalizedRemote = this.normalizeVersion(remoteVersion);
        String normalizedLocal = this.normalizeVersion(localVersion);
        if (normalizedRemote.equals(normalizedLocal)) {
            return false;
        }

        // Any run of characters outside a-z and 0-9, such as dots or dashes, separates parts.
        String[] remoteParts = normalizedRemote.split("[^a-z0-9]+");
        String[] localParts = normalizedLocal.split("[^a-z0-9]+");
        int length = Math.max(remoteParts.length, localParts.length);
        for (int index = 0; index < length; index++) {
            String remotePart = index < remoteParts.length ? remoteParts[index] : "0";
            String localPart = index < localParts.length ? localParts[index] : "0";
            int comparison = this.compareVersionPart(remotePart, localPart);
            if (comparison > 0) {
                return true;
            }
            if (comparison < 0) {
                return false;
            }
        }

        return false;
    }

    /**
     * Numeric parts compare as integers, so '10' beats '9'. A numeric part outranks text, so
     * remote '1.2-beta' loses to local '1.2' through 'beta' against the padded '0'. Two text parts
     * compare lexicographically.
     */
    private int compareVersionPart(String left, String right) {
        boolean leftNumeric = left.chars().allMatch(Character::isDigit);
        boolean rightNumeric = right.chars().allMatch(Character::isDigit);
        if (leftNumeric && rightNumeric) {
            return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
        }

        if (leftNumeric) {
            return 1;
        }
        if (rightNumeric) {
            return -1;
        }

        return left.compareTo(right);
    }

    /**
     * Trims, lower-cases with the root locale and drops one leading 'v', so 'V1.0 ' equals '1.0'.
     * Null becomes an empty string.
     */
    private String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        String normalized = version.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("v")) {
            return normalized.substring(1);
        }
        return normalized;
    }

    public enum UpdateState {
        DISABLED,
        CHECKING,
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        FAILED
    }
}

/*
 * Loads five YAML files from the plugin data folder, copying the bundled version of any file that
 * is absent. Keys that the bundled defaults have but a file lacks are merged in and the file is
 * written back. reloadAll drives loadManaged for each file with one shared ConfigUpdateSession,
 * which creates at most one timestamped backup folder per reload and tallies updated and failed
 * files into a ConfigUpdateReport. Before a merged file is written, the on-disk file is copied
 * into that folder, and the new content is saved through a temporary file that is then moved over
 * the original. In flags.yml, keys under rules, presets and fallback-descriptions are never filled
 * from defaults.
 */
package me.galveren.gui4protectionstones.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    /**
     * Milliseconds are included so that two reloads within the same second get separate backup
     * folders.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Maps a file name to the section roots whose child keys belong to the user and are not filled
     * from defaults.
     */
    private static final Map<String, List<String>> USER_MANAGED_SECTIONS = Map.of(
            "flags.yml", List.of("rules", "presets", "fallback-descriptions")
    );

    private final GUI4ProtectionStonesPlugin plugin;

    /**
     * These stay null until reloadAll has run.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration flagsConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration menusConfig;
    private FileConfiguration soundsConfig;
    /**
     * Replaced on every reloadAll, so it describes only the most recent reload.
     */
    private ConfigUpdateReport lastUpdateReport = ConfigUpdateReport.empty();

    public ConfigManager(GUI4ProtectionStonesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A new session per call means the backup folder and the counts cover only this reload.
     */
    public void reloadAll() {
        ConfigUpdateSession updateSession = new ConfigUpdateSession(plugin.getDataFolder());
        mainConfig = loadManaged("config.yml", updateSession);
        flagsConfig = loadManaged("flags.yml", updateSession);
        messagesConfig = loadManaged("messages.yml", updateSession);
        menusConfig = loadManaged("menus.yml", updateSession);
        soundsConfig = loadManaged("sounds.yml", updateSession);
        lastUpdateReport = updateSession.toReport();
    }

    public FileConfiguration getMainConfig() {
        return mainConfig;
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public FileConfiguration getFlagsConfig() {
        return flagsConfig;
    }

    public FileConfiguration getMenusConfig() {
        return menusConfig;
    }

    public FileConfiguration getSoundsConfig() {
        return soundsConfig;
    }

    public ConfigUpdateReport getLastUpdateReport() {
        return lastUpdateReport;
    }

    /**
     * Reports false before the first load, as well as when the key is absent.
     */
    public boolean isDebugEnabled() {
        return mainConfig != null && mainConfig.getBoolean("settings.debug", false);
    }

    /**
     * The file is loaded twice. The working copy receives the merge, and the persisted copy stays
     * as on disk. If reading or saving fails, the on-disk state is returned rather than a merge.
     * Defaults are attached either way so missing keys still resolve in memory.
     */
    private FileConfiguration loadManaged(String fileName, ConfigUpdateSession updateSession) {
        ensureResource(fileName);
        File file = new File(plugin.getDataFolder(), fileName);
        YamlConfiguration persistedConfiguration = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration defaults = loadDefaults(fileName);
        // With no bundled copy, nothing is merged and no defaults are attached.
        if (defaults == null) {
            return persistedConfiguration;
        }

        YamlConfiguration workingConfiguration = new YamlConfiguration();
        ConfigFileUpdateResult updateResult;
        try {
            // load throws on a parse error, unlike loadConfiguration, which yields an empty
            // configuration. An empty result would have every default merged into it and saved
            // over the user's file.
            workingConfiguration.load(file);
            updateResult = mergeMissingDefaults(fileName, file, workingConfiguration, defaults, updateSession);
        } catch (IOException | InvalidConfigurationException exception) {
            // A file that cannot be read is never merged into, so the user's text stays on disk.
            plugin.getLogger().warning("Could not read config file '" + fileName + "': " + exception.getMessage());
            // The counts are zero because no merge took place.
            updateResult = ConfigFileUpdateResult.failed(fileName, 0, 0, 0, exception.getMessage());
        }
        // A failed save inside mergeMissingDefaults also selects the persisted copy, so memory
        // matches what is on disk.
        YamlConfiguration effectiveConfiguration = updateResult.failed() ? persistedConfiguration : workingConfiguration;
        effectiveConfiguration.setDefaults(defaults);
        updateSession.record(updateResult);
        return effectiveConfiguration;
    }

    /**
     * The bundled file is copied only when no file exists, and the false flag means an existing
     * one is never overwritten. A failure to create the folder is only logged, and the copy is
     * still attempted.
     */
    private void ensureResource(String fileName) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }

        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            try {
                plugin.saveResource(fileName, false);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().severe("Could not copy bundled resource '" + fileName + "': " + exception.getMessage());
            }
        }
    }

    /**
     * Reads the jar resource as UTF-8. Returns null when it is absent or unreadable, which makes
     * loadManaged skip merging entirely.
     */
    private YamlConfiguration loadDefaults(String fileName) {
        InputStream resource = plugin.getResource(fileName);
        if (resource == null) {
            return null;
        }
        try (resource; InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not read bundled defaults for '" + fileName + "': " + exception.getMessage());
            return null;
        }
    }

    /**
     * getKeys(true) lists every nested path. Section paths are skipped because their leaves are
     * visited individually, and values are set only where the file has none, so user values are
     * never overwritten. Example: defaults a.b=1 and a.c=2 against a file with a.b=5 add a.c=2,
     * giving addedKeys=1, and a.b stays 5.
     */
    private ConfigFileUpdateResult mergeMissingDefaults(
            String fileName,
            File targetFile,
            YamlConfiguration configuration,
            YamlConfiguration defaults,
            ConfigUpdateSession updateSession
    ) {
        int addedKeys = 0;
        boolean changed = false;

        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path) || "file-version".equals(path)) {
                continue;
            }
            if (shouldSkipManagedDefault(fileName, path)) {
                continue;
            }
            if (configuration.contains(path)) {
                continue;
            }
            configuration.set(path, defaults.get(path));
            addedKeys++;
            changed = true;
        }

        // A missing file version counts as 0 and a missing bundled version as 1. Any difference,
        // including a file newer than the bundle, sets the bundled number. Example: file 2 against
        // bundled 3 becomes 3, and a file without the key gets 1 when the bundle also lacks it.
        int currentVersion = configuration.getInt("file-version", 0);
        int bundledVersion = defaults.getInt("file-version", 1);
        if (bundledVersion > 0 && currentVersion != bundledVersion) {
            configuration.set("file-version", bundledVersion);
            changed = true;
        }

        // An unchanged file gets no backup and no write.
        if (!changed) {
            return ConfigFileUpdateResult.unchanged(fileName);
        }

        try {
            // The backup copies the pre-merge file from disk, so the user's original text is kept
            // even though the merge is only in memory at this point.
            File backupDirectory = updateSession.ensureBackupDirectory();
            Files.copy(
                    targetFile.toPath(),
                    new File(backupDirectory, targetFile.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
            saveAtomically(configuration, targetFile);
            return ConfigFileUpdateResult.updated(fileName, addedKeys, currentVersion, bundledVersion);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not safely update config file '" + fileName + "': " + exception.getMessage());
            return ConfigFileUpdateResult.failed(fileName, addedKeys, currentVersion, bundledVersion, exception.getMessage());
        }
    }

    /**
     * Writes to "<name>.tmp" beside the target and moves it into place. If the atomic move throws,
     * for example where the filesystem cannot do it, a plain replacing move is tried.
     */
    private void saveAtomically(YamlConfiguration configuration, File targetFile) throws IOException {
        File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        configuration.save(tempFile);
        try {
            Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The trailing dot prevents a root from matching a longer name, so "rules" skips "rules.x" but
     * not "rulesets.x".
     */
    private boolean shouldSkipManagedDefault(String fileName, String path) {
        List<String> managedSections = USER_MANAGED_SECTIONS.get(fileName);
        if (managedSections == null || managedSections.isEmpty()) {
            return false;
        }
        for (String sectionRoot : managedSections) {
            if (path.startsWith(sectionRoot + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the outcome for one file. The factories never set updated and failed together, and an
     * unchanged result carries zero versions.
     */
    private record ConfigFileUpdateResult(
            String fileName,
            boolean updated,
            boolean failed,
            int addedKeys,
            int previousVersion,
            int currentVersion,
            String failureReason
    ) {
        static ConfigFileUpdateResult unchanged(String fileName) {
            return new ConfigFileUpdateResult(fileName, false, false, 0, 0, 0, "");
        }

        static ConfigFileUpdateResult updated(String fileName, int addedKeys, int previousVersion, int currentVersion) {
            return new ConfigFileUpdateResult(fileName, true, false, addedKeys, previousVersion, currentVersion, "");
        }

        static ConfigFileUpdateResult failed(String fileName, int addedKeys, int previousVersion, int currentVersion, String failureReason) {
            return new ConfigFileUpdateResult(fileName, false, true, addedKeys, previousVersion, currentVersion, failureReason == null ? "" : failureReason);
        }
    }

    /**
     * A summary of one reload. backupPath is empty when no file needed a backup.
     */
    public record ConfigUpdateReport(
            int updatedFiles,
            int failedFiles,
            int addedKeys,
            String backupPath,
            List<String> updatedFileNames,
            List<String> failedFileNames
    ) {
        public static ConfigUpdateReport empty() {
            return new ConfigUpdateReport(0, 0, 0, "", List.of(), List.of());
        }

        /**
         * Also true when files only failed, so failures are reported as well.
         */
        public boolean changedAnything() {
            return updatedFiles > 0 || failedFiles > 0;
        }
    }

    /**
     * Accumulates results across the files of a single reloadAll call.
     */
    private static final class ConfigUpdateSession {
        private final File dataFolder;
        private final List<String> updatedFileNames = new ArrayList<>();
        private final List<String> failedFileNames = new ArrayList<>();
        private int updatedFiles;
        private int failedFiles;
        private int addedKeys;
        private File backupDirectory;

        private ConfigUpdateSession(File dataFolder) {
            this.dataFolder = dataFolder;
        }

        /**
         * Created lazily and reused, so every file updated in one reload shares one folder, and a
         * reload with no changes creates none.
         */
        private File ensureBackupDirectory() throws IOException {
            if (backupDirectory != null) {
                return backupDirectory;
            }
            File backupsFolder = new File(dataFolder, "backups");
            if (!backupsFolder.exists()) {
                Files.createDirectories(backupsFolder.toPath());
            }
            backupDirectory = new File(backupsFolder, "config-update-" + LocalDateTime.now().format(BACKUP_STAMP));
            Files.createDirectories(backupDirectory.toPath());
            return backupDirectory;
        }

        /**
         * Unchanged results are ignored. Added keys from failed files are still added to the
         * total.
         */
        private void record(ConfigFileUpdateResult result) {
            if (result.updated()) {
                updatedFiles++;
                addedKeys += result.addedKeys();
                updatedFileNames.add(result.fileName());
                return;
            }
            if (result.failed()) {
                failedFiles++;
                addedKeys += result.addedKeys();
                failedFileNames.add(result.fileName());
            }
        }

        /**
         * The lists are copied, so the report does not change if the session is used afterwards.
         */
        private ConfigUpdateReport toReport() {
            return new ConfigUpdateReport(
                    updatedFiles,
                    failedFiles,
                    addedKeys,
                    backupDirectory == null ? "" : backupDirectory.getAbsolutePath(),
                    List.copyOf(updatedFileNames),
                    List.copyOf(failedFileNames)
            );
        }
    }
}

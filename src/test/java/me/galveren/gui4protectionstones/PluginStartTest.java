/*
 * Checks what the plugin does at start-up, using a StandInServer that each test opens in
 * try-with-resources, optionally seeding files by their path relative to the server directory. The
 * tests then read the captured log output, the plugin manager and the plugin's data folder. Two of
 * them cover the config update: an old config gains the keys it lacks while keeping the user's
 * values and leaving one backup copy, and a config that does not parse stays as written.
 */
package me.galveren.gui4protectionstones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void withoutProtectionStonesThePluginDisablesItself() throws Exception {
        // The run started with false and no seeded files must log both missing dependencies and
        // leave the plugin disabled, never reaching its ready message.
        try (StandInServer server = StandInServer.start(false, Map.of())) {
            String output = server.output();
            assertTrue(output.contains("[SEVERE] [GUI4ProtectionStones] ProtectionStones was not found."), output);
            assertTrue(output.contains("[SEVERE] [GUI4ProtectionStones] WorldGuard is not enabled."), output);
            assertFalse(Bukkit.getPluginManager().isPluginEnabled("GUI4ProtectionStones"));
            assertFalse(output.contains("is ready"), output);
        }
    }

    @Test
    void configUpdateAddsMissingKeysAfterABackup() throws Exception {
        // A version-1 config with a custom warm-up of 7: the update must add
        // safe-teleport-fallback but keep 7, and the Warm-up: 7s log line shows the loaded value
        // is the user's, not a default.
        String old = "file-version: 1\nsettings:\n  debug: false\n  gui-teleport-warmup-seconds: 7\n";
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/config.yml", old))) {
            Path folder = server.directory.resolve("plugins/GUI4ProtectionStones");
            String updated = Files.readString(folder.resolve("config.yml"));
            assertTrue(updated.contains("safe-teleport-fallback: true"), updated);
            assertTrue(updated.contains("gui-teleport-warmup-seconds: 7"), updated);
            // Exactly one backup folder must exist, and its config.yml must equal the text from
            // before the update, so the copy is made before the file is rewritten.
            File[] backups = folder.resolve("backups").toFile().listFiles();
            assertEquals(1, backups.length);
            assertEquals(old, Files.readString(backups[0].toPath().resolve("config.yml")));
            assertTrue(server.output().contains("[INFO] [GUI4ProtectionStones] Updated 1 config file(s) (config.yml) with "), server.output());
            assertTrue(server.output().contains("Warm-up: 7s"), server.output());
        }
    }

    @Test
    void configUpdateLeavesAnUnreadableFileAsWritten() throws Exception {
        // The three-space indent and the unclosed bracket make this YAML unreadable, so the file
        // must stay byte for byte the same and the log lists it as not updated.
        String broken = "file-version: 1\nsettings:\n  gui-teleport-warmup-seconds: 7\n   bad: [\n";
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/config.yml", broken))) {
            Path folder = server.directory.resolve("plugins/GUI4ProtectionStones");
            assertEquals(broken, Files.readString(folder.resolve("config.yml")));
            assertTrue(server.output().contains("Could not update 1 config file(s): config.yml"), server.output());
        }
    }
}

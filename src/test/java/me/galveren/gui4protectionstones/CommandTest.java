/*
 * Checks the command side of the plugin from end to end: start-up logging, help and version,
 * status, reload, opening the menu for another player, the members and owners subcommands, tab
 * completion, runtime command aliases, rule and preset loading, the update checker and the cleanup
 * of switched-off rules. Each test starts a StandInServer in try-with-resources, sometimes with
 * config files placed before start. It feeds the server scripted lines and matches the console and
 * player output with assertLines or contains checks. The static updateAnswer of StandInServer is
 * shared across tests, so the update test restores it in a finally block.
 */
package me.galveren.gui4protectionstones;

import static me.galveren.gui4protectionstones.StandInServer.assertLines;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CommandTest {
    /**
     * Prefix of the plugin's own log lines, as distinct from the [CONSOLE] replies to commands
     * sent from the console.
     */
    private static final String PLUGIN_LOG = "[INFO] [GUI4ProtectionStones] ";

    @Test
    void startSummaryHelpVersionAndUnknownSubcommand() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            assertLines(server.output(),
                    PLUGIN_LOG + "GUI4ProtectionStones 1.0.0 is starting.",
                    PLUGIN_LOG + "ProtectionStones: enabled (2.10.0-standin) | WorldGuard: enabled | Rule support: enabled",
                    PLUGIN_LOG + "GUI4ProtectionStones is ready.");
            // The default config files give six rules, two presets and one runtime alias; the
            // version reply below shows that alias is psmenu.
            assertTrue(server.output().contains(PLUGIN_LOG + "Rules: 6 | Presets: 2 | Runtime aliases: 1 | Warm-up: 3s | bStats: enabled"), server.output());
            // The unknown subcommand nonsense is answered with the help list, which includes the
            // protections usage line.
            String output = server.run("join Steve", "Steve: /gui4ps version", "Steve: /gui4ps nonsense");
            assertLines(output,
                    "[Steve] GUI4ProtectionStones 1.0.0 by Galveren",
                    "[Steve] Main command: /gui4ps | All labels: /gui4ps, /psgui, /psmenu",
                    "[Steve] Commands: /gui4ps, /psgui, /psmenu");
            assertTrue(output.contains("[Steve] /gui4ps protections [all|owned|shared|homes] - list your protections"), output);
        }
    }

    @Test
    void statusNeedsThePermission() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Steve lacks the status permission while the console gets the full report. Granting
            // the permission with perm lets Steve see it too.
            String output = server.run("join Steve", "Steve: /gui4ps status", "/gui4ps status");
            assertLines(output,
                    "[Steve] [PS GUI] You do not have permission to do that.",
                    "[CONSOLE] ProtectionStones: enabled (2.10.0-standin)",
                    "[CONSOLE] bStats: enabled | Debug: disabled");
            assertLines(server.run("perm Steve gui4protectionstones.status true", "Steve: /gui4ps status"), "[Steve] Version: 1.0.0");
        }
    }

    @Test
    void reloadAndReloadAfterProtectionStonesIsGone() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            assertLines(server.run("/gui4ps reload"),
                    PLUGIN_LOG + "GUI4ProtectionStones 1.0.0 reloaded.",
                    "[CONSOLE] [PS GUI] GUI4ProtectionStones reloaded.");
            // Disabling ProtectionStones under the running plugin makes the next reload fail its
            // dependency check. The plugin logs a severe line, reports the failed reload and
            // disables itself.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("ProtectionStones"));
            String output = server.run("/gui4ps reload");
            assertLines(output,
                    "[SEVERE] [GUI4ProtectionStones] ProtectionStones is installed but not enabled. GUI4ProtectionStones disables itself.",
                    "[CONSOLE] [PS GUI] The reload failed. See the console for details.");
            assertFalse(Bukkit.getPluginManager().isPluginEnabled("GUI4ProtectionStones"));
        }
    }

    @Test
    void openForAnotherPlayer() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // The target name matches regardless of case, so alex finds Alex. An unknown name gets
            // its own reply, and a player needs gui4protectionstones.open.others to open the menu
            // for someone else.
            String output = server.run("join Steve", "join Alex", "/gui4ps open alex", "/gui4ps open Nobody", "Steve: /gui4ps open Alex");
            assertLines(output,
                    "[Alex] opened \"Protections\" (27)",
                    "[CONSOLE] [PS GUI] Opened the menu for Alex.",
                    "[CONSOLE] [PS GUI] No online player is called Nobody.",
                    "[Steve] [PS GUI] You do not have permission to do that.");
            assertLines(server.run("perm Steve gui4protectionstones.open.others true", "Steve: /gui4ps open Alex"),
                    "[Steve] [PS GUI] Opened the menu for Alex.");
        }
    }

    @Test
    void membersAndOwnersCommandsAnswerEveryResult() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // The expected messages below follow these commands in order. At 20 64 22 is Steve's
            // Base, owned only by Steve; 20 64 60 is a protection he may not manage.
            String output = server.run("join Steve", "join Alex", "Steve: /gui4ps members list",
                    "move Steve 20 64 22",
                    "Steve: /gui4ps members list",
                    "Steve: /gui4ps members add Alex",
                    "Steve: /gui4ps members add Alex",
                    "Steve: /gui4ps members list",
                    "Steve: /gui4ps owners add Alex",
                    "Steve: /gui4ps members add Alex",
                    "Steve: /gui4ps owners remove Alex",
                    "Steve: /gui4ps owners remove Steve",
                    "Steve: /gui4ps members remove Alex",
                    "Steve: /gui4ps owners remove Alex",
                    "Steve: /gui4ps members add Nobody",
                    "Steve: /gui4ps members add",
                    "Steve: /gui4ps owners kick",
                    "move Steve 20 64 60",
                    "Steve: /gui4ps members add Alex");
            // Once Alex is an owner, members add reports him as an owner. After he is removed as
            // owner, both remove commands say he holds neither role. The last owner, Steve, is
            // kept, and an unknown name, a missing name and an unknown action each get their own
            // reply.
            assertLines(output,
                    "[Steve] [PS GUI] You are not standing in a protection you can access.",
                    "[Steve] [PS GUI] Steve's Base has no members.",
                    "[Steve] [PS GUI] Added Alex as a member.",
                    "[Steve] [PS GUI] Alex is already a member.",
                    "[Steve] [PS GUI] Members of Steve's Base (world, 1):",
                    "[Steve] - Alex (online)",
                    "[Steve] [PS GUI] Added Alex as an owner.",
                    "[Steve] [PS GUI] Alex is already an owner.",
                    "[Steve] [PS GUI] Removed Alex from the owners.",
                    "[Steve] [PS GUI] The last owner cannot be removed.",
                    "[Steve] [PS GUI] Alex is not a member.",
                    "[Steve] [PS GUI] Alex is not an owner.",
                    "[Steve] [PS GUI] The server does not know a player called Nobody.",
                    "[Steve] [PS GUI] Usage: /gui4ps members <list|add|remove> [player]",
                    "[Steve] [PS GUI] Unknown action kick for Owners. Use list, add or remove.",
                    "[Steve] [PS GUI] You may not manage this protection.");
            // After Alex quits, the owners list of the protection at 60 64 22 still names him,
            // marked offline, next to Steve; there he is not a member.
            assertLines(server.run("quit Alex", "move Steve 60 64 22", "Steve: /gui4ps owners list", "Steve: /gui4ps members remove Alex"),
                    "[Steve] - Alex (offline)",
                    "[Steve] - Steve (online)",
                    "[Steve] [PS GUI] Alex is not a member.");
        }
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Admin joins as an operator and so may complete subcommands and names that Steve
            // lacks the permission for.
            String output = server.run("join Steve", "join Alex", "join Admin op",
                    "tab Steve /gui4ps ",
                    "tab Admin /gui4ps s",
                    "tab Steve /gui4ps protections o",
                    "tab Steve /gui4ps open ",
                    "tab Admin /gui4ps open a",
                    "move Steve 20 64 22",
                    "tab Steve /gui4ps members ",
                    "tab Steve /gui4ps members add ",
                    "tab Steve /gui4ps owners remove ",
                    "perm Steve gui4protectionstones.members.add false",
                    "tab Steve /gui4ps members ",
                    "tab Steve /gui4ps members add ");
            // Steve gets no names after open because he lacks open.others. Members add offers the
            // other online players but not Steve himself, owners remove offers the current owner,
            // and without the add permission the action list loses add.
            assertLines(output,
                    "[Steve] tab: help, version, open, protections, homes, current, rules, members, owners",
                    "[Admin] tab: status",
                    "[Steve] tab: owned",
                    "[Steve] tab:",
                    "[Admin] tab: Admin, Alex",
                    "[Steve] tab: list, add, remove",
                    "[Steve] tab: Admin, Alex",
                    "[Steve] tab: Steve",
                    "[Steve] tab: list, remove");
        }
    }

    @Test
    void runtimeAliasesAreValidatedRegisteredAndDropped() throws Exception {
        // Claims and ' claims ' both end up as the one alias claims, as the count of one and the
        // label list show. psgui is already a label. bad alias! breaks the allowed characters, and
        // ps is taken by another command.
        String config = "commands:\n  aliases:\n    - Claims\n    - ' claims '\n    - psgui\n    - bad alias!\n    - ps\n";
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/config.yml", config))) {
            assertLines(server.output(),
                    "[WARNING] [GUI4ProtectionStones] Skipped the command alias \"bad alias!\": use lower-case letters, digits, _ and - only.",
                    "[WARNING] [GUI4ProtectionStones] Skipped the command alias \"ps\": another command already uses it.");
            assertTrue(server.output().contains("Runtime aliases: 1 |"), server.output());
            assertLines(server.run("join Steve", "Steve: /claims version"), "[Steve] Main command: /gui4ps | All labels: /gui4ps, /psgui, /claims");

            // Rewriting config.yml and reloading must unregister claims and register regions in
            // its place.
            Files.writeString(server.directory.resolve("plugins/GUI4ProtectionStones/config.yml"), "commands:\n  aliases:\n    - regions\n");
            assertLines(server.run("/gui4ps reload", "Steve: /claims version", "Steve: /regions version"),
                    "[Steve] Unknown command. Type \"/help\" for help.",
                    "[Steve] Main command: /gui4ps | All labels: /gui4ps, /psgui, /regions");
            // Disabling the plugin also unregisters its runtime alias.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("GUI4ProtectionStones"));
            assertLines(server.run("Steve: /regions version"), "[Steve] Unknown command. Type \"/help\" for help.");
        }
    }

    @Test
    void ruleDefinitionsFallBackToLegacyTogglesAndPresetsDropUnknownRules() throws Exception {
        // pvp has an empty definition and tnt is switched off. The calm preset names the unknown
        // rule bogus, and only-switched-off refers only to tnt.
        String flags = """
                rules:
                  pvp: {}
                  tnt:
                    enabled: false
                presets:
                  calm:
                    states: {pvp: DENY, tnt: DENY, bogus: ALLOW}
                  only-switched-off:
                    states: {tnt: DENY}
                """;
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/flags.yml", flags))) {
            // pvp, then entry, use, chest-access, mob-spawning and fire-spread from config.yml; tnt is off.
            assertTrue(server.run("/gui4ps status").contains("[CONSOLE] Rules: 6 | Presets: 1 | Runtime aliases: 1"), server.output());
            String rules = server.run("join Steve", "move Steve 20 64 22", "Steve: /gui4ps rules");
            // Mob Spawning sits in slot 4 as the fifth rule of that order.
            assertTrue(rules.contains("#4 SPAWNER \"Mob Spawning\" | Control whether mobs can naturally spawn inside this protection."), rules);
            // Calm is kept with bogus dropped and shows pvp as Blocked. With the preset count at
            // one, only-switched-off is the preset left out.
            assertTrue(rules.contains("\"Preset: Calm\" |  | Sets: | - Pvp: Blocked |"), rules);
        }
    }

    @Test
    void updateCheckerReportsEachStateFromTheServedAnswer() throws Exception {
        // With update-checker false, status shows the checker as disabled and no known version.
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/config.yml", "settings:\n  update-checker: false\n"))) {
            assertLines(server.run("/gui4ps status"), "[CONSOLE] Update checker: disabled | Latest public version: unavailable");
        }
        // updateAnswer is the version text the update request receives. The wait lines give the
        // check time to run before status and the joins.
        StandInServer.updateAnswer = "v1.0.1";
        try (StandInServer server = StandInServer.start()) {
            server.run("wait 10", "/gui4ps status", "join Steve", "join Admin op", "wait 45");
            String output = server.output();
            assertLines(output,
                    "[WARNING] [GUI4ProtectionStones] Version v1.0.1 is available (you run 1.0.0): https://www.spigotmc.org/resources/gui4protectionstones-modern-gui-addon-for-protectionstones.135244/",
                    "[CONSOLE] Update checker: update available | Latest public version: v1.0.1",
                    "[Admin] [PS GUI] Version v1.0.1 is out (you run 1.0.0): https://www.spigotmc.org/resources/gui4protectionstones-modern-gui-addon-for-protectionstones.135244/");
            // Of the two joined players, only the operator Admin gets the notice; Steve gets none.
            assertFalse(output.contains("[Steve] [PS GUI] Version"), output);

            // A pre-release of the same version is older than the release.
            StandInServer.updateAnswer = "1.0.0-beta";
            // The release 1.0.0 ranks above its pre-release 1.0.0-beta, so the check reports up to
            // date.
            assertLines(server.run("/gui4ps reload", "wait 10", "/gui4ps status"), "[CONSOLE] Update checker: up to date | Latest public version: 1.0.0-beta");
            // A blank answer counts as a failed check: a warning with the reason, and a status of
            // unavailable.
            StandInServer.updateAnswer = " ";
            assertLines(server.run("/gui4ps reload", "wait 10", "/gui4ps status"),
                    "[WARNING] [GUI4ProtectionStones] The update check failed: Empty version response",
                    "[CONSOLE] Update checker: unavailable | Latest public version: unavailable");
        } finally {
            // Restores the running version as the answer, so servers in later tests find no
            // update.
            StandInServer.updateAnswer = "1.0.0";
        }
    }

    @Test
    void switchedOffRulesAreClearedFromEveryProtection() throws Exception {
        // Reads the bundled flags.yml from the build output. Turning every enabled: false into
        // true makes TNT an active rule at start.
        String bundled = Files.readString(Path.of("target/classes/flags.yml"));
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/GUI4ProtectionStones/flags.yml", bundled.replace("enabled: false", "enabled: true")))) {
            // Clicking slot 4 of the rules menu stores a TNT value on Steve's Base for the later
            // cleanup to find.
            assertTrue(server.run("join Steve", "move Steve 20 64 22", "Steve: /gui4ps rules", "click Steve 4").contains("#4 TNT \"TNT\""), server.output());
            // Writing the bundled file back switches TNT off again. The reload starts a background
            // cleanup, and the wait lets it report 1 rule cleared, 4 protections scanned, 1
            // changed and 1 value removed.
            Files.writeString(server.directory.resolve("plugins/GUI4ProtectionStones/flags.yml"), bundled);
            assertLines(server.run("/gui4ps reload", "wait 5"),
                    PLUGIN_LOG + "Clearing 1 disabled rule(s) from existing protections in the background.",
                    PLUGIN_LOG + "Disabled rules cleared: 1 rule(s), 4 protection(s) scanned, 1 changed, 1 flag value(s) removed.");
        }
    }
}

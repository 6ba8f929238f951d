/*
 * Tests the rules menu of a protection through StandInServer scripts: opening it by the rules
 * command or from the details' Rules button, cycling a rule, telling players inside and enforcing
 * a cooldown, refusals by role and permission, and choosing and applying presets. PVP and USE hold
 * the fixed start of the dump lines for slots 0 and 2, so each check only adds the state and the
 * hint.
 */
package me.galveren.gui4protectionstones;

import static me.galveren.gui4protectionstones.StandInServer.assertLines;
import static me.galveren.gui4protectionstones.StandInServer.assertAbsent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class RulesMenuTest {
    private static final String NL = System.lineSeparator();
    /**
     * A rule slot shows its title, a description, an empty lore line and the state; the caller
     * appends the click hint or the reason for refusal.
     */
    private static final String PVP = "  #0 IRON_SWORD \"PvP\" | Whether players can fight each other here. |  | State: ";
    private static final String USE = "  #2 LEVER \"Use\" | Whether players can use doors, buttons and levers. |  | State: ";

    @Test
    void rulesCommandOpensTheMenuAndCyclingReturnsToServerDefault() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Outside any protection the command opens nothing.
            assertLines(server.play("join Steve", "Steve: /gui4ps rules"), "[Steve] [PS GUI] You are not standing in a protection you can access.");
            // At 20, 64, 22 Steve is in Steve's Base, where every rule starts at Server Default
            // and slot 43 shows the first preset, Peaceful.
            assertLines(server.play("move Steve 20 64 22", "Steve: /gui4ps rules"),
                    "[Steve] opened \"Rules (1/1)\" (54)",
                    PVP + "Server Default | Click to change.",
                    "  #1 OAK_DOOR \"Entry\" | Whether non-members can walk in. |  | State: Server Default | Click to change.",
                    USE + "Server Default | Click to change.",
                    "  #3 CHEST \"Chest Access\" | Whether players can open containers. |  | State: Server Default | Click to change.",
                    "  #4 SPAWNER \"Mob Spawning\" | Control whether mobs can naturally spawn inside this protection. |  | State: Server Default | Click to change.",
                    "  #5 CAMPFIRE \"Fire Spread\" | Control whether fire can spread inside this protection. |  | State: Server Default | Click to change.",
                    "  #43 WHITE_BED \"Preset: Peaceful\" | No fighting and no monsters. |  | Sets: | - PvP: Blocked | - Mob Spawning: Blocked"
                            + " |  | Left click: next preset | Right click: apply this preset",
                    "  #49 OAK_DOOR \"Back\" | Go back.");

            // Each click moves Use to the next state: Allowed, then Blocked, then back to Server
            // Default; any state set on the protection makes the slot glow.
            String allowed = server.play("click Steve 2");
            assertLines(allowed, "[Steve] [PS GUI] Use is now Allowed.", "[Steve] sound entity.experience_orb.pickup 1.0 1.0",
                    USE + "Allowed | Click to change. [glow]");
            assertLines(server.play("click Steve 2"), "[Steve] [PS GUI] Use is now Blocked.", USE + "Blocked | Click to change. [glow]");
            assertLines(server.play("click Steve 2"), "[Steve] [PS GUI] Use is now Server Default.", USE + "Server Default | Click to change.");
        }
    }

    @Test
    void playersInsideAreToldAndASecondPlayerWaitsForTheCooldown() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Steve at 60, 22 and Alex at 61, 21 are both inside shared_farm, so Alex is told of
            // the change while Bob, who stays elsewhere, hears nothing, and Steve gets only his
            // own confirmation.
            String changed = server.play("join Steve", "join Alex", "join Bob", "move Steve 60 64 22", "move Alex 61 64 21",
                    "Steve: /gui4ps rules", "click Steve 0");
            assertLines(changed, "[Alex] [PS GUI] Steve set PvP to Allowed in shared_farm.", "[Steve] [PS GUI] PvP is now Allowed.");
            assertAbsent(changed, "[Steve] [PS GUI] Steve set", "[Bob]");

            // Alex tries the same rule right after Steve, is refused with the time left on both
            // the slot and in chat, and PvP stays Allowed.
            String refused = server.play("Alex: /gui4ps rules", "click Alex 0");
            assertTrue(refused.contains(PVP + "Allowed | You cannot change PvP again for "), refused);
            assertTrue(refused.contains("[Alex] [PS GUI] You cannot change PvP again for "), refused);
            assertLines(refused, "[Alex] sound entity.villager.no 1.0 1.0");
            assertAbsent(refused, "PvP is now", "[Steve]");
        }
    }

    @Test
    void memberIsRefusedOwnerOnlyRulesAndRulesWithoutTheirPermission() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // At 20, 64, 60 Steve stands in alex_house as a member, so PvP, which only an owner
            // may change, is refused on the slot and in chat.
            String member = server.play("join Steve", "move Steve 20 64 60", "Steve: /gui4ps rules", "click Steve 0");
            assertLines(member,
                    PVP + "Server Default | Only the protection owner can change PvP.",
                    "[Steve] [PS GUI] Only the protection owner can change PvP.",
                    "[Steve] sound entity.villager.no 1.0 1.0");
            assertAbsent(member, "PvP is now");
            // Of Open House, a member may set Use and Chest Access but not Entry.
            assertLines(server.play("click Steve 43", "click Steve 43 right"),
                    "[Steve] [PS GUI] Applied Open House in part: 2 changed, 1 blocked, 0 unsupported.",
                    USE + "Allowed | Click to change. [glow]");

            // Taking away gui4protectionstones.flags.rule.use blocks Use even though the preset
            // just set it; the slot keeps Allowed and shows the reason instead of the click hint.
            String locked = server.play("perm Steve gui4protectionstones.flags.rule.use false", "Steve: /gui4ps rules", "click Steve 2");
            assertLines(locked,
                    USE + "Allowed | You do not have permission to change Use. [glow]",
                    "[Steve] [PS GUI] You do not have permission to change Use.");
            assertAbsent(locked, "Use is now");
        }
    }

    @Test
    void presetIsSelectedByLeftClickAndAppliedByRightClick() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // A left click moves the selection from Peaceful to Open House without applying it.
            String selected = server.play("join Steve", "move Steve 20 64 22", "Steve: /gui4ps rules", "click Steve 43");
            assertLines(selected, "  #43 OAK_DOOR \"Preset: Open House\" | Visitors may come in and use things. |  | Sets: | - Entry: Allowed"
                    + " | - Use: Allowed | - Chest Access: Allowed |  | Left click: next preset | Right click: apply this preset");
            assertAbsent(selected, "Applied");

            // A right click applies all three Open House rules, while PvP, which Open House does
            // not set, stays at Server Default.
            String applied = server.play("click Steve 43 right");
            assertLines(applied, "[Steve] [PS GUI] Applied Open House: 3 rule(s) changed.", "[Steve] sound entity.experience_orb.pickup 1.0 1.0",
                    USE + "Allowed | Click to change. [glow]", "  #43 OAK_DOOR \"Preset: Open House\" | Visitors may come in and use things."
                            + " |  | Sets: | - Entry: Allowed | - Use: Allowed | - Chest Access: Allowed |  | Left click: next preset | Right click: apply this preset");
            assertTrue(applied.contains("  #1 OAK_DOOR \"Entry\" | Whether non-members can walk in. |  | State: Allowed | "), applied);
            assertTrue(applied.contains("  #3 CHEST \"Chest Access\" | Whether players can open containers. |  | State: Allowed | "), applied);
            assertLines(applied, PVP + "Server Default | Click to change.");

            // The selection wraps around to the first preset; applying an applied one changes nothing.
            assertLines(server.play("click Steve 43", "click Steve 43", "click Steve 43 right"),
                    "  #43 WHITE_BED \"Preset: Peaceful\" | No fighting and no monsters. |  | Sets: | - PvP: Blocked | - Mob Spawning: Blocked"
                            + " |  | Left click: next preset | Right click: apply this preset",
                    "[Steve] [PS GUI] Open House changed nothing: it is already in place or not available here.");
        }
    }

    @Test
    void rulesButtonOpensTheMenuOnlyWithTheFlagsPermission() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Slot 16 in the details opens the rules, and Back at 49 returns to the details rather
            // than to the main menu.
            String opened = server.play("join Steve", "Steve: /gui4ps protections owned", "click Steve 0", "click Steve 16", "click Steve 49");
            assertLines(opened, "[Steve] opened \"Rules (1/1)\" (54)", "[Steve] opened \"Steve's Base\" (27)");

            // Without gui4protectionstones.flags the click still plays the button sound, then is
            // refused; the exact output proves no menu opened.
            String refused = server.play("perm Steve gui4protectionstones.flags false", "click Steve 16");
            assertEquals("[Steve] sound ui.button.click 1.0 1.0" + NL
                    + "[Steve] [PS GUI] You do not have permission to do that." + NL
                    + "[Steve] sound entity.villager.no 1.0 1.0" + NL, refused);
        }
    }
}

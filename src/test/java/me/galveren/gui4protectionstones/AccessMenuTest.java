/*
 * Drives the members and owners menus through StandInServer by scripting joins, moves, permissions
 * and slot clicks, and checks each step's output against the exact menus, messages and sounds.
 * Each test starts its own server in try-with-resources, so no players, members or owners carry
 * over between tests. In these menus, slot 49 is Back, slot 50 is the add button, and slot 22
 * holds the placeholder for an empty list.
 */
package me.galveren.gui4protectionstones;

import static me.galveren.gui4protectionstones.StandInServer.assertLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;


import org.junit.jupiter.api.Test;

class AccessMenuTest {
    private static final String NL = System.lineSeparator();
    private static final String BACK = "  #49 OAK_DOOR \"Back\" | Go back.";
    private static final String ADD_MEMBER = "  #50 EMERALD \"Add a Member\" | Pick an online player.";
    private static final String NO_MEMBERS = "  #22 BARRIER \"No Members\" | This protection has no members yet.";
    private static final String ALEX_MEMBER = "  #0 PLAYER_HEAD \"Alex\" | Online |  | Click to remove";

    /**
     * Ends every line with the platform separator, the last one included, so assertEquals compares
     * a whole play output and fails on any extra or missing line.
     */
    private static String menu(String... lines) {
        return String.join(NL, lines) + NL;
    }

    @Test
    void membersAndOwnersCommandsOpenTheListWhereThePlayerMayManage() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Outside any protection Steve gets the access message. At 20 64 60 he stands in a
            // protection he may not manage. At 20 64 22 he stands in his own base, where he is the
            // only owner and there are no members.
            assertLines(server.play("join Steve", "Steve: /gui4ps members"), "[Steve] [PS GUI] You are not standing in a protection you can access.");
            assertLines(server.play("move Steve 20 64 60", "Steve: /gui4ps owners"), "[Steve] [PS GUI] You may not manage this protection.");

            server.play("move Steve 20 64 22");
            assertEquals(menu("[Steve] opened \"Members (1/1)\" (54)", NO_MEMBERS, BACK, ADD_MEMBER), server.play("Steve: /gui4ps members"));
            assertEquals(menu("[Steve] opened \"Owners (1/1)\" (54)", "  #0 PLAYER_HEAD \"Steve\" | Online |  | Click to remove", BACK,
                    "  #50 EMERALD \"Add an Owner\" | Pick an online player."), server.play("Steve: /gui4ps owners"));

            // With the owners list permission turned off, the command must be refused before any
            // menu opens, so no "opened" line may appear.
            String refused = server.play("perm Steve gui4protectionstones.owners.list false", "Steve: /gui4ps owners");
            assertLines(refused, "[Steve] [PS GUI] You do not have permission to do that.");
            assertFalse(refused.contains("opened"), refused);
        }
    }

    @Test
    void addAlexThroughThePickerThenRemoveHimAfterCancellingOnce() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Slot 0 of the owned list opens the 27-slot menu of Steve's Base, and its slot 14
            // leads to the members list.
            server.play("join Steve", "join Alex", "Steve: /gui4ps protections owned", "click Steve 0");
            assertLines(server.play("click Steve 14"), "[Steve] opened \"Members (1/1)\" (54)", NO_MEMBERS);
            assertEquals(menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] opened \"Add a Member (1/1)\" (54)",
                    "  #0 PLAYER_HEAD \"Alex\" | Click to add", BACK), server.play("click Steve 50"));
            // Alex is the only other online player, so he fills slot 0 of the picker. Adding him
            // reopens the members list with his head in slot 0.
            assertEquals(menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] [PS GUI] Added Alex as a member.",
                    "[Steve] sound entity.experience_orb.pickup 1.0 1.0", "[Steve] opened \"Members (1/1)\" (54)", ALEX_MEMBER, BACK, ADD_MEMBER),
                    server.play("click Steve 0"));

            // Confirmation uses a 27-slot menu: slot 11 confirms, slot 13 shows the head and slot
            // 15 cancels. Cancelling keeps Alex in the list, and the same confirmation opens again
            // afterwards.
            String confirmation = menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] opened \"Remove Alex?\" (27)",
                    "  #11 LIME_CONCRETE \"Confirm\" | Remove Alex from the members.",
                    "  #13 PLAYER_HEAD \"Alex\" | One of the members.",
                    "  #15 RED_CONCRETE \"Cancel\" | Keep Alex.");
            assertEquals(confirmation, server.play("click Steve 0"));
            assertEquals(menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] opened \"Members (1/1)\" (54)", ALEX_MEMBER, BACK, ADD_MEMBER),
                    server.play("click Steve 15"));
            assertEquals(confirmation, server.play("click Steve 0"));
            assertEquals(menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] [PS GUI] Removed Alex from the members.",
                    "[Steve] sound entity.experience_orb.pickup 1.0 1.0", "[Steve] opened \"Members (1/1)\" (54)", NO_MEMBERS, BACK, ADD_MEMBER),
                    server.play("click Steve 11"));
            assertLines(server.play("click Steve 49"), "[Steve] opened \"Steve's Base\" (27)", "  #14 PLAYER_HEAD \"Members\" | 0 member(s)");
        }
    }

    @Test
    void theLastOwnerIsNotRemoved() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Confirming the removal of the only owner gives the refusal and the villager sound,
            // then reopens the list with Steve still in it.
            String output = server.play("join Steve", "move Steve 20 64 22", "Steve: /gui4ps owners", "click Steve 0", "click Steve 11");
            assertLines(output, "[Steve] opened \"Remove Steve?\" (27)", String.join(NL,
                    "[Steve] [PS GUI] The last owner cannot be removed.",
                    "[Steve] sound entity.villager.no 1.0 1.0",
                    "[Steve] opened \"Owners (1/1)\" (54)",
                    "  #0 PLAYER_HEAD \"Steve\" | Online |  | Click to remove"));
        }
    }

    @Test
    void emptyPickerAndAddButtonOnlyWithTheAddPermission() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.play("join Steve", "move Steve 20 64 22", "Steve: /gui4ps members");
            assertEquals(menu("[Steve] sound ui.button.click 1.0 1.0", "[Steve] opened \"Add a Member (1/1)\" (54)",
                    "  #22 BARRIER \"Nobody to Add\" | No other online player can be added.", BACK), server.play("click Steve 50"));
            // Without the add permission, the members list drops the add button.
            assertEquals(menu("[Steve] opened \"Members (1/1)\" (54)", NO_MEMBERS, BACK),
                    server.play("perm Steve gui4protectionstones.members.add false", "Steve: /gui4ps members"));
        }
    }
}

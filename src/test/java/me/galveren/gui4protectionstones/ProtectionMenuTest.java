/*
 * Drives the protection menus with scripted actions on a StandInServer and compares the printed
 * inventory dumps. Each play call takes steps such as join, move, click, wait, quit, close, perm
 * or a chat line prefixed with a player name, and returns the output those steps printed. A menu
 * prints an opened line with its title and size, then one indented line per filled slot. lastMenu
 * cuts the final dump out of that output and record builds an expected list-slot line, so the
 * tests can check listing, paging, details, teleport warm-up, home, rename by chat, stone hiding
 * and what a closed menu forgets.
 */
package me.galveren.gui4protectionstones;

import static me.galveren.gui4protectionstones.StandInServer.assertLines;
import static me.galveren.gui4protectionstones.StandInServer.assertAbsent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class ProtectionMenuTest {
    /**
     * Path relative to the server directory, used as the key when seeding a config file through
     * StandInServer.start.
     */
    private static final String CONFIG = "plugins/GUI4ProtectionStones/config.yml";
    /**
     * Output lines end with the platform separator, so expected text joined with it can be
     * compared by assertEquals.
     */
    private static final String NL = System.lineSeparator();

    /** The last menu the output opened: its "opened" line and its slot lines. */
    private static String lastMenu(String output) {
        // The match starts after the player's tag, so the dump start is found by stepping back to
        // the preceding '['; in "[Steve] opened \"Homes (1/1)\"" that is the '[' before Steve.
        int opened = output.lastIndexOf("] opened \"");
        assertTrue(opened >= 0, output);
        StringBuilder menu = new StringBuilder();
        for (String line : output.substring(output.lastIndexOf('[', opened)).split("\\R")) {
            // The opened line passes because the builder is still empty; after it, only slot lines
            // (two spaces and '#') are kept, and the first other line ends the dump.
            if (menu.length() > 0 && !line.startsWith("  #")) {
                break;
            }
            menu.append(line).append(NL);
        }
        return menu.toString();
    }

    /**
     * Expected dump line for a list slot: the material is both the icon and the Type, the world is
     * always world, and the lore parts are joined with " | ", with an empty part before the click
     * hint.
     */
    private static String record(int slot, String material, String name, String size, String counts, String flags, String role) {
        return "  #" + slot + " " + material + " \"" + name + "\" | World: world | Type: " + material + " | Size: " + size
                + " | " + counts + " | " + flags + " | Your role: " + role + " |  | Click to open";
    }

    @Test
    void listViewsShowEachRecordAndAnEmptyListSaysSo() throws Exception {
        // The default start provides the regions the assertions rely on: Steve's Base owned by
        // Steve alone, alex_house where Steve is a member, and shared_farm with two owners.
        try (StandInServer server = StandInServer.start()) {
            server.play("join Steve", "join Bob");
            String owned = server.play("Steve: /gui4ps protections owned");
            // assertEquals on the whole output also proves nothing else was printed: only Steve's
            // Base in slot 0 and Back in slot 49.
            assertEquals("[Steve] opened \"Owned Protections (1/1)\" (54)" + NL
                    + record(0, "EMERALD_ORE", "Steve's Base", "11 x 11 (121 blocks)", "Owners: 1 Members: 0", "Home: Yes Hidden: No", "Owner") + NL
                    + "  #49 OAK_DOOR \"Back\" | Go back." + NL, owned);
            assertLines(lastMenu(server.play("Steve: /gui4ps homes")), "[Steve] opened \"Homes (1/1)\" (54)",
                    record(0, "EMERALD_ORE", "Steve's Base", "11 x 11 (121 blocks)", "Owners: 1 Members: 0", "Home: Yes Hidden: No", "Owner"));
            // The shared view lists alex_house, where Steve is a member, and shared_farm, which
            // Steve owns together with a second owner; Steve's Base, with one owner and no
            // members, must not appear.
            String shared = lastMenu(server.play("Steve: /gui4ps protections shared"));
            assertLines(shared,
                    record(0, "GOLD_BLOCK", "alex_house", "7 x 7 (49 blocks)", "Owners: 1 Members: 1", "Home: No Hidden: No", "Member"),
                    record(1, "DIAMOND_ORE", "shared_farm", "11 x 11 (121 blocks)", "Owners: 2 Members: 0", "Home: No Hidden: No", "Owner"));
            assertAbsent(shared, "Steve's Base");
            // Back to the main menu, then its All button.
            String all = server.play("click Steve 49", "click Steve 10");
            // In the All view Steve's Base moves to slot 2, after the two shared entries.
            assertLines(all, "[Steve] opened \"Protections\" (27)", "[Steve] opened \"All Protections (1/1)\" (54)",
                    record(2, "EMERALD_ORE", "Steve's Base", "11 x 11 (121 blocks)", "Owners: 1 Members: 0", "Home: Yes Hidden: No", "Owner"));
            // Bob has nothing, so a BARRIER sits at slot 22, which is row 2 times 9 plus column 4,
            // the centre of the 45 content slots.
            assertEquals("[Bob] opened \"All Protections (1/1)\" (54)" + NL
                    + "  #22 BARRIER \"No Protections\" | There is nothing to show in this view." + NL
                    + "  #49 OAK_DOOR \"Back\" | Go back." + NL, server.play("Bob: /gui4ps protections"));
        }
    }

    @Test
    void pagesTurnAndAPagePastTheLastShowsTheLast() throws Exception {
        // 45 protections of Steve's fill page 1; Alex's z_alex, shared with Steve, is alone on page 2.
        StringBuilder regions = new StringBuilder("regions:\n");
        // Stones step 10 blocks along x from 100, so the radius-2 regions (5 x 5) never overlap,
        // and the 45 entries fill slots 0 to 44.
        for (int index = 0; index < 45; index++) {
            regions.append(String.format("  p%02d: {world: world, type: STONE, stone: {x: %d, y: 64, z: 200}, radius: 2, owners: [Steve], members: []}%n",
                    index, 100 + index * 10));
        }
        regions.append("  z_alex: {world: world, type: GOLD_BLOCK, stone: {x: 100, y: 64, z: 300}, radius: 2, owners: [Alex], members: [Steve]}\n");
        try (StandInServer server = StandInServer.start(true, Map.of("plugins/ProtectionStones/regions.yml", regions.toString()))) {
            String first = server.play("join Steve", "join Alex", "Steve: /gui4ps protections");
            // Page 1 ends with p44 at slot 44 and offers only Next Page at slot 53.
            assertLines(first, "[Steve] opened \"All Protections (1/2)\" (54)",
                    record(44, "STONE", "p44", "5 x 5 (25 blocks)", "Owners: 1 Members: 0", "Home: No Hidden: No", "Owner"),
                    "  #53 ARROW \"Next Page\" | Go to page 2.");
            // The first page has no Previous Page arrow at 45, and z_alex, the 46th entry, is
            // pushed to page 2.
            assertAbsent(first, "#45 ARROW", "z_alex");

            // Next, then Previous (slot 45 on page 2), then Next again: the round trip must land
            // back on page 2, and lastMenu keeps only that last dump.
            String second = lastMenu(server.play("click Steve 53", "click Steve 45", "click Steve 53"));
            // Page 2 holds its single entry at slot 0, with Previous at 45 and Back at 49 but no
            // Next arrow.
            assertEquals("[Steve] opened \"All Protections (2/2)\" (54)" + NL
                    + record(0, "GOLD_BLOCK", "z_alex", "5 x 5 (25 blocks)", "Owners: 1 Members: 1", "Home: No Hidden: No", "Member") + NL
                    + "  #45 ARROW \"Previous Page\" | Go to page 1." + NL
                    + "  #49 OAK_DOOR \"Back\" | Go back." + NL, second);

            // Steve loses z_alex while its details are open: back asks for page 2 of a list that now has one page.
            String back = server.play("click Steve 0", "move Alex 100 64 300", "Alex: /gui4ps members remove Steve", "click Steve 22");
            assertLines(back, "[Steve] opened \"z_alex\" (27)", "[Alex] [PS GUI] Removed Steve from the members.");
            String last = lastMenu(back);
            // With z_alex gone the list has 45 entries, so the request for page 2 is answered with
            // page 1 of 1, which starts with p00.
            assertLines(last, "[Steve] opened \"All Protections (1/1)\" (54)",
                    record(0, "STONE", "p00", "5 x 5 (25 blocks)", "Owners: 1 Members: 0", "Home: No Hidden: No", "Owner"));
            assertAbsent(last, "ARROW", "z_alex");
        }
    }

    @Test
    void detailsFromTheListAndFromCurrentGoBackWhereTheyCameFrom() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.play("join Steve", "Steve: /gui4ps protections shared");
            // Steve is not inside any protection yet, so current has nothing to open.
            assertLines(server.play("Steve: /gui4ps current"), "[Steve] [PS GUI] You are not standing in a protection you can access.");
            // A member sees no button that manages the protection.
            assertEquals("[Steve] sound ui.button.click 1.0 1.0" + NL
                    + "[Steve] opened \"alex_house\" (27)" + NL
                    + "  #4 GOLD_BLOCK \"alex_house\" | World: world ID: alex_house | Type: GOLD_BLOCK | Stone: 20, 64, 60"
                    + " | Size: 7 x 7 (49 blocks) | Owners: 1 Members: 1 | Home: No Hidden: No | Your role: Member" + NL
                    + "  #10 ENDER_PEARL \"Teleport\" | Teleport to this protection." + NL
                    + "  #16 WRITABLE_BOOK \"Rules\" | Change what is allowed here." + NL
                    + "  #22 OAK_DOOR \"Back\" | Go back." + NL, server.play("click Steve 0"));
            // Back from details opened out of the shared list returns to that same list.
            assertLines(lastMenu(server.play("click Steve 22")), "[Steve] opened \"Shared Protections (1/1)\" (54)");

            // The point 20, 22 is inside Steve's Base, which Steve owns, so these details carry
            // the management buttons in slots 11 to 15.
            String current = server.play("move Steve 20 64 22", "Steve: /gui4ps current");
            assertLines(current,
                    "[Steve] opened \"Steve's Base\" (27)",
                    "  #11 RED_BED \"Set Home\" | Make the spot you stand on | the home of this protection.",
                    "  #12 NAME_TAG \"Rename\" | Type the new name in chat.",
                    "  #13 LIME_DYE \"Hide the Stone\" | The stone is visible. Click to hide it.",
                    "  #14 PLAYER_HEAD \"Members\" | 0 member(s)",
                    "  #15 DIAMOND \"Owners\" | 1 owner(s)");
            // Back from details opened through current goes to the 27-slot main menu, not to a
            // list.
            assertLines(lastMenu(server.play("click Steve 22")), "[Steve] opened \"Protections\" (27)");
        }
    }

    @Test
    void teleportWaitsForTheWarmUpAndMovingCancelsIt() throws Exception {
        // A one-second warm-up, so the teleport is announced first and done only later.
        try (StandInServer server = StandInServer.start(true, Map.of(CONFIG, "settings:\n  gui-teleport-warmup-seconds: 1\n"))) {
            // Slot 0 opens Steve's Base and slot 10 is Teleport; the menu closes and only the
            // announcement is printed, with no teleport yet.
            String output = server.play("join Steve", "Steve: /gui4ps protections owned", "click Steve 0", "click Steve 10");
            assertLines(output, "[Steve] closed inventory", "[Steve] [PS GUI] Teleporting in 1 seconds. Do not move.");
            assertAbsent(output, "teleported");
            // Once the wait has passed, the teleport, its sound and the confirmation come in that
            // order.
            assertEquals("[Steve] teleported to world 20.5 64.0 23.5" + NL
                    + "[Steve] sound entity.enderman.teleport 1.0 1.0" + NL
                    + "[Steve] [PS GUI] Teleported." + NL, server.play("wait 30"));

            // Moving inside the same block keeps the teleport; the next block cancels it.
            output = server.play("Steve: /gui4ps protections owned", "click Steve 0", "click Steve 10", "move Steve 20.9 64 23.9");
            assertAbsent(output, "cancelled");
            assertEquals("[Steve] [PS GUI] Teleport cancelled: you moved." + NL
                    + "[Steve] sound entity.villager.no 1.0 1.0" + NL, server.play("move Steve 25 64 25", "wait 30"));
        }
    }

    @Test
    void setHomeOnlyInsideAndTeleportWithoutWarmUpOrTarget() throws Exception {
        // A warm-up of 0 teleports on the click; with the fallback off, a protection without a
        // home has no target.
        String config = "settings:\n  gui-teleport-warmup-seconds: 0\n  safe-teleport-fallback: false\n";
        try (StandInServer server = StandInServer.start(true, Map.of(CONFIG, config))) {
            // Steve is still outside every protection, so Set Home in slot 11 is refused.
            assertLines(server.play("join Steve", "Steve: /gui4ps protections owned", "click Steve 0", "click Steve 11"),
                    "[Steve] [PS GUI] You can only set the home while standing inside a protection you manage.");

            // The home is set from inside at 22.5, 18.5, and the later teleport must land exactly
            // there.
            String set = server.play("move Steve 22.5 64 18.5", "Steve: /gui4ps current", "click Steve 11");
            assertLines(set, String.join(NL, "[Steve] [PS GUI] The home of this protection is now where you stand.",
                    "[Steve] sound entity.experience_orb.pickup 1.0 1.0", "[Steve] opened \"Steve's Base\" (27)"));

            String teleport = server.play("move Steve 0.5 64 0.5", "Steve: /gui4ps protections owned", "click Steve 0", "click Steve 10");
            assertLines(teleport, String.join(NL, "[Steve] closed inventory", "[Steve] teleported to world 22.5 64.0 18.5",
                    "[Steve] sound entity.enderman.teleport 1.0 1.0", "[Steve] [PS GUI] Teleported."));
            // A warm-up of 0 means no countdown message.
            assertAbsent(teleport, "Teleporting in");

            // alex_house has no home, and the spot beside the stone is switched off.
            String none = server.play("Steve: /gui4ps protections shared", "click Steve 0", "click Steve 10");
            assertLines(none, "[Steve] [PS GUI] This protection has no safe place to teleport to.", "[Steve] sound entity.villager.no 1.0 1.0");
            // On refusal the menu stays open and Steve does not move.
            assertAbsent(none, "teleported", "closed inventory");
        }
    }

    @Test
    void renameThroughChat() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Slot 12 closes the menu and waits for chat; Steve's next line becomes the name and
            // is not broadcast, which is why Alex joins, since Alex would see any "<Steve>" chat
            // line.
            String output = server.play("join Steve", "join Alex", "move Steve 20 64 22", "Steve: /gui4ps current", "click Steve 12",
                    "Steve: Home Base", "Steve: /gui4ps current");
            assertLines(output,
                    "[Steve] closed inventory",
                    "[Steve] [PS GUI] Type the new name in chat, or cancel to keep the old one.",
                    "[Steve] [PS GUI] The protection is now called Home Base.",
                    "[Steve] opened \"Home Base\" (27)");
            assertAbsent(output, "<Steve>");
        }
    }

    @Test
    void renameCancelledInvalidAlreadyUsedUnchangedAndDroppedOnQuit() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            server.play("join Steve", "join Alex", "move Steve 20 64 22");
            // The attempts are the cancel word, 33 characters (one over the 32 limit), a name
            // another protection already uses, the current name in other case, and a quit before
            // typing; after rejoining nothing is pending, so Lost Name is ordinary chat.
            String output = server.play(
                    "Steve: /gui4ps current", "click Steve 12", "Steve: cancel",
                    "Steve: /gui4ps current", "click Steve 12", "Steve: " + "x".repeat(33),
                    "Steve: /gui4ps current", "click Steve 12", "Steve: Alex's Outpost",
                    "Steve: /gui4ps current", "click Steve 12", "Steve: steve's base",
                    "Steve: /gui4ps current", "click Steve 12", "quit Steve", "join Steve", "Steve: Lost Name",
                    "move Steve 20 64 22", "Steve: /gui4ps current");
            assertLines(output,
                    "[Steve] [PS GUI] Renaming cancelled.",
                    "[Steve] [PS GUI] A name needs 1 to 32 characters.",
                    "[Steve] [PS GUI] The name Alex's Outpost is already used.",
                    "[Steve] [PS GUI] The protection already has that name.",
                    "[Alex] <Steve> Lost Name");
            // The last current still shows the old name, so no attempt renamed anything.
            assertLines(lastMenu(output), "[Steve] opened \"Steve's Base\" (27)");
            // The rejected inputs are taken as rename answers, so they never reach chat.
            assertAbsent(output, "is now called", "<Steve> cancel", "<Steve> Alex's Outpost");
        }
    }

    @Test
    void hideAndShowTheStone() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Slot 13 toggles the stone; the refreshed details swap LIME_DYE for GRAY_DYE, and the
            // info card shows Hidden: Yes.
            String hidden = server.play("join Steve", "Steve: /gui4ps protections owned", "click Steve 0", "click Steve 13");
            assertLines(hidden, "[Steve] [PS GUI] The protection stone is now hidden.");
            assertLines(lastMenu(hidden), "  #13 GRAY_DYE \"Show the Stone\" | The stone is hidden. Click to show it.");
            assertTrue(lastMenu(hidden).contains("Home: Yes Hidden: Yes | Your role: Owner"), hidden);

            // A second click on the same slot makes the stone visible again.
            String shown = server.play("click Steve 13");
            assertLines(shown, "[Steve] [PS GUI] The protection stone is now visible.");
            assertLines(lastMenu(shown), "  #13 LIME_DYE \"Hide the Stone\" | The stone is visible. Click to hide it.");
        }
    }

    @Test
    void closingDropsTheMenuStateButOpeningTheNextMenuKeepsItsOwn() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Opening the details closes the list; a tick later the details still answer clicks.
            server.play("join Steve", "Steve: /gui4ps protections owned", "click Steve 0");
            // The wait lets the list's close handling run; the details must still answer, and Back
            // reopens the list.
            assertLines(server.play("wait 2", "click Steve 22"), "[Steve] opened \"Owned Protections (1/1)\" (54)");

            // The same list, shown again after a close, no longer answers.
            Player steve = Bukkit.getPlayerExact("Steve");
            // Keeps the list's own inventory object so the very same instance can be opened again
            // after the close.
            Inventory list = steve.getOpenInventory().getTopInventory();
            server.play("close Steve", "wait 2");
            // Opening it as a plugin task runs it on the server thread during the next wait.
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("GUI4ProtectionStones"), () -> steve.openInventory(list));
            assertLines(server.play("wait 2"), "[Steve] opened \"Owned Protections (1/1)\" (54)");
            // The reopened list was forgotten when it closed, so a click on it prints nothing at
            // all.
            assertEquals("", server.play("click Steve 0"));
        }
    }
}

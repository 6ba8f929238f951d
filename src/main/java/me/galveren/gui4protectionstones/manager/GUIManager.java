/*
 * Drives the plugin's chest-menu interface. Each open method gathers data from ProtectionManager
 * and the rule and permission managers, draws items from TranslationManager texts with built-in
 * fallbacks, and calls show, which records a MenuRuntimeState before opening the inventory.
 * handleInventoryClick routes each click by that state's type to a handler, which maps the slot to
 * an action or to an entry of the list kept in the state, and usually reopens a menu to show the
 * result. Back buttons retrace the path through the list mode and return page passed from menu to
 * menu. Rename prompts and teleport warm-ups are kept in their own maps, so they outlast a closed
 * menu.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.IntStream;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.model.AccessListType;
import me.galveren.gui4protectionstones.model.ConfirmationAction;
import me.galveren.gui4protectionstones.model.ConfirmationContext;
import me.galveren.gui4protectionstones.model.MenuRuntimeState;
import me.galveren.gui4protectionstones.model.MenuType;
import me.galveren.gui4protectionstones.model.PendingChatAction;
import me.galveren.gui4protectionstones.model.PendingChatInput;
import me.galveren.gui4protectionstones.model.PlayerEntry;
import me.galveren.gui4protectionstones.model.ProtectionDetails;
import me.galveren.gui4protectionstones.model.ProtectionListMode;
import me.galveren.gui4protectionstones.model.ProtectionRecord;
import me.galveren.gui4protectionstones.model.ProtectionReference;
import me.galveren.gui4protectionstones.model.ProtectionRelationship;
import me.galveren.gui4protectionstones.model.ProtectionRuleDefinition;
import me.galveren.gui4protectionstones.model.ProtectionRuleEntry;
import me.galveren.gui4protectionstones.model.ProtectionRulePreset;
import me.galveren.gui4protectionstones.model.ProtectionRuleState;
import me.galveren.gui4protectionstones.util.ColorUtil;
import me.galveren.gui4protectionstones.util.ItemGlowUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Builds the chest menus and answers their clicks, the rename prompt in chat and the teleport
 * warm-up. Each player's open menu is kept as a MenuRuntimeState; plugin menus are recognised by
 * their MenuHolder. Paged menus are 54 slots: content in the first 45, controls in the bottom row.
 */
public final class GUIManager {

    private static final int PAGED_MENU_SIZE = 54;
    private static final int SMALL_MENU_SIZE = 27;
    /**
     * Previous, Back, Add and Next all sit in the sixth row, slots 45 to 53, so they never overlap
     * content slots 0 to 44.
     */
    private static final int PREVIOUS_SLOT = 45;
    private static final int BACK_SLOT = 49;
    private static final int ADD_SLOT = 50;
    private static final int NEXT_SLOT = 53;
    /**
     * Slot 22 lies in the bottom row of a 27-slot menu and inside the content area of a 54-slot
     * menu; the empty-view barrier goes there only when no content is drawn, so it covers nothing.
     */
    private static final int EMPTY_SLOT = 22;
    private static final int DETAILS_BACK_SLOT = 22;
    /**
     * Confirm, target head and Cancel sit evenly spaced in the middle row of the 27-slot
     * confirmation menu.
     */
    private static final int CONFIRM_SLOT = 11;
    private static final int CONFIRM_TARGET_SLOT = 13;
    private static final int CANCEL_SLOT = 15;
    /**
     * Passing -1 reserves no slot, so this is all 45 slots from 0 to 44.
     */
    private static final List<Integer> CONTENT_SLOTS = contentSlots(-1);
    /**
     * Compared after trimming and ignoring case, so " Cancel " also aborts a rename.
     */
    private static final String CANCEL_WORD = "cancel";

    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final TranslationManager translationManager;
    private final PermissionManager permissionManager;
    private final ProtectionManager protectionManager;
    private final ProtectionRuleManager protectionRuleManager;

    /**
     * Holds one state per player, replaced by every show; a click with no entry here is ignored
     * even inside a plugin menu.
     */
    private final Map<UUID, MenuRuntimeState> menuStates = new HashMap<>();
    /**
     * Holds the removal that is waiting for Confirm or Cancel; it is taken out by the first of
     * those clicks or when the menus are closed.
     */
    private final Map<UUID, ConfirmationContext> confirmations = new HashMap<>();
    /**
     * Read from the chat thread, hence concurrent.
     */
    private final Map<UUID, PendingChatInput> pendingInputs = new ConcurrentHashMap<>();
    /**
     * Holds at most one warm-up teleport per player, with its scheduled task and the location
     * where the warm-up began.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    public GUIManager(
            GUI4ProtectionStonesPlugin plugin,
            ConfigManager configManager,
            MessageManager messageManager,
            TranslationManager translationManager,
            PermissionManager permissionManager,
            ProtectionManager protectionManager,
            ProtectionRuleManager protectionRuleManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.translationManager = translationManager;
        this.permissionManager = permissionManager;
        this.protectionManager = protectionManager;
        this.protectionRuleManager = protectionRuleManager;
    }

    /**
     * The slots 10, 12, 14, 16 and 22 used here are the ones handleMainClick switches on, so
     * moving an item means changing both places.
     */
    public void openMainMenu(Player player) {
        Inventory inventory = createMenu(SMALL_MENU_SIZE, text("menus.main.title", Map.of(), "Protections"));
        inventory.setItem(10, item(Material.CHEST, "menus.main.all", Map.of(), "&aAll Protections", List.of("&7Every protection you own or share.")));
        inventory.setItem(12, item(Material.EMERALD, "menus.main.owned", Map.of(), "&aOwned Protections", List.of("&7Protections you own alone.")));
        inventory.setItem(14, item(Material.PLAYER_HEAD, "menus.main.shared", Map.of(), "&aShared Protections", List.of("&7Protections you share with other players.")));
        inventory.setItem(16, item(Material.RED_BED, "menus.main.homes", Map.of(), "&aHomes", List.of("&7Protections with a home set.")));
        inventory.setItem(22, item(Material.COMPASS, "menus.main.current", Map.of(), "&aCurrent Protection", List.of("&7The protection you are standing in.")));
        show(player, inventory, new MenuRuntimeState(MenuType.MAIN, 1, 1, null, List.of(), null, null, List.of(), List.of(), null));
    }

    /**
     * Opens once the protections are loaded. A page past the last shows the last page.
     */
    public void openProtectionListMenu(Player player, ProtectionListMode mode, int page) {
        // The menu is built in the completion callback, so the player may have gone offline by
        // then; the online check covers that.
        protectionManager.loadPlayerProtections(player, mode).whenComplete((records, error) -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                plugin.getPluginLogger().debug("Could not load protections for '" + player.getName() + "': " + error.getMessage());
                refuse(player, "protections.load-failed", Map.of());
                return;
            }

            int pages = pageCount(records.size(), CONTENT_SLOTS.size());
            // Clamps the requested page into 1..pages, so page 0 shows page 1; this lets the
            // Previous and Next handlers simply pass page minus or plus one.
            int shownPage = Math.min(Math.max(page, 1), pages);
            Inventory inventory = createMenu(PAGED_MENU_SIZE, text("menus.list.title", Map.of("%view%", viewName(mode), "%page%", String.valueOf(shownPage), "%pages%", String.valueOf(pages)), "%view% (%page%/%pages%)"));
            fillPage(inventory, records, shownPage, CONTENT_SLOTS, record -> item(
                    record.iconMaterial(),
                    "menus.list.protection",
                    protectionPlaceholders(record),
                    "&a%protection_name%",
                    List.of(
                            "&7World: &f%world_name%",
                            "&7Type: &f%type%",
                            "&7Size: &f%size_x% x %size_z% &7(%area% blocks)",
                            "&7Owners: &f%owners_count% &7Members: &f%members_count%",
                            "&7Home: &f%home% &7Hidden: &f%hidden%",
                            "&7Your role: &f%role%",
                            "",
                            "&eClick to open")));
            if (records.isEmpty()) {
                inventory.setItem(EMPTY_SLOT, item(Material.BARRIER, "menus.list.empty", Map.of(), "&cNo Protections", List.of("&7There is nothing to show in this view.")));
            }
            addPageControls(inventory, shownPage, pages);
            // The records are stored in the state so a click maps its slot back to the record this
            // page drew, even if the player's protections change before the click.
            show(player, inventory, new MenuRuntimeState(MenuType.PROTECTION_LIST, shownPage, 1, mode, records, null, null, List.of(), List.of(), null));
        });
    }

    public void openCurrentProtectionMenu(Player player) {
        currentProtection(player).ifPresent(reference -> openDetailsMenu(player, reference, null, 1));
    }

    public void openCurrentRulesMenu(Player player) {
        if (!protectionManager.hasStateFlagSupport()) {
            refuse(player, "rules.unavailable", Map.of());
            return;
        }
        currentProtection(player).ifPresent(reference -> openRulesMenu(player, reference, 1, null, null, 1));
    }

    public void openCurrentAccessListMenu(Player player, AccessListType accessListType) {
        Optional<ProtectionReference> reference = currentProtection(player);
        if (reference.isEmpty()) {
            return;
        }
        // Opening the lists from a command needs the same management right that the details menu
        // requires before it draws the member and owner buttons.
        if (!protectionManager.canManageProtection(player, reference.get())) {
            refuse(player, "general.no-manage-access", Map.of());
            return;
        }
        openAccessListMenu(player, reference.get(), accessListType, 1, null, 1);
    }

    /**
     * Called off the main thread. Takes the line when the player was asked for a new name and hands
     * the rename to the main thread.
     */
    public boolean handleChatInput(Player player, String message) {
        // remove is atomic on the concurrent map, so only one chat line can take a given prompt,
        // even when two lines arrive together.
        PendingChatInput pendingInput = pendingInputs.remove(player.getUniqueId());
        if (pendingInput == null) {
            return false;
        }
        // Renaming and messaging happen on the main thread; returning true tells the caller this
        // line was the answer to the prompt.
        plugin.getServer().getScheduler().runTask(plugin, () -> completeChatInput(player, pendingInput, message));
        return true;
    }

    /**
     * Drops everything held for the player; a scheduled warm-up teleport also has its task
     * cancelled.
     */
    public void clearPlayerSession(UUID playerUuid) {
        menuStates.remove(playerUuid);
        confirmations.remove(playerUuid);
        pendingInputs.remove(playerUuid);
        cancelTeleport(playerUuid);
    }

    /**
     * Menus are closed first; any close handling scheduled by that later finds the maps already
     * empty.
     */
    public void clearAll() {
        closeOpenMenus();
        pendingTeleports.values().forEach(pendingTeleport -> pendingTeleport.task().cancel());
        pendingTeleports.clear();
        menuStates.clear();
        confirmations.clear();
        pendingInputs.clear();
    }

    /**
     * Only closes open plugin menus; their states are then dropped by the close handling, while
     * rename prompts and warm-ups stay.
     */
    public void reload() {
        closeOpenMenus();
    }

    public boolean isPluginMenu(Inventory inventory) {
        // A menu is recognised only by the class of its holder, which createMenu sets, not by its
        // title.
        return inventory != null && inventory.getHolder() instanceof MenuHolder;
    }

    public void handleInventoryClick(InventoryClickEvent event) {
        if (!isPluginMenu(event.getInventory())) {
            return;
        }
        // The click is cancelled before any other check, so no item can be taken from or placed
        // into a plugin menu, even when the click leads to nothing.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        MenuRuntimeState state = menuStates.get(player.getUniqueId());
        ItemStack clickedItem = event.getCurrentItem();
        int slot = event.getRawSlot();
        // Raw slots at or past the menu size belong to the player's own inventory below. Empty
        // slots are ignored, so a button that was not drawn, such as a missing Previous arrow,
        // cannot be clicked.
        if (state == null || slot < 0 || slot >= event.getInventory().getSize() || clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }

        // The click sound plays only for clicks that reach a handler.
        playSound(player, "click");
        switch (state.type()) {
            case MAIN -> handleMainClick(player, slot);
            case PROTECTION_LIST -> handleListClick(player, state, slot);
            case PROTECTION_DETAILS -> handleDetailsClick(player, state, slot);
            // Only the rules menu looks at the mouse button: a right click on the preset item
            // applies the preset.
            case FLAGS -> handleRulesClick(player, state, slot, event.isRightClick());
            case ACCESS_LIST -> handleAccessListClick(player, state, slot);
            case PLAYER_PICKER -> handlePickerClick(player, state, slot);
            case CONFIRMATION -> handleConfirmationClick(player, state, slot);
        }
    }

    /**
     * Runs a tick after a plugin menu closed. The state stays when another plugin menu was opened
     * in its place.
     */
    public void handleInventoryClose(Player player) {
        // If the close came from opening another plugin menu, that menu is now the top inventory
        // and its fresh state must stay.
        InventoryView view = player.getOpenInventory();
        if (view != null && isPluginMenu(view.getTopInventory())) {
            return;
        }
        menuStates.remove(player.getUniqueId());
        // pendingInputs is left alone, so a rename prompt, which closes the menu itself, still
        // takes the next chat line.
        confirmations.remove(player.getUniqueId());
    }

    /**
     * Moving to another block cancels a waiting teleport.
     */
    public void handlePlayerMove(Player player, Location to) {
        PendingTeleport pendingTeleport = pendingTeleports.get(player.getUniqueId());
        // sameBlock compares world and block coordinates, so turning the head or moving inside the
        // same block keeps the warm-up, while a change of world cancels it.
        if (pendingTeleport == null || to == null || sameBlock(pendingTeleport.origin(), to)) {
            return;
        }
        cancelTeleport(player.getUniqueId());
        refuse(player, "teleport.cancelled-moved", Map.of());
    }

    private void handleMainClick(Player player, int slot) {
        switch (slot) {
            case 10 -> openProtectionListMenu(player, ProtectionListMode.ALL, 1);
            case 12 -> openProtectionListMenu(player, ProtectionListMode.OWNED, 1);
            case 14 -> openProtectionListMenu(player, ProtectionListMode.MEMBER, 1);
            case 16 -> openProtectionListMenu(player, ProtectionListMode.HOMES, 1);
            case 22 -> openCurrentProtectionMenu(player);
            default -> {
            }
        }
    }

    private void handleListClick(Player player, MenuRuntimeState state, int slot) {
        switch (slot) {
            // The control slots 45 to 53 lie outside CONTENT_SLOTS, so the default branch sees
            // only content slots; entryAt returns null for an empty one.
            case PREVIOUS_SLOT -> openProtectionListMenu(player, state.listMode(), state.page() - 1);
            case NEXT_SLOT -> openProtectionListMenu(player, state.listMode(), state.page() + 1);
            case BACK_SLOT -> openMainMenu(player);
            default -> {
                ProtectionRecord record = entryAt(state.protections(), state.page(), slot, CONTENT_SLOTS);
                if (record != null) {
                    openDetailsMenu(player, record.reference(), state.listMode(), state.page());
                }
            }
        }
    }

    /**
     * listMode and returnPage name the list page the menu came from; a null listMode means it was
     * opened through a command, and its back button leads to the main menu.
     */
    private void openDetailsMenu(Player player, ProtectionReference reference, ProtectionListMode listMode, int returnPage) {
        // With no details the method stops after the message, and whatever menu is open stays
        // open.
        Optional<ProtectionDetails> optionalDetails = protectionManager.getProtectionDetails(player, reference);
        if (optionalDetails.isEmpty()) {
            refuse(player, "general.protection-invalid", Map.of());
            return;
        }

        ProtectionDetails details = optionalDetails.get();
        // A ProtectionRecord is built from the details only to reuse protectionPlaceholders; the
        // stone coordinates are added on top, which is why the map is copied into a mutable
        // HashMap.
        Map<String, String> placeholders = new HashMap<>(protectionPlaceholders(new ProtectionRecord(
                reference, details.displayName(), details.type(), details.iconMaterial(), details.sizeX(), details.sizeZ(), details.area(),
                details.membersCount(), details.ownersCount(), details.homeAvailable(), details.hidden(), details.relationship())));
        placeholders.put("%x%", String.valueOf(details.blockX()));
        placeholders.put("%y%", String.valueOf(details.blockY()));
        placeholders.put("%z%", String.valueOf(details.blockZ()));

        Inventory inventory = createMenu(SMALL_MENU_SIZE, text("menus.details.title", placeholders, "%protection_name%"));
        inventory.setItem(4, item(details.iconMaterial(), "menus.details.info", placeholders, "&a%protection_name%", List.of(
                "&7World: &f%world_name% &7ID: &f%region_id%",
                "&7Type: &f%type%",
                "&7Stone: &f%x%, %y%, %z%",
                "&7Size: &f%size_x% x %size_z% &7(%area% blocks)",
                "&7Owners: &f%owners_count% &7Members: &f%members_count%",
                "&7Home: &f%home% &7Hidden: &f%hidden%",
                "&7Your role: &f%role%")));
        inventory.setItem(10, item(Material.ENDER_PEARL, "menus.details.teleport", placeholders, "&aTeleport", List.of("&7Teleport to this protection.")));
        // Buttons 11 to 15 are drawn only for players who may manage the protection; since clicks
        // on empty slots are dropped, their handlers run only when the buttons are drawn.
        if (protectionManager.canManageProtection(player, reference)) {
            inventory.setItem(11, item(Material.RED_BED, "menus.details.set-home", placeholders, "&aSet Home", List.of("&7Make the spot you stand on", "&7the home of this protection.")));
            inventory.setItem(12, item(Material.NAME_TAG, "menus.details.rename", placeholders, "&aRename", List.of("&7Type the new name in chat.")));
            inventory.setItem(13, details.hidden()
                    ? item(Material.GRAY_DYE, "menus.details.show", placeholders, "&aShow the Stone", List.of("&7The stone is hidden. Click to show it."))
                    : item(Material.LIME_DYE, "menus.details.hide", placeholders, "&aHide the Stone", List.of("&7The stone is visible. Click to hide it.")));
            inventory.setItem(14, item(Material.PLAYER_HEAD, "menus.details.members", placeholders, "&aMembers", List.of("&7%members_count% member(s)")));
            inventory.setItem(15, item(Material.DIAMOND, "menus.details.owners", placeholders, "&aOwners", List.of("&7%owners_count% owner(s)")));
        }
        inventory.setItem(16, item(Material.WRITABLE_BOOK, "menus.details.rules", placeholders, "&aRules", List.of("&7Change what is allowed here.")));
        inventory.setItem(DETAILS_BACK_SLOT, backItem());
        // listMode and returnPage are passed along unchanged so that Back can later return to the
        // same list page.
        show(player, inventory, new MenuRuntimeState(MenuType.PROTECTION_DETAILS, 1, returnPage, listMode, List.of(), reference, null, List.of(), List.of(), null));
    }

    private void handleDetailsClick(Player player, MenuRuntimeState state, int slot) {
        ProtectionReference reference = state.selectedProtection();
        switch (slot) {
            case 10 -> startTeleport(player, reference);
            case 11 -> {
                // Reopening redraws the info item so that its Home line shows the new value.
                if (protectionManager.setProtectionHome(player, reference)) {
                    succeed(player, "home.set", Map.of());
                    openDetailsMenu(player, reference, state.listMode(), state.returnPage());
                } else {
                    refuse(player, "home.refused", Map.of());
                }
            }
            case 12 -> {
                // The menu closes so the player can type; the close listener drops the menu state
                // a tick later, while the pending input stays for handleChatInput.
                player.closeInventory();
                pendingInputs.put(player.getUniqueId(), new PendingChatInput(PendingChatAction.RENAME_PROTECTION, reference));
                messageManager.send(player, "rename.prompt", Map.of("%cancel_word%", CANCEL_WORD));
            }
            case 13 -> {
                // The Optional holds the new hidden state, and empty means the toggle did not
                // happen; reopening swaps the dye between Show and Hide.
                Optional<Boolean> hidden = protectionManager.toggleProtectionHidden(player, reference);
                if (hidden.isEmpty()) {
                    refuse(player, "hidden.failed", Map.of());
                    return;
                }
                succeed(player, hidden.get() ? "hidden.hidden" : "hidden.shown", Map.of());
                openDetailsMenu(player, reference, state.listMode(), state.returnPage());
            }
            case 14, 15 -> {
                AccessListType accessListType = slot == 14 ? AccessListType.MEMBERS : AccessListType.OWNERS;
                boolean allowed = accessListType == AccessListType.MEMBERS
                        ? permissionManager.hasMembersListPermission(player)
                        : permissionManager.hasOwnersListPermission(player);
                if (allowed) {
                    openAccessListMenu(player, reference, accessListType, 1, state.listMode(), state.returnPage());
                } else {
                    // A missing list permission only plays the failure sound, with no message.
                    playSound(player, "failure");
                }
            }
            case 16 -> {
                // The permission is checked before rule support, so a player without it hears the
                // sound and gets no message, whatever the support.
                if (!permissionManager.hasFlagsPermission(player)) {
                    playSound(player, "failure");
                } else if (!protectionManager.hasStateFlagSupport()) {
                    refuse(player, "rules.unavailable", Map.of());
                } else {
                    openRulesMenu(player, reference, 1, null, state.listMode(), state.returnPage());
                }
            }
            case DETAILS_BACK_SLOT -> {
                if (state.listMode() == null) {
                    openMainMenu(player);
                } else {
                    openProtectionListMenu(player, state.listMode(), state.returnPage());
                }
            }
            default -> {
            }
        }
    }

    /**
     * A new teleport replaces a waiting one. With no warm-up the player is teleported at once.
     */
    private void startTeleport(Player player, ProtectionReference reference) {
        // Permission and target are checked before the menu closes, so a refusal leaves the
        // details menu open.
        if (!permissionManager.hasTeleportPermission(player)) {
            playSound(player, "failure");
            return;
        }
        Optional<Location> target = protectionManager.getTeleportLocation(player, reference);
        if (target.isEmpty()) {
            refuse(player, "teleport.no-location", Map.of());
            return;
        }

        player.closeInventory();
        UUID playerUuid = player.getUniqueId();
        // Any earlier warm-up is cancelled before either branch, so at most one teleport per
        // player is ever waiting.
        cancelTeleport(playerUuid);
        // The warm-up in seconds comes from the main config and defaults to 3; zero or a negative
        // value teleports at once.
        int warmupSeconds = configManager.getMainConfig().getInt("settings.gui-teleport-warmup-seconds", 3);
        if (warmupSeconds <= 0) {
            teleport(player, target.get());
            return;
        }

        // The task removes its own entry first, so a later move finds no pending teleport; the
        // online check covers a logout during the warm-up.
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingTeleports.remove(playerUuid);
            if (player.isOnline()) {
                teleport(player, target.get());
            }
        }, warmupSeconds * 20L);
        // The origin is where the player stood when the warm-up began; handlePlayerMove compares
        // every later move against it.
        pendingTeleports.put(playerUuid, new PendingTeleport(task, player.getLocation()));
        messageManager.send(player, "teleport.warmup-started", Map.of("%seconds%", String.valueOf(warmupSeconds)));
    }

    private void teleport(Player player, Location target) {
        // teleport returns false when the server refuses the move, and that is reported like a
        // missing target.
        if (player.teleport(target)) {
            playSound(player, "teleport");
            messageManager.send(player, "teleport.success");
        } else {
            refuse(player, "teleport.no-location", Map.of());
        }
    }

    /**
     * With no pending teleport for the player, this does nothing.
     */
    private void cancelTeleport(UUID playerUuid) {
        PendingTeleport pendingTeleport = pendingTeleports.remove(playerUuid);
        if (pendingTeleport != null) {
            pendingTeleport.task().cancel();
        }
    }

    private void completeChatInput(Player player, PendingChatInput pendingInput, String message) {
        // The player may have left between sending the chat line and this task running on the main
        // thread.
        if (!player.isOnline()) {
            return;
        }
        if (message.trim().equalsIgnoreCase(CANCEL_WORD)) {
            messageManager.send(player, "rename.cancelled");
            return;
        }

        // The untrimmed line goes to renameProtection; only the %name% placeholder uses the
        // trimmed text.
        ProtectionManager.RenameResult result = protectionManager.renameProtection(player, pendingInput.reference(), message);
        // Each rename result maps to its own message path; only SUCCESS gets the success sound.
        String path = switch (result) {
            case SUCCESS -> "rename.success";
            case INVALID -> "rename.invalid";
            case ALREADY_USED -> "rename.already-used";
            case UNCHANGED -> "rename.unchanged";
            case FAILED -> "rename.failed";
        };
        Map<String, String> placeholders = Map.of("%name%", message.trim());
        if (result == ProtectionManager.RenameResult.SUCCESS) {
            succeed(player, path, placeholders);
        } else {
            refuse(player, path, placeholders);
        }
    }

    /**
     * presetId is the preset the preset item shows; null or an unknown id shows the default one.
     */
    private void openRulesMenu(Player player, ProtectionReference reference, int page, String presetId, ProtectionListMode listMode, int returnPage) {
        List<ProtectionRuleEntry> entries = protectionManager.getProtectionRuleEntries(player, reference);
        // ruleSlots has one slot fewer when the preset item takes a content slot, so page counts
        // and entry positions must use it, not CONTENT_SLOTS.
        List<Integer> slots = ruleSlots();
        int pages = pageCount(entries.size(), slots.size());
        int shownPage = Math.min(Math.max(page, 1), pages);
        // The shown id, not the requested one, is stored in the state, so the next left click
        // cycles on from the preset actually drawn.
        String shownPresetId = protectionRuleManager.getPreset(presetId).isPresent() ? presetId : protectionRuleManager.getDefaultPresetId();

        Inventory inventory = createMenu(PAGED_MENU_SIZE, text("menus.rules.title", pagePlaceholders(shownPage, pages), "Rules (%page%/%pages%)"));
        fillPage(inventory, entries, shownPage, slots, this::ruleItem);
        if (entries.isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.BARRIER, "menus.rules.empty", Map.of(), "&cNo Rules", List.of("&7There are no rules you can see here.")));
        }
        addPageControls(inventory, shownPage, pages);
        int presetSlot = protectionRuleManager.getPresetSlot();
        // The preset item is set after the page controls, so it takes their place if its slot is
        // one of theirs; a slot of 54 or more is not drawn at all.
        if (protectionRuleManager.isPresetApplicationEnabled() && presetSlot < PAGED_MENU_SIZE) {
            protectionRuleManager.getPreset(shownPresetId).ifPresent(preset -> inventory.setItem(presetSlot, presetItem(preset)));
        }
        // The rule entries are kept in the state so that a click maps back to the entry this page
        // drew.
        show(player, inventory, new MenuRuntimeState(MenuType.FLAGS, shownPage, returnPage, listMode, List.of(), reference, null, List.of(), entries, shownPresetId));
    }

    /**
     * The lore is built from the definition's coloured description, then the translated state
     * lines, then either the click hint or the lock reason.
     */
    private ItemStack ruleItem(ProtectionRuleEntry entry) {
        ProtectionRuleDefinition definition = entry.definition();
        Map<String, String> placeholders = Map.of(
                "%rule_name%", definition.displayName(),
                "%rule_state%", protectionManager.translateRuleState(entry.currentState()),
                "%reason%", entry.lockedReason());
        List<String> lore = new ArrayList<>(definition.description().stream().map(ColorUtil::colorize).toList());
        lore.addAll(translationManager.getList("menus.rules.rule.state", placeholders, List.of("", "&7State: &f%rule_state%")));
        lore.addAll(entry.editable()
                ? translationManager.getList("menus.rules.rule.editable", placeholders, List.of("&eClick to change."))
                : translationManager.getList("menus.rules.rule.locked", placeholders, List.of("&c%reason%")));
        ItemStack item = named(new ItemStack(definition.material()), text("menus.rules.rule.name", placeholders, "%rule_name%"), lore);
        ItemMeta meta = item.getItemMeta();
        // The item glows for any rule state other than INHERIT.
        ItemGlowUtil.applyGlow(meta, entry.currentState() != ProtectionRuleState.INHERIT);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack presetItem(ProtectionRulePreset preset) {
        Map<String, String> placeholders = Map.of("%preset_name%", preset.displayName());
        List<String> lore = new ArrayList<>(preset.description().stream().map(ColorUtil::colorize).toList());
        lore.addAll(translationManager.getList("menus.rules.preset.states-header", placeholders, List.of("", "&7Sets:")));
        // The lines follow the order of the visible definitions and list only rules the preset
        // gives a state; rules that are not visible are left out even if the preset sets them.
        for (ProtectionRuleDefinition definition : protectionRuleManager.getVisibleDefinitions()) {
            ProtectionRuleState state = preset.states().get(definition.id());
            if (state != null) {
                lore.add(text("menus.rules.preset.state-line", Map.of("%rule_name%", definition.displayName(), "%rule_state%", protectionManager.translateRuleState(state)), "&8- &f%rule_name%&7: %rule_state%"));
            }
        }
        lore.addAll(translationManager.getList("menus.rules.preset.hint", placeholders, List.of("", "&eLeft click: next preset", "&eRight click: apply this preset")));
        return named(new ItemStack(preset.material()), text("menus.rules.preset.name", placeholders, "&bPreset: %preset_name%"), lore);
    }

    private void handleRulesClick(Player player, MenuRuntimeState state, int slot, boolean rightClick) {
        ProtectionReference reference = state.selectedProtection();
        // The preset check comes before the switch, so if the preset slot equals a control slot,
        // the preset handling takes that click.
        if (slot == protectionRuleManager.getPresetSlot() && protectionRuleManager.isPresetApplicationEnabled()) {
            if (rightClick) {
                applyPreset(player, state);
            } else {
                // A left click only moves the shown preset on and redraws the menu; nothing
                // changes on the protection.
                openRulesMenu(player, reference, state.page(), protectionRuleManager.getNextPresetId(state.rulePresetId()), state.listMode(), state.returnPage());
            }
            return;
        }

        switch (slot) {
            case PREVIOUS_SLOT -> openRulesMenu(player, reference, state.page() - 1, state.rulePresetId(), state.listMode(), state.returnPage());
            case NEXT_SLOT -> openRulesMenu(player, reference, state.page() + 1, state.rulePresetId(), state.listMode(), state.returnPage());
            case BACK_SLOT -> openDetailsMenu(player, reference, state.listMode(), state.returnPage());
            default -> {
                // ruleSlots is used again so that the slot-to-entry mapping matches the one
                // fillPage used in openRulesMenu.
                ProtectionRuleEntry entry = entryAt(state.ruleEntries(), state.page(), slot, ruleSlots());
                if (entry == null) {
                    return;
                }
                // On success the menu reopens on the same page with the same preset, so the rule
                // shows its new state.
                ProtectionManager.RuleChangeResult result = protectionManager.cycleProtectionRule(player, reference, entry.definition().id());
                if (result.succeeded()) {
                    succeed(player, "rules.changed", Map.of("%rule_name%", entry.definition().displayName(), "%rule_state%", protectionManager.translateRuleState(result.newState())));
                    openRulesMenu(player, reference, state.page(), state.rulePresetId(), state.listMode(), state.returnPage());
                } else if (result.locked()) {
                    refuse(player, "rules.locked", Map.of("%reason%", result.lockedReason()));
                } else {
                    refuse(player, "rules.failed", Map.of("%rule_name%", entry.definition().displayName()));
                }
            }
        }
    }

    private void applyPreset(Player player, MenuRuntimeState state) {
        String presetPermission = protectionRuleManager.getPresetPermission();
        // A blank preset permission means no extra node is needed; otherwise the node or the
        // silent admin check must pass.
        if (!presetPermission.isBlank() && !player.hasPermission(presetPermission) && !permissionManager.hasAdminPermissionSilently(player)) {
            refuse(player, "general.no-permission", Map.of());
            return;
        }

        ProtectionManager.RulePresetApplyResult result = protectionManager.applyProtectionRulePreset(player, state.selectedProtection(), state.rulePresetId());
        // The preset name falls back to the raw id when the preset can no longer be found.
        Map<String, String> placeholders = Map.of(
                "%preset_name%", protectionRuleManager.getPreset(state.rulePresetId()).map(ProtectionRulePreset::displayName).orElse(String.valueOf(state.rulePresetId())),
                "%applied_count%", String.valueOf(Math.max(0, result.appliedCount())),
                "%blocked_count%", String.valueOf(result.blockedCount()),
                "%unsupported_count%", String.valueOf(result.unsupportedCount()));
        // The first matching outcome wins, checked in this order: failed, partial, any applied,
        // blocked, and otherwise unavailable.
        if (result.failed()) {
            refuse(player, "presets.failed", placeholders);
        } else if (result.partial()) {
            succeed(player, "presets.partial", placeholders);
        } else if (result.appliedAny()) {
            succeed(player, "presets.applied", placeholders);
        } else if (result.blocked()) {
            refuse(player, "presets.blocked", placeholders);
        } else {
            refuse(player, "presets.unavailable", placeholders);
        }
        // The menu reopens whatever the outcome, so any changed rule states show at once.
        openRulesMenu(player, state.selectedProtection(), state.page(), state.rulePresetId(), state.listMode(), state.returnPage());
    }

    private void openAccessListMenu(Player player, ProtectionReference reference, AccessListType accessListType, int page, ProtectionListMode listMode, int returnPage) {
        List<PlayerEntry> entries = protectionManager.getAccessEntries(player, reference, accessListType);
        int pages = pageCount(entries.size(), CONTENT_SLOTS.size());
        int shownPage = Math.min(Math.max(page, 1), pages);
        boolean owners = accessListType == AccessListType.OWNERS;
        // These silent checks only decide what is drawn, the remove hint and the Add button; the
        // click handlers check again through hasAccessPermission.
        boolean mayRemove = permissionManager.hasAnyPermissionSilently(player,
                owners ? permissionManager.getOwnersRemovePermission() : permissionManager.getMembersRemovePermission());
        boolean mayAdd = permissionManager.hasAnyPermissionSilently(player,
                owners ? permissionManager.getOwnersAddPermission() : permissionManager.getMembersAddPermission());

        Inventory inventory = createMenu(PAGED_MENU_SIZE, owners
                ? text("menus.access.owners-title", pagePlaceholders(shownPage, pages), "Owners (%page%/%pages%)")
                : text("menus.access.members-title", pagePlaceholders(shownPage, pages), "Members (%page%/%pages%)"));
        fillPage(inventory, entries, shownPage, CONTENT_SLOTS, entry -> {
            Map<String, String> placeholders = Map.of("%player_name%", entry.name(), "%status%", onlineStatus(entry));
            List<String> lore = new ArrayList<>(translationManager.getList("menus.access.entry.lore", placeholders, List.of("&7%status%")));
            if (mayRemove) {
                lore.addAll(translationManager.getList("menus.access.entry.remove-hint", placeholders, List.of("", "&cClick to remove")));
            }
            // head sets the skull owner from the entry's UUID on the named player-head item.
            return head(entry.uuid(), named(new ItemStack(Material.PLAYER_HEAD), text("menus.access.entry.name", placeholders, "&a%player_name%"), lore));
        });
        if (entries.isEmpty()) {
            inventory.setItem(EMPTY_SLOT, owners
                    ? item(Material.BARRIER, "menus.access.owners-empty", Map.of(), "&cNo Owners", List.of("&7This protection has no owners to show."))
                    : item(Material.BARRIER, "menus.access.members-empty", Map.of(), "&cNo Members", List.of("&7This protection has no members yet.")));
        }
        addPageControls(inventory, shownPage, pages);
        if (mayAdd) {
            inventory.setItem(ADD_SLOT, owners
                    ? item(Material.EMERALD, "menus.access.add-owner", Map.of(), "&aAdd an Owner", List.of("&7Pick an online player."))
                    : item(Material.EMERALD, "menus.access.add-member", Map.of(), "&aAdd a Member", List.of("&7Pick an online player.")));
        }
        // The entries are kept in the state so that a click maps back to the player this page
        // drew.
        show(player, inventory, new MenuRuntimeState(MenuType.ACCESS_LIST, shownPage, returnPage, listMode, List.of(), reference, accessListType, entries, List.of(), null));
    }

    private void handleAccessListClick(Player player, MenuRuntimeState state, int slot) {
        ProtectionReference reference = state.selectedProtection();
        AccessListType accessListType = state.accessListType();
        switch (slot) {
            case PREVIOUS_SLOT -> openAccessListMenu(player, reference, accessListType, state.page() - 1, state.listMode(), state.returnPage());
            case NEXT_SLOT -> openAccessListMenu(player, reference, accessListType, state.page() + 1, state.listMode(), state.returnPage());
            case BACK_SLOT -> openDetailsMenu(player, reference, state.listMode(), state.returnPage());
            // ADD_SLOT holds an item only when mayAdd was true, and the permission is checked
            // again at click time.
            case ADD_SLOT -> {
                if (hasAccessPermission(player, accessListType, true)) {
                    openPlayerPicker(player, reference, accessListType, 1, state.listMode(), state.returnPage());
                }
            }
            default -> {
                PlayerEntry entry = entryAt(state.playerEntries(), state.page(), slot, CONTENT_SLOTS);
                if (entry == null || !hasAccessPermission(player, accessListType, false)) {
                    return;
                }
                // Removal goes through a confirmation menu; state.page() is kept in the context so
                // that Confirm or Cancel returns to this access list page.
                ConfirmationAction action = accessListType == AccessListType.OWNERS ? ConfirmationAction.REMOVE_OWNER : ConfirmationAction.REMOVE_MEMBER;
                openConfirmation(player, new ConfirmationContext(action, reference, accessListType, entry.uuid(), entry.name(), state.page()), state.listMode(), state.returnPage());
            }
        }
    }

    private void openPlayerPicker(Player player, ProtectionReference reference, AccessListType accessListType, int page, ProtectionListMode listMode, int returnPage) {
        List<PlayerEntry> candidates = protectionManager.getAvailablePlayersForAccess(player, reference, accessListType);
        int pages = pageCount(candidates.size(), CONTENT_SLOTS.size());
        int shownPage = Math.min(Math.max(page, 1), pages);
        boolean owners = accessListType == AccessListType.OWNERS;

        Inventory inventory = createMenu(PAGED_MENU_SIZE, owners
                ? text("menus.picker.owners-title", pagePlaceholders(shownPage, pages), "Add an Owner (%page%/%pages%)")
                : text("menus.picker.members-title", pagePlaceholders(shownPage, pages), "Add a Member (%page%/%pages%)"));
        fillPage(inventory, candidates, shownPage, CONTENT_SLOTS, entry -> head(entry.uuid(),
                item(Material.PLAYER_HEAD, "menus.picker.entry", Map.of("%player_name%", entry.name()), "&a%player_name%", List.of("&eClick to add"))));
        if (candidates.isEmpty()) {
            inventory.setItem(EMPTY_SLOT, item(Material.BARRIER, "menus.picker.empty", Map.of(), "&cNobody to Add", List.of("&7No other online player can be added.")));
        }
        addPageControls(inventory, shownPage, pages);
        show(player, inventory, new MenuRuntimeState(MenuType.PLAYER_PICKER, shownPage, returnPage, listMode, List.of(), reference, accessListType, candidates, List.of(), null));
    }

    private void handlePickerClick(Player player, MenuRuntimeState state, int slot) {
        ProtectionReference reference = state.selectedProtection();
        AccessListType accessListType = state.accessListType();
        switch (slot) {
            case PREVIOUS_SLOT -> openPlayerPicker(player, reference, accessListType, state.page() - 1, state.listMode(), state.returnPage());
            case NEXT_SLOT -> openPlayerPicker(player, reference, accessListType, state.page() + 1, state.listMode(), state.returnPage());
            // Back always returns to page 1 of the access list, not to the page the picker was
            // opened from.
            case BACK_SLOT -> openAccessListMenu(player, reference, accessListType, 1, state.listMode(), state.returnPage());
            default -> {
                PlayerEntry entry = entryAt(state.playerEntries(), state.page(), slot, CONTENT_SLOTS);
                if (entry == null || !hasAccessPermission(player, accessListType, true)) {
                    return;
                }
                // After an add attempt, successful or not, the access list reopens on page 1 so
                // the result can be seen.
                ProtectionManager.AccessMutationResult result = protectionManager.addAccessEntryDetailed(player, reference, accessListType, entry.uuid());
                sendAccessResult(player, accessListType, true, result.status(), entry.name());
                openAccessListMenu(player, reference, accessListType, 1, state.listMode(), state.returnPage());
            }
        }
    }

    private void openConfirmation(Player player, ConfirmationContext context, ProtectionListMode listMode, int returnPage) {
        Map<String, String> placeholders = Map.of(
                "%player_name%", context.targetName(),
                "%access_label_lower%", accessLabel(context.accessListType(), true));
        Inventory inventory = createMenu(SMALL_MENU_SIZE, text("menus.confirm.title", placeholders, "Remove %player_name%?"));
        inventory.setItem(CONFIRM_SLOT, item(Material.LIME_CONCRETE, "menus.confirm.confirm", placeholders, "&aConfirm", List.of("&7Remove %player_name% from the %access_label_lower%.")));
        inventory.setItem(CONFIRM_TARGET_SLOT, head(context.targetUuid(),
                item(Material.PLAYER_HEAD, "menus.confirm.target", placeholders, "&e%player_name%", List.of("&7One of the %access_label_lower%."))));
        inventory.setItem(CANCEL_SLOT, item(Material.RED_CONCRETE, "menus.confirm.cancel", placeholders, "&cCancel", List.of("&7Keep %player_name%.")));
        // The context is stored before show replaces the menu state, so the confirmation click
        // finds both.
        confirmations.put(player.getUniqueId(), context);
        show(player, inventory, new MenuRuntimeState(MenuType.CONFIRMATION, 1, returnPage, listMode, List.of(), context.reference(), context.accessListType(), List.of(), List.of(), null));
    }

    private void handleConfirmationClick(Player player, MenuRuntimeState state, int slot) {
        if (slot != CONFIRM_SLOT && slot != CANCEL_SLOT) {
            return;
        }
        // The context is taken out first, so a second click before the menu changes finds none and
        // does nothing.
        ConfirmationContext context = confirmations.remove(player.getUniqueId());
        if (context == null) {
            return;
        }
        if (slot == CONFIRM_SLOT) {
            ProtectionManager.AccessMutationResult result = protectionManager.removeAccessEntryDetailed(player, context.reference(), context.accessListType(), context.targetUuid());
            sendAccessResult(player, context.accessListType(), false, result.status(), context.targetName());
        }
        // context.returnPage() is the access list page the removal started from, while
        // state.returnPage() is still the protection list page for the Back chain; Cancel only
        // reopens the list.
        openAccessListMenu(player, context.reference(), context.accessListType(), context.returnPage(), state.listMode(), state.returnPage());
    }

    /**
     * The same messages GUI4PSCommand sends for an access change.
     */
    private void sendAccessResult(Player player, AccessListType accessListType, boolean adding, ProtectionManager.AccessMutationStatus status, String targetName) {
        Map<String, String> placeholders = Map.of("%player_name%", targetName, "%access_label%", accessLabel(accessListType, false));
        boolean owners = accessListType == AccessListType.OWNERS;
        // Each status sends its own message; the owner or member and add or remove choice only
        // matters for SUCCESS.
        switch (status) {
            case SUCCESS -> succeed(player, owners
                    ? (adding ? "access.owner-added" : "access.owner-removed")
                    : (adding ? "access.member-added" : "access.member-removed"), placeholders);
            case NO_MANAGE_ACCESS -> refuse(player, "general.no-manage-access", Map.of());
            case LAST_OWNER_PROTECTED -> refuse(player, "access.last-owner-protected", Map.of());
            case ALREADY_OWNER -> refuse(player, "access.already-owner", placeholders);
            case ALREADY_MEMBER -> refuse(player, "access.already-member", placeholders);
            case NOT_OWNER -> refuse(player, "access.not-owner", placeholders);
            case NOT_MEMBER -> refuse(player, "access.not-member", placeholders);
            case FAILED -> refuse(player, "access.action-failed", placeholders);
        }
    }

    /**
     * The checks that send general.no-permission when they fail.
     */
    private boolean hasAccessPermission(Player player, AccessListType accessListType, boolean adding) {
        boolean allowed = switch (accessListType) {
            case MEMBERS -> adding ? permissionManager.hasMembersAddPermission(player) : permissionManager.hasMembersRemovePermission(player);
            case OWNERS -> adding ? permissionManager.hasOwnersAddPermission(player) : permissionManager.hasOwnersRemovePermission(player);
        };
        if (!allowed) {
            playSound(player, "failure");
        }
        return allowed;
    }

    private String accessLabel(AccessListType accessListType, boolean lowerCase) {
        String path = switch (accessListType) {
            case MEMBERS -> lowerCase ? "commands.access-labels.members-lower" : "commands.access-labels.members";
            case OWNERS -> lowerCase ? "commands.access-labels.owners-lower" : "commands.access-labels.owners";
        };
        // A blank configured label falls back to the built-in English word.
        String value = messageManager.get(path);
        if (!value.isBlank()) {
            return value;
        }
        return switch (accessListType) {
            case MEMBERS -> lowerCase ? "members" : "Members";
            case OWNERS -> lowerCase ? "owners" : "Owners";
        };
    }

    private Optional<ProtectionReference> currentProtection(Player player) {
        // The "no protection here" message is sent here, so callers only need ifPresent.
        Optional<ProtectionReference> reference = protectionManager.getCurrentProtection(player);
        if (reference.isEmpty()) {
            refuse(player, "general.no-protection-here", Map.of());
        }
        return reference;
    }

    private void closeOpenMenus() {
        // Only players whose top inventory is a plugin menu have it closed; other open inventories
        // stay.
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            if (view != null && isPluginMenu(view.getTopInventory())) {
                player.closeInventory();
            }
        }
    }

    private Inventory createMenu(int size, String title) {
        // The holder is needed to create the inventory and must return that same inventory, so its
        // field is filled right after creation.
        MenuHolder holder = new MenuHolder();
        holder.inventory = Bukkit.createInventory(holder, size, title);
        return holder.inventory;
    }

    /**
     * The state is stored before the inventory opens, because opening closes the previous menu.
     */
    private void show(Player player, Inventory inventory, MenuRuntimeState state) {
        menuStates.put(player.getUniqueId(), state);
        player.openInventory(inventory);
    }

    /**
     * Previous appears only after page 1 and Next only before the last page, so page 1 of 1 draws
     * only Back; each arrow's %page% is the page it leads to.
     */
    private void addPageControls(Inventory inventory, int page, int pages) {
        if (page > 1) {
            inventory.setItem(PREVIOUS_SLOT, item(Material.ARROW, "menus.common.previous", Map.of("%page%", String.valueOf(page - 1)), "&ePrevious Page", List.of("&7Go to page %page%.")));
        }
        if (page < pages) {
            inventory.setItem(NEXT_SLOT, item(Material.ARROW, "menus.common.next", Map.of("%page%", String.valueOf(page + 1)), "&eNext Page", List.of("&7Go to page %page%.")));
        }
        inventory.setItem(BACK_SLOT, backItem());
    }

    private ItemStack backItem() {
        return item(Material.OAK_DOOR, "menus.common.back", Map.of(), "&cBack", List.of("&7Go back."));
    }

    private ItemStack item(Material material, String path, Map<String, String> placeholders, String name, List<String> lore) {
        // The name and lore are looked up at path.name and path.lore, with the given name and lore
        // as fallbacks.
        return named(new ItemStack(material), text(path + ".name", placeholders, name), translationManager.getList(path + ".lore", placeholders, lore));
    }

    private ItemStack named(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack head(UUID playerUuid, ItemStack item) {
        // Only skull items get an owner; any other item is returned unchanged.
        if (item.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(playerUuid));
            item.setItemMeta(meta);
        }
        return item;
    }

    private String text(String path, Map<String, String> placeholders, String fallback) {
        return translationManager.get(path, placeholders, fallback);
    }

    private Map<String, String> pagePlaceholders(int page, int pages) {
        return Map.of("%page%", String.valueOf(page), "%pages%", String.valueOf(pages));
    }

    private Map<String, String> protectionPlaceholders(ProtectionRecord record) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%protection_name%", record.displayName());
        placeholders.put("%world_name%", record.reference().worldName());
        placeholders.put("%region_id%", record.reference().regionId());
        placeholders.put("%type%", record.type());
        placeholders.put("%size_x%", String.valueOf(record.sizeX()));
        placeholders.put("%size_z%", String.valueOf(record.sizeZ()));
        placeholders.put("%area%", String.valueOf(record.area()));
        placeholders.put("%owners_count%", String.valueOf(record.ownersCount()));
        placeholders.put("%members_count%", String.valueOf(record.membersCount()));
        placeholders.put("%home%", yesNo(record.homeAvailable()));
        placeholders.put("%hidden%", yesNo(record.hidden()));
        // Any relationship other than OWNER is shown as Member.
        placeholders.put("%role%", record.relationship() == ProtectionRelationship.OWNER
                ? text("common.role.owner", Map.of(), "Owner")
                : text("common.role.member", Map.of(), "Member"));
        return placeholders;
    }

    private String viewName(ProtectionListMode mode) {
        return switch (mode) {
            case ALL -> text("menus.list.views.all", Map.of(), "All Protections");
            case OWNED -> text("menus.list.views.owned", Map.of(), "Owned Protections");
            case MEMBER -> text("menus.list.views.shared", Map.of(), "Shared Protections");
            case HOMES -> text("menus.list.views.homes", Map.of(), "Homes");
        };
    }

    private String yesNo(boolean value) {
        return value ? text("common.answer-yes", Map.of(), "Yes") : text("common.answer-no", Map.of(), "No");
    }

    private String onlineStatus(PlayerEntry entry) {
        return entry.online() ? text("common.online", Map.of(), "&aOnline") : text("common.offline", Map.of(), "&7Offline");
    }

    private void succeed(Player player, String path, Map<String, String> placeholders) {
        messageManager.send(player, path, placeholders);
        playSound(player, "success");
    }

    private void refuse(Player player, String path, Map<String, String> placeholders) {
        messageManager.send(player, path, placeholders);
        playSound(player, "failure");
    }

    /**
     * Plays the sound at sounds.yml &lt;key&gt;.name; a blank name plays nothing.
     */
    private void playSound(Player player, String key) {
        FileConfiguration sounds = configManager.getSoundsConfig();
        // A missing name also plays nothing; volume and pitch each default to 1.0 when absent.
        String name = sounds.getString(key + ".name", "");
        if (name == null || name.isBlank()) {
            return;
        }
        player.playSound(player.getLocation(), name, (float) sounds.getDouble(key + ".volume", 1.0D), (float) sounds.getDouble(key + ".pitch", 1.0D));
    }

    /**
     * The rules menu leaves the preset slot out of its content slots.
     */
    private List<Integer> ruleSlots() {
        // With presets on, the preset slot is taken out of slots 0 to 44, leaving 44 slots when it
        // lies there; a slot outside that range removes nothing.
        return protectionRuleManager.isPresetApplicationEnabled() ? contentSlots(protectionRuleManager.getPresetSlot()) : CONTENT_SLOTS;
    }

    private static List<Integer> contentSlots(int reservedSlot) {
        return IntStream.range(0, PREVIOUS_SLOT).filter(slot -> slot != reservedSlot).boxed().toList();
    }

    private static int pageCount(int entries, int perPage) {
        // This is ceiling division with at least one page: 0 entries give 1 page, 45 give 1, and
        // 46 give (46 + 44) / 45 = 2.
        return Math.max(1, (entries + perPage - 1) / perPage);
    }

    private static <T> void fillPage(Inventory inventory, List<T> entries, int page, List<Integer> slots, Function<T, ItemStack> renderer) {
        // This is the index of the page's first entry, so page 2 with 45 slots starts at entry 45;
        // the loop stops at the slot count or the end of the list, whichever comes first.
        int first = (page - 1) * slots.size();
        for (int index = 0; index < slots.size() && first + index < entries.size(); index++) {
            inventory.setItem(slots.get(index), renderer.apply(entries.get(first + index)));
        }
    }

    private static <T> T entryAt(List<T> entries, int page, int slot, List<Integer> slots) {
        // indexOf gives -1 for a slot that is not a content slot, and then null is returned. For
        // example, page 2, slot 3 and 45 slots give entry 45 + 3 = 48.
        int index = slots.indexOf(slot);
        int entryIndex = (page - 1) * slots.size() + index;
        return index < 0 || entryIndex >= entries.size() ? null : entries.get(entryIndex);
    }

    private static boolean sameBlock(Location first, Location second) {
        // Worlds are compared first; the getBlock coordinates are floored, so x = 10.2 and x =
        // 10.9 count as the same block.
        return first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Marks an inventory as one of this plugin's menus.
     */
    private static final class MenuHolder implements InventoryHolder {
        /**
         * Set by createMenu right after the inventory is created.
         */
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * origin is the location handlePlayerMove compares each move against; task is cancelled when
     * the teleport is dropped.
     */
    private record PendingTeleport(BukkitTask task, Location origin) {
    }
}

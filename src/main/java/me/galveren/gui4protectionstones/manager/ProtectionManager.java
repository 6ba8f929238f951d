/*
 * Connects the GUI to ProtectionStones regions, and optionally to WorldGuard state flags, entirely
 * through reflection. The constructor and reloadHookState resolve Method handles once; the other
 * methods call them through invoke on region objects that findAccessibleRegion looks up by world
 * name and region id after checking owner, member or admin-bypass access. Reads build
 * ProtectionRecord and ProtectionDetails snapshots. Writes change the home, name, hidden state,
 * owners, members and rule flags. Rule edits are gated by permission, owner-only settings,
 * non-members standing inside the region and per-rule cooldowns kept in a shared concurrent map. A
 * timer task walks every WorldGuard region in batches and clears flags of rules the rule manager
 * reports as disabled.
 */
package me.galveren.gui4protectionstones.manager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.galveren.gui4protectionstones.GUI4ProtectionStonesPlugin;
import me.galveren.gui4protectionstones.model.AccessListType;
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ProtectionManager {

    /**
     * Returned by resolveProtectionFootprint whenever the WorldGuard bounds cannot be read, so a
     * record shows a 0 by 0 size and zero area instead of failing.
     */
    private static final ProtectionFootprint UNKNOWN_FOOTPRINT = new ProtectionFootprint(0, 0, 0L);

    private final GUI4ProtectionStonesPlugin plugin;
    private final ConfigManager configManager;
    private final ProtectionRuleManager protectionRuleManager;
    private final TranslationManager translationManager;

    /**
     * Reflective handles into the ProtectionStones API. The ones looked up through findMethod
     * (getHomes, fromLocationGroup, the five-argument setHome) may be null, and their callers
     * check for that before using them.
     */
    private Method psPlayerFromUuidMethod;
    private Method psPlayerGetRegionsMethod;
    private Method psPlayerGetHomesMethod;
    private Method psRegionFromLocationMethod;
    private Method psRegionFromLocationGroupMethod;
    private Method protectionStonesGetRegionsMethod;
    private Method protectionStonesIsNameUsedMethod;
    private Method regionGetWorldMethod;
    private Method regionGetIdMethod;
    private Method regionGetNameMethod;
    private Method regionSetNameMethod;
    private Method regionIsOwnerMethod;
    private Method regionIsMemberMethod;
    private Method regionGetTypeMethod;
    private Method regionGetMembersMethod;
    private Method regionGetOwnersMethod;
    private Method regionAddMemberMethod;
    private Method regionRemoveMemberMethod;
    private Method regionAddOwnerMethod;
    private Method regionRemoveOwnerMethod;
    private Method regionGetProtectBlockMethod;
    private Method regionGetHomeMethod;
    private Method regionSetHomeMethod;
    private Method regionIsHiddenMethod;
    private Method regionHideMethod;
    private Method regionUnhideMethod;
    private Method regionGetWgRegionMethod;
    /**
     * WorldGuard handles stay null unless WorldGuard was enabled when state was last initialized
     * and its core lookups succeeded; hasStateFlagSupport checks them before any rule read or
     * write.
     */
    private Method flagRegistryGetMethod;
    private Method flagGetNameMethod;
    private Method protectedRegionGetFlagMethod;
    private Method protectedRegionSetFlagMethod;
    private Method protectedRegionContainsMethod;
    /**
     * These handles are resolved in a nested try that may fail on its own, so they can be null
     * even while flag support is on; only the normalization task needs them.
     */
    private Method psRegionFromWgRegionMethod;
    private Method worldGuardGetPlatformMethod;
    private Method worldGuardPlatformGetRegionContainerMethod;
    private Method bukkitAdapterAdaptMethod;
    private Method regionContainerGetMethod;
    private Method regionManagerGetRegionsMethod;
    /**
     * Used to skip registry entries that are not StateFlag instances, because this class only
     * writes ALLOW, DENY or null.
     */
    private Class<?> stateFlagClass;
    /**
     * The WorldGuard StateFlag.State ALLOW and DENY constants, handed to setFlag by
     * toStateFlagValue.
     */
    private Object stateAllow;
    private Object stateDeny;
    private Object worldGuardFlagRegistry;
    private Object worldGuardInstance;
    /**
     * Becomes true only after every core WorldGuard lookup in initializeReflectionState has
     * succeeded.
     */
    private boolean flagSupportAvailable;
    /**
     * Maps a key from buildRuleCooldownKey to the epoch millisecond at which that rule becomes
     * editable again. Expired entries are removed lazily when read, and the whole map is cleared
     * on reload or cancel.
     */
    private final Map<String, Long> ruleCooldownExpiries = new ConcurrentHashMap<>();
    /**
     * The running normalization timer, or null when none is active;
     * cancelDisabledRuleNormalization cancels it and resets it to null.
     */
    private BukkitTask disabledRuleSyncTask;

    /**
     * Resolves all reflection state right away, so construction fails with IllegalStateException
     * when the ProtectionStones class loader, classes or required methods are not available.
     */
    public ProtectionManager(
            GUI4ProtectionStonesPlugin plugin,
            ConfigManager configManager,
            ProtectionRuleManager protectionRuleManager,
            TranslationManager translationManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.protectionRuleManager = protectionRuleManager;
        this.translationManager = translationManager;
        initializeReflectionState();
    }

    /**
     * Required ProtectionStones lookups use getMethod, and any miss aborts with
     * IllegalStateException. Optional ones use findMethod, which returns null. WorldGuard problems
     * are only logged at debug level and leave flag support off. Runs again on every
     * reloadHookState.
     */
    private void initializeReflectionState() {
        try {
            ClassLoader classLoader = plugin.getHookManager().getProtectionStonesClassLoader();
            // The IllegalStateException thrown here is not a ReflectiveOperationException, so it
            // passes the catch at the end and reaches the caller unwrapped.
            if (classLoader == null) {
                throw new IllegalStateException("ProtectionStones class loader is not available.");
            }

            // Passing false to Class.forName loads the classes without initializing them; only the
            // method handles are needed at this point.
            Class<?> psPlayerClass = Class.forName("dev.espi.protectionstones.PSPlayer", false, classLoader);
            Class<?> psRegionClass = Class.forName("dev.espi.protectionstones.PSRegion", false, classLoader);
            Class<?> protectionStonesClass = Class.forName("dev.espi.protectionstones.ProtectionStones", false, classLoader);

            // Lookups go into locals first so the fields only change once every lookup has succeeded.
            Method localPsPlayerFromUuidMethod = psPlayerClass.getMethod("fromUUID", UUID.class);
            Method localPsPlayerGetRegionsMethod = psPlayerClass.getMethod("getPSRegions", World.class, boolean.class);
            Method localPsPlayerGetHomesMethod = findMethod(psPlayerClass, "getHomes", World.class);
            Method localPsRegionFromLocationMethod = psRegionClass.getMethod("fromLocation", Location.class);
            Method localPsRegionFromLocationGroupMethod = findMethod(psRegionClass, "fromLocationGroup", Location.class);
            Method localProtectionStonesGetRegionsMethod = protectionStonesClass.getMethod("getPSRegions", World.class, String.class);
            Method localProtectionStonesIsNameUsedMethod = protectionStonesClass.getMethod("isPSNameAlreadyUsed", String.class);

            Method localRegionGetWorldMethod = psRegionClass.getMethod("getWorld");
            Method localRegionGetIdMethod = psRegionClass.getMethod("getId");
            Method localRegionGetNameMethod = psRegionClass.getMethod("getName");
            Method localRegionSetNameMethod = psRegionClass.getMethod("setName", String.class);
            Method localRegionIsOwnerMethod = psRegionClass.getMethod("isOwner", UUID.class);
            Method localRegionIsMemberMethod = psRegionClass.getMethod("isMember", UUID.class);
            Method localRegionGetTypeMethod = psRegionClass.getMethod("getType");
            Method localRegionGetMembersMethod = psRegionClass.getMethod("getMembers");
            Method localRegionGetOwnersMethod = psRegionClass.getMethod("getOwners");
            Method localRegionAddMemberMethod = psRegionClass.getMethod("addMember", UUID.class);
            Method localRegionRemoveMemberMethod = psRegionClass.getMethod("removeMember", UUID.class);
            Method localRegionAddOwnerMethod = psRegionClass.getMethod("addOwner", UUID.class);
            Method localRegionRemoveOwnerMethod = psRegionClass.getMethod("removeOwner", UUID.class);
            Method localRegionGetProtectBlockMethod = psRegionClass.getMethod("getProtectBlock");
            Method localRegionGetHomeMethod = psRegionClass.getMethod("getHome");
            Method localRegionSetHomeMethod = findMethod(psRegionClass, "setHome", double.class, double.class, double.class, float.class, float.class);
            // Older API variants only expose setHome(x, y, z). setProtectionHome picks the call
            // shape from the parameter count of whichever method was found.
            if (localRegionSetHomeMethod == null) {
                localRegionSetHomeMethod = psRegionClass.getMethod("setHome", double.class, double.class, double.class);
            }
            Method localRegionIsHiddenMethod = psRegionClass.getMethod("isHidden");
            Method localRegionHideMethod = psRegionClass.getMethod("hide");
            Method localRegionUnhideMethod = psRegionClass.getMethod("unhide");
            Method localRegionGetWgRegionMethod = psRegionClass.getMethod("getWGRegion");

            // Locals start out null and false, so a reload with WorldGuard missing or broken
            // overwrites stale WorldGuard handles in the fields with null.
            Method localFlagRegistryGetMethod = null;
            Method localFlagGetNameMethod = null;
            Method localProtectedRegionGetFlagMethod = null;
            Method localProtectedRegionSetFlagMethod = null;
            Method localProtectedRegionContainsMethod = null;
            Method localPsRegionFromWgRegionMethod = null;
            Method localWorldGuardGetPlatformMethod = null;
            Method localWorldGuardPlatformGetRegionContainerMethod = null;
            Method localBukkitAdapterAdaptMethod = null;
            Method localRegionContainerGetMethod = null;
            Method localRegionManagerGetRegionsMethod = null;
            Class<?> localStateFlagClass = null;
            Object localStateAllow = null;
            Object localStateDeny = null;
            Object localWorldGuardFlagRegistry = null;
            Object localWorldGuardInstance = null;
            boolean localFlagSupportAvailable = false;

            // WorldGuard classes are loaded through the WorldGuard plugin's own class loader, not
            // the ProtectionStones one.
            if (plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
                try {
                    ClassLoader worldGuardClassLoader = plugin.getServer().getPluginManager().getPlugin("WorldGuard")
                            .getClass().getClassLoader();
                    Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard", false, worldGuardClassLoader);
                    Class<?> flagRegistryClass = Class.forName("com.sk89q.worldguard.protection.flags.registry.FlagRegistry", false, worldGuardClassLoader);
                    Class<?> flagClass = Class.forName("com.sk89q.worldguard.protection.flags.Flag", false, worldGuardClassLoader);
                    Class<?> protectedRegionClass = Class.forName("com.sk89q.worldguard.protection.regions.ProtectedRegion", false, worldGuardClassLoader);
                    localStateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag", false, worldGuardClassLoader);
                    Class<?> stateClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag$State", false, worldGuardClassLoader);

                    Method worldGuardGetInstanceMethod = worldGuardClass.getMethod("getInstance");
                    // getInstance is static, so it is invoked with a null receiver; the instance
                    // is kept for the flag registry and for the normalization task's platform
                    // lookups.
                    localWorldGuardInstance = worldGuardGetInstanceMethod.invoke(null);

                    Method worldGuardGetFlagRegistryMethod = worldGuardClass.getMethod("getFlagRegistry");
                    localWorldGuardFlagRegistry = worldGuardGetFlagRegistryMethod.invoke(localWorldGuardInstance);

                    localFlagRegistryGetMethod = flagRegistryClass.getMethod("get", String.class);
                    localFlagGetNameMethod = flagClass.getMethod("getName");
                    localProtectedRegionGetFlagMethod = protectedRegionClass.getMethod("getFlag", flagClass);
                    localProtectedRegionSetFlagMethod = protectedRegionClass.getMethod("setFlag", flagClass, Object.class);
                    localProtectedRegionContainsMethod = protectedRegionClass.getMethod("contains", int.class, int.class, int.class);
                    // Enum.valueOf needs an enum-typed Class, so the reflected StateFlag.State
                    // class is narrowed with asSubclass before the ALLOW and DENY constants are
                    // looked up by name.
                    localStateAllow = Enum.valueOf(stateClass.asSubclass(Enum.class), "ALLOW");
                    localStateDeny = Enum.valueOf(stateClass.asSubclass(Enum.class), "DENY");
                    // Flag support is marked before the nested try, so a failure there only leaves
                    // the region-container helpers null and keeps rule editing available.
                    localFlagSupportAvailable = true;

                    try {
                        Class<?> worldGuardPlatformClass = Class.forName("com.sk89q.worldguard.internal.platform.Platform", false, worldGuardClassLoader);
                        Class<?> regionContainerClass = Class.forName("com.sk89q.worldguard.protection.regions.RegionContainer", false, worldGuardClassLoader);
                        Class<?> regionManagerClass = Class.forName("com.sk89q.worldguard.protection.managers.RegionManager", false, worldGuardClassLoader);
                        Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", false, worldGuardClassLoader);
                        Class<?> worldEditWorldClass = Class.forName("com.sk89q.worldedit.world.World", false, worldGuardClassLoader);

                        localWorldGuardGetPlatformMethod = worldGuardClass.getMethod("getPlatform");
                        localWorldGuardPlatformGetRegionContainerMethod = worldGuardPlatformClass.getMethod("getRegionContainer");
                        localBukkitAdapterAdaptMethod = bukkitAdapterClass.getMethod("adapt", World.class);
                        localRegionContainerGetMethod = regionContainerClass.getMethod("get", worldEditWorldClass);
                        localRegionManagerGetRegionsMethod = regionManagerClass.getMethod("getRegions");
                        // fromWGRegion is optional; when it is null,
                        // scheduleDisabledRuleNormalization refuses to start the task.
                        localPsRegionFromWgRegionMethod = findMethod(psRegionClass, "fromWGRegion", World.class, protectedRegionClass);
                    } catch (ReflectiveOperationException exception) {
                        plugin.getPluginLogger().debug(
                                "Advanced WorldGuard region sync helpers are unavailable; protection-rule editing will stay enabled, but some background normalization features may be limited.");
                    }
                } catch (ReflectiveOperationException exception) {
                    // Any handles resolved before the failure are still copied into the fields
                    // below, but hasStateFlagSupport and scheduling both check
                    // flagSupportAvailable first.
                    plugin.getPluginLogger().debug(
                            "WorldGuard state-flag support could not be resolved: "
                                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                    localFlagSupportAvailable = false;
                }
            }

            this.psPlayerFromUuidMethod = localPsPlayerFromUuidMethod;
            this.psPlayerGetRegionsMethod = localPsPlayerGetRegionsMethod;
            this.psPlayerGetHomesMethod = localPsPlayerGetHomesMethod;
            this.psRegionFromLocationMethod = localPsRegionFromLocationMethod;
            this.psRegionFromLocationGroupMethod = localPsRegionFromLocationGroupMethod;
            this.protectionStonesGetRegionsMethod = localProtectionStonesGetRegionsMethod;
            this.protectionStonesIsNameUsedMethod = localProtectionStonesIsNameUsedMethod;
            this.regionGetWorldMethod = localRegionGetWorldMethod;
            this.regionGetIdMethod = localRegionGetIdMethod;
            this.regionGetNameMethod = localRegionGetNameMethod;
            this.regionSetNameMethod = localRegionSetNameMethod;
            this.regionIsOwnerMethod = localRegionIsOwnerMethod;
            this.regionIsMemberMethod = localRegionIsMemberMethod;
            this.regionGetTypeMethod = localRegionGetTypeMethod;
            this.regionGetMembersMethod = localRegionGetMembersMethod;
            this.regionGetOwnersMethod = localRegionGetOwnersMethod;
            this.regionAddMemberMethod = localRegionAddMemberMethod;
            this.regionRemoveMemberMethod = localRegionRemoveMemberMethod;
            this.regionAddOwnerMethod = localRegionAddOwnerMethod;
            this.regionRemoveOwnerMethod = localRegionRemoveOwnerMethod;
            this.regionGetProtectBlockMethod = localRegionGetProtectBlockMethod;
            this.regionGetHomeMethod = localRegionGetHomeMethod;
            this.regionSetHomeMethod = localRegionSetHomeMethod;
            this.regionIsHiddenMethod = localRegionIsHiddenMethod;
            this.regionHideMethod = localRegionHideMethod;
            this.regionUnhideMethod = localRegionUnhideMethod;
            this.regionGetWgRegionMethod = localRegionGetWgRegionMethod;
            this.flagRegistryGetMethod = localFlagRegistryGetMethod;
            this.flagGetNameMethod = localFlagGetNameMethod;
            this.protectedRegionGetFlagMethod = localProtectedRegionGetFlagMethod;
            this.protectedRegionSetFlagMethod = localProtectedRegionSetFlagMethod;
            this.protectedRegionContainsMethod = localProtectedRegionContainsMethod;
            this.psRegionFromWgRegionMethod = localPsRegionFromWgRegionMethod;
            this.worldGuardGetPlatformMethod = localWorldGuardGetPlatformMethod;
            this.worldGuardPlatformGetRegionContainerMethod = localWorldGuardPlatformGetRegionContainerMethod;
            this.bukkitAdapterAdaptMethod = localBukkitAdapterAdaptMethod;
            this.regionContainerGetMethod = localRegionContainerGetMethod;
            this.regionManagerGetRegionsMethod = localRegionManagerGetRegionsMethod;
            this.stateFlagClass = localStateFlagClass;
            this.stateAllow = localStateAllow;
            this.stateDeny = localStateDeny;
            this.worldGuardFlagRegistry = localWorldGuardFlagRegistry;
            this.worldGuardInstance = localWorldGuardInstance;
            this.flagSupportAvailable = localFlagSupportAvailable;
        } catch (ReflectiveOperationException exception) {
            // A missing required ProtectionStones class or method becomes an IllegalStateException
            // with the reflective failure kept as its cause.
            throw new IllegalStateException("ProtectionStones API could not be resolved for GUI4ProtectionStones.", exception);
        }
    }

    /**
     * Resolves handles first. If that throws, the running task and the cooldowns are left as they
     * were. The normalization task is stopped but not restarted here;
     * scheduleDisabledRuleNormalization has to be called separately to restart it.
     */
    public void reloadHookState() {
        initializeReflectionState();
        cancelDisabledRuleNormalization();
        clearRuleCooldowns();
    }

    /**
     * Stops the normalization timer and forgets every active rule cooldown, without touching the
     * reflection state.
     */
    public void cancelBackgroundTasks() {
        cancelDisabledRuleNormalization();
        clearRuleCooldowns();
    }

    /**
     * Cancels any earlier run first, so at most one runner is active at a time. It returns without
     * scheduling when flag support is off, no rule is disabled, or any region-container helper is
     * missing.
     */
    public void scheduleDisabledRuleNormalization() {
        cancelDisabledRuleNormalization();

        List<ProtectionRuleDefinition> disabledDefinitions = protectionRuleManager.getDisabledDefinitions();
        if (!flagSupportAvailable || disabledDefinitions.isEmpty() || psRegionFromWgRegionMethod == null
                || worldGuardInstance == null || worldGuardGetPlatformMethod == null
                || worldGuardPlatformGetRegionContainerMethod == null
                || bukkitAdapterAdaptMethod == null || regionContainerGetMethod == null
                || regionManagerGetRegionsMethod == null) {
            return;
        }

        // The placeholder carries the number of disabled rule definitions whose flags the run will
        // clear.
        plugin.getPluginLogger().infoPath(
                "console.disabled-rules-sync-start",
                Map.of("%disabled_rules%", String.valueOf(disabledDefinitions.size())));

        // Repeats every tick after a one-tick delay; each run handles a bounded batch, and the
        // runner cancels its own task once every world has been scanned.
        disabledRuleSyncTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                new DisabledRuleNormalizationRunner(disabledDefinitions),
                1L,
                1L);
    }

    /**
     * The player's UUID and world are read up front, so the task never needs the Player object
     * later. On the primary thread the load runs inline and the returned future is already
     * complete. Otherwise it is scheduled on the main thread for a later tick. Any exception,
     * including createRecord's IllegalStateException, completes the future exceptionally.
     */
    public CompletableFuture<List<ProtectionRecord>> loadPlayerProtections(Player player, ProtectionListMode mode) {
        UUID playerUuid = player.getUniqueId();
        World referenceWorld = player.getWorld();
        CompletableFuture<List<ProtectionRecord>> future = new CompletableFuture<>();
        Runnable loadTask = () -> {
            try {
                future.complete(loadPlayerProtectionsSync(playerUuid, referenceWorld, mode));
            } catch (Exception exception) {
                future.completeExceptionally(exception);
            }
        };

        if (Bukkit.isPrimaryThread()) {
            loadTask.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, loadTask);
        }
        return future;
    }

    /**
     * Returns the region at the player's location that the player may access. It is empty when
     * there is none, when its world or id is missing or blank, or when a reflective call fails;
     * failures are logged at debug level.
     */
    public Optional<ProtectionReference> getCurrentProtection(Player player) {
        try {
            Object region = resolveCurrentAccessibleRegion(player);
            if (region == null) {
                return Optional.empty();
            }

            World world = (World) invoke(regionGetWorldMethod, region);
            String regionId = (String) invoke(regionGetIdMethod, region);
            if (world == null || regionId == null || regionId.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(new ProtectionReference(world.getName(), regionId));
        } catch (Exception exception) {
            logDebugFailure("Could not resolve the current protection for player '" + player.getName() + "'.", exception);
            return Optional.empty();
        }
    }

    /**
     * A failure inside createDetails surfaces as an IllegalStateException thrown out of this call,
     * not as an empty Optional.
     */
    public Optional<ProtectionDetails> getProtectionDetails(Player player, ProtectionReference reference) {
        return findAccessibleRegion(player, reference).map(region -> createDetails(player, region));
    }

    /**
     * Empty when the region is not accessible or when resolveTeleportLocation finds neither a
     * usable home nor a fallback standing spot.
     */
    public Optional<Location> getTeleportLocation(Player player, ProtectionReference reference) {
        return findAccessibleRegion(player, reference)
                .flatMap(this::resolveTeleportLocation);
    }

    /**
     * True only when the region resolves for this player and the player owns it or has the admin
     * bypass; members get false.
     */
    public boolean canManageProtection(Player player, ProtectionReference reference) {
        return findAccessibleRegion(player, reference)
                .map(region -> canManage(player, region))
                .orElse(false);
    }

    /**
     * World names must match exactly, while region ids match ignoring case. Only the single region
     * that getCurrentProtection picks is compared, so standing in a different accessible region
     * that the lookup returns first gives false.
     */
    public boolean isInsideProtection(Player player, ProtectionReference reference) {
        return getCurrentProtection(player)
                .map(current -> current.worldName().equals(reference.worldName())
                        && current.regionId().equalsIgnoreCase(reference.regionId()))
                .orElse(false);
    }

    /**
     * Needs manage rights and requires the player to be standing inside this same protection; the
     * home becomes the player's current position. Any reflective failure is logged and reported as
     * false.
     */
    public boolean setProtectionHome(Player player, ProtectionReference reference) {
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty() || !canManage(player, optionalRegion.get())) {
            return false;
        }
        if (!isInsideProtection(player, reference)) {
            return false;
        }

        try {
            Location location = player.getLocation();
            // Yaw and pitch are passed only when the resolved setHome takes five parameters; with
            // the three-argument variant the facing direction is not stored.
            if (regionSetHomeMethod.getParameterCount() >= 5) {
                invoke(regionSetHomeMethod,
                        optionalRegion.get(),
                        location.getX(),
                        location.getY(),
                        location.getZ(),
                        location.getYaw(),
                        location.getPitch());
            } else {
                invoke(regionSetHomeMethod,
                        optionalRegion.get(),
                        location.getX(),
                        location.getY(),
                        location.getZ());
            }
            return true;
        } catch (Exception exception) {
            logDebugFailure("Could not update the protection home for '" + reference.regionId() + "'.", exception);
            return false;
        }
    }

    /**
     * The order of outcomes is FAILED for no access, then INVALID, UNCHANGED, ALREADY_USED and
     * SUCCESS. Example: current name "Farm" and input " farm " trim to "farm", which equals the
     * current name ignoring case, so the result is UNCHANGED and nothing is written.
     */
    public RenameResult renameProtection(Player player, ProtectionReference reference, String newName) {
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty() || !canManage(player, optionalRegion.get())) {
            return RenameResult.FAILED;
        }

        String trimmedName = newName == null ? "" : newName.trim();
        // Names must be 1 to 32 characters after trimming; a null input counts as empty and is
        // INVALID.
        if (trimmedName.isEmpty() || trimmedName.length() > 32) {
            return RenameResult.INVALID;
        }

        try {
            String currentName = (String) invoke(regionGetNameMethod, optionalRegion.get());
            if (trimmedName.equalsIgnoreCase(currentName)) {
                return RenameResult.UNCHANGED;
            }

            // isPSNameAlreadyUsed is static, so the receiver is null. A null return would fail
            // while unboxing and end up in the catch as FAILED.
            boolean nameUsed = (Boolean) invoke(protectionStonesIsNameUsedMethod, null, trimmedName);
            if (nameUsed) {
                return RenameResult.ALREADY_USED;
            }

            invoke(regionSetNameMethod, optionalRegion.get(), trimmedName);
            return RenameResult.SUCCESS;
        } catch (Exception exception) {
            logDebugFailure("Could not rename protection '" + reference.regionId() + "' to '" + trimmedName + "'.", exception);
            return RenameResult.FAILED;
        }
    }

    /**
     * Returns the resulting hidden state. When hide or unhide reports no change, the old state is
     * returned. Example: not hidden and hide returns true gives Optional.of(true); hide returns
     * false gives Optional.of(false). It is empty without manage rights or on error.
     */
    public Optional<Boolean> toggleProtectionHidden(Player player, ProtectionReference reference) {
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty() || !canManage(player, optionalRegion.get())) {
            return Optional.empty();
        }

        try {
            boolean hidden = (Boolean) invoke(regionIsHiddenMethod, optionalRegion.get());
            // hide and unhide return a Boolean that is unboxed here, so a null return throws and
            // is reported as empty.
            boolean changed = hidden
                    ? (Boolean) invoke(regionUnhideMethod, optionalRegion.get())
                    : (Boolean) invoke(regionHideMethod, optionalRegion.get());
            if (!changed) {
                return Optional.of(hidden);
            }
            return Optional.of(!hidden);
        } catch (Exception exception) {
            logDebugFailure("Could not toggle hidden-block state for protection '" + reference.regionId() + "'.", exception);
            return Optional.empty();
        }
    }

    /**
     * Reading needs only access, not manage rights. The members list already excludes owners in
     * createDetails; the owner filter here applies the same rule again to the entries it returns.
     */
    public List<PlayerEntry> getAccessEntries(Player player, ProtectionReference reference, AccessListType accessListType) {
        Optional<ProtectionDetails> details = getProtectionDetails(player, reference);
        if (details.isEmpty()) {
            return List.of();
        }

        if (accessListType == AccessListType.OWNERS) {
            return details.get().owners();
        }

        Set<UUID> ownerUuids = details.get().owners().stream()
                .map(PlayerEntry::uuid)
                .collect(Collectors.toSet());
        return details.get().members().stream()
                .filter(entry -> !ownerUuids.contains(entry.uuid()))
                .toList();
    }

    /**
     * Lists online players who could be added, excluding the requester. For OWNERS only current
     * owners are excluded, so existing members can be promoted; for members both owners and
     * members are excluded. Results are sorted by name ignoring case. Both the details and the
     * manage check resolve the region separately.
     */
    public List<PlayerEntry> getAvailablePlayersForAccess(
            Player player,
            ProtectionReference reference,
            AccessListType accessListType) {
        Optional<ProtectionDetails> details = getProtectionDetails(player, reference);
        if (details.isEmpty() || !canManageProtection(player, reference)) {
            return List.of();
        }

        Set<UUID> owners = details.get().owners().stream()
                .map(PlayerEntry::uuid)
                .collect(Collectors.toSet());
        Set<UUID> members = details.get().members().stream()
                .map(PlayerEntry::uuid)
                .collect(Collectors.toSet());
        Set<UUID> taken = new HashSet<>();
        if (accessListType == AccessListType.OWNERS) {
            taken.addAll(owners);
        } else {
            taken.addAll(owners);
            taken.addAll(members);
        }

        return Bukkit.getOnlinePlayers().stream()
                .filter(onlinePlayer -> !onlinePlayer.getUniqueId().equals(player.getUniqueId()))
                .filter(onlinePlayer -> !taken.contains(onlinePlayer.getUniqueId()))
                .map(onlinePlayer -> new PlayerEntry(onlinePlayer.getUniqueId(), onlinePlayer.getName(), true))
                .sorted(Comparator.comparing(PlayerEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Builds one entry per visible rule definition whose WorldGuard flag resolves to a StateFlag.
     * A failure on one rule drops only that rule. The count of non-members inside is computed once
     * for all rules and is 0 for admin-bypass players.
     */
    public List<ProtectionRuleEntry> getProtectionRuleEntries(Player player, ProtectionReference reference) {
        if (!hasStateFlagSupport()) {
            return List.of();
        }

        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty()) {
            return List.of();
        }

        boolean hasAdminBypass = hasAdminBypass(player);
        boolean owner = isOwner(player.getUniqueId(), optionalRegion.get());
        int outsidersInsideCount = hasAdminBypass ? 0 : countUntrustedPlayersInside(optionalRegion.get());
        List<ProtectionRuleEntry> entries = new ArrayList<>();
        try {
            Object region = optionalRegion.get();
            Object protectedRegion = invoke(regionGetWgRegionMethod, region);
            // A ProtectionStones region without a backing WorldGuard region yields no rules at all
            // rather than a list of unreadable entries.
            if (protectedRegion == null) {
                logDebugFailure(
                        "Could not resolve the backing WorldGuard region for '" + reference.regionId() + "'.",
                        new IllegalStateException("ProtectedRegion was null"));
                return List.of();
            }

            for (ProtectionRuleDefinition definition : protectionRuleManager.getVisibleDefinitions()) {
                try {
                    Object flag = invoke(flagRegistryGetMethod, worldGuardFlagRegistry, definition.worldGuardFlag());
                    // The registry returns null for an unknown flag name; flags that are not
                    // StateFlags are left out because only ALLOW, DENY and INHERIT can be shown.
                    if (flag == null || !stateFlagClass.isInstance(flag)) {
                        continue;
                    }

                    Object currentValue = invoke(protectedRegionGetFlagMethod, protectedRegion, flag);
                    boolean hasRulePermission = hasRulePermission(player, definition, hasAdminBypass);
                    // A rule is hidden only when the player lacks its permission, the definition
                    // asks to hide it in that case, and the player has no admin bypass; otherwise
                    // it is shown, possibly locked.
                    if (!hasRulePermission && definition.hideWhenNoPermission() && !hasAdminBypass) {
                        continue;
                    }
                    // Non-members standing inside lock only definitions that opt into that check.
                    int outsiderCount = definition.blockChangeWhenOutsidersInside() && !hasAdminBypass ? outsidersInsideCount : 0;
                    int cooldownRemainingSeconds = getRemainingRuleCooldownSeconds(reference, definition, hasAdminBypass);
                    boolean blockedByOutsiders = outsiderCount > 0;
                    boolean blockedByCooldown = cooldownRemainingSeconds > 0;
                    // A rule is editable only when all four checks pass. Example: the owner with
                    // permission, no non-members inside, but 12 seconds of cooldown left gets a
                    // locked entry whose reason is the cooldown message.
                    boolean editable = hasRulePermission
                            && canEditRule(owner, hasAdminBypass, definition)
                            && !blockedByOutsiders
                            && !blockedByCooldown;
                    String lockedReason = editable
                            ? ""
                            : resolveRuleLockedReason(owner, hasRulePermission, definition, hasAdminBypass, outsiderCount, cooldownRemainingSeconds);
                    // A missing flag value means the region inherits the default, so null is
                    // stored as "INHERIT"; otherwise the WorldGuard enum's string form is parsed.
                    entries.add(new ProtectionRuleEntry(
                            definition,
                            ProtectionRuleState.fromStorageValue(currentValue == null ? "INHERIT" : currentValue.toString()),
                            editable,
                            lockedReason));
                } catch (Exception exception) {
                    logDebugFailure("Could not read protection rule '" + definition.id() + "' for '" + reference.regionId() + "'.", exception);
                }
            }
        } catch (Exception exception) {
            logDebugFailure("Could not read protection rules for '" + reference.regionId() + "'.", exception);
            return List.of();
        }

        // The caller receives an unmodifiable copy of the collected entries.
        return List.copyOf(entries);
    }

    /**
     * Covers what reading and writing rule flags needs; the region-container helpers used only by
     * normalization are not required here.
     */
    public boolean hasStateFlagSupport() {
        return flagSupportAvailable
                && regionGetWgRegionMethod != null
                && flagRegistryGetMethod != null
                && protectedRegionGetFlagMethod != null
                && protectedRegionSetFlagMethod != null
                && stateFlagClass != null
                && worldGuardFlagRegistry != null;
    }

    /**
     * Runs the same gates as getProtectionRuleEntries and returns a locked result carrying the
     * first reason that applies. Only when all of them pass does it read the flag, advance it with
     * ProtectionRuleState.next, write it, start the cooldown and notify players inside. Unknown
     * rules, unresolvable regions and reflective errors give failure.
     */
    public RuleChangeResult cycleProtectionRule(Player player, ProtectionReference reference, String ruleId) {
        if (!hasStateFlagSupport()) {
            return RuleChangeResult.failure();
        }

        Optional<ProtectionRuleDefinition> optionalDefinition = protectionRuleManager.getDefinition(ruleId);
        if (optionalDefinition.isEmpty()) {
            return RuleChangeResult.failure();
        }

        ProtectionRuleDefinition definition = optionalDefinition.get();
        boolean hasAdminBypass = hasAdminBypass(player);
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty()) {
            return RuleChangeResult.failure();
        }

        Object region = optionalRegion.get();
        boolean owner = isOwner(player.getUniqueId(), region);
        boolean hasRulePermission = hasRulePermission(player, definition, hasAdminBypass);
        // Non-members inside are counted only for definitions that block on them, and never for
        // admin-bypass players, which avoids the scan of online players otherwise.
        int outsiderCount = definition.blockChangeWhenOutsidersInside() && !hasAdminBypass
            ? countUntrustedPlayersInside(region)
            : 0;
        int cooldownRemainingSeconds = getRemainingRuleCooldownSeconds(reference, definition, hasAdminBypass);
        if (!hasRulePermission
                || !canEditRule(owner, hasAdminBypass, definition)
                || outsiderCount > 0
                || cooldownRemainingSeconds > 0) {
            return RuleChangeResult.locked(resolveRuleLockedReason(
                owner,
                hasRulePermission,
                definition,
                hasAdminBypass,
                outsiderCount,
                cooldownRemainingSeconds));
        }

        try {
            // The backing region is not null-checked here; if it is null, the reflective getFlag
            // call throws and the catch returns failure.
            Object protectedRegion = invoke(regionGetWgRegionMethod, region);
            Object flag = invoke(flagRegistryGetMethod, worldGuardFlagRegistry, definition.worldGuardFlag());
            if (flag == null || !stateFlagClass.isInstance(flag)) {
                return RuleChangeResult.failure();
            }

            Object currentValue = invoke(protectedRegionGetFlagMethod, protectedRegion, flag);
            ProtectionRuleState currentState = ProtectionRuleState.fromStorageValue(
                    currentValue == null ? "INHERIT" : currentValue.toString());
            ProtectionRuleState nextState = currentState.next();

            // INHERIT converts to null, which removes the flag from the WorldGuard region instead
            // of storing a value.
            Object nextValue = toStateFlagValue(nextState);
            invoke(protectedRegionSetFlagMethod, protectedRegion, flag, nextValue);
            // The cooldown starts only after a successful write. It is recorded for admin-bypass
            // players too, even though their own checks ignore it.
            activateRuleCooldown(reference, definition);
            notifyPlayersInsideAboutRuleChange(player, region, definition, nextState);
            return RuleChangeResult.success(nextState);
        } catch (Exception exception) {
            logDebugFailure("Could not update protection rule '" + definition.id() + "' for '" + reference.regionId() + "'.", exception);
            return RuleChangeResult.failure();
        }
    }

    /**
     * For each rule in the preset: a disabled rule is skipped without being counted; no definition
     * counts as unsupported; no permission, owner-only or non-members inside counts as blocked; a
     * flag that is not a StateFlag is unsupported; a rule already in the target state is skipped;
     * an active cooldown counts as blocked; otherwise the flag is written and counted as applied.
     * Example: one rule matching, one on cooldown, one written gives (1, 1, 0).
     */
    public RulePresetApplyResult applyProtectionRulePreset(
            Player player,
            ProtectionReference reference,
            String presetId) {
        if (!hasStateFlagSupport()) {
            return RulePresetApplyResult.unavailable();
        }

        Optional<ProtectionRulePreset> optionalPreset = protectionRuleManager.getPreset(presetId);
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalPreset.isEmpty() || optionalRegion.isEmpty()) {
            return RulePresetApplyResult.unavailable();
        }

        ProtectionRulePreset preset = optionalPreset.get();
        boolean hasAdminBypass = hasAdminBypass(player);
        boolean owner = isOwner(player.getUniqueId(), optionalRegion.get());
        // Non-members inside are counted once for the whole preset, not per rule.
        int outsidersInsideCount = hasAdminBypass ? 0 : countUntrustedPlayersInside(optionalRegion.get());
        int appliedCount = 0;
        int blockedCount = 0;
        int unsupportedCount = 0;
        List<ProtectionRuleDefinition> changedDefinitions = new ArrayList<>();

        try {
            Object protectedRegion = invoke(regionGetWgRegionMethod, optionalRegion.get());
            if (protectedRegion == null) {
                logDebugFailure(
                    "Could not resolve the backing WorldGuard region for preset apply on '" + reference.regionId() + "'.",
                    new IllegalStateException("ProtectedRegion was null"));
                return RulePresetApplyResult.failure();
            }

            for (Map.Entry<String, ProtectionRuleState> stateEntry : preset.states().entrySet()) {
                try {
                    if (!protectionRuleManager.isRuleEnabled(stateEntry.getKey())) {
                        continue;
                    }

                    Optional<ProtectionRuleDefinition> optionalDefinition = protectionRuleManager.getDefinition(stateEntry.getKey());
                    if (optionalDefinition.isEmpty()) {
                        unsupportedCount++;
                        continue;
                    }

                    ProtectionRuleDefinition definition = optionalDefinition.get();
                    if (!hasRulePermission(player, definition, hasAdminBypass)) {
                        blockedCount++;
                        continue;
                    }

                    if (!canEditRule(owner, hasAdminBypass, definition)
                            || (definition.blockChangeWhenOutsidersInside() && outsidersInsideCount > 0)) {
                        blockedCount++;
                        continue;
                    }

                    Object flag = invoke(flagRegistryGetMethod, worldGuardFlagRegistry, definition.worldGuardFlag());
                    if (flag == null || !stateFlagClass.isInstance(flag)) {
                        unsupportedCount++;
                        continue;
                    }

                    Object currentValue = invoke(protectedRegionGetFlagMethod, protectedRegion, flag);
                    ProtectionRuleState currentState = ProtectionRuleState.fromStorageValue(
                            currentValue == null ? "INHERIT" : currentValue.toString());
                    // The cooldown is checked only after the same-state test, so a rule that
                    // already matches the preset is never reported as blocked.
                    if (currentState == stateEntry.getValue()) {
                        continue;
                    }

                    // Each rule keeps its own cooldown, so a preset can apply some rules while
                    // others on the same region are still cooling down.
                    if (getRemainingRuleCooldownSeconds(reference, definition, hasAdminBypass) > 0) {
                        blockedCount++;
                        continue;
                    }

                    invoke(protectedRegionSetFlagMethod, protectedRegion, flag, toStateFlagValue(stateEntry.getValue()));
                    activateRuleCooldown(reference, definition);
                    changedDefinitions.add(definition);
                    appliedCount++;
                } catch (Exception exception) {
                    // An exception on one rule counts it as unsupported and the loop moves on to
                    // the rest of the preset.
                    unsupportedCount++;
                    logDebugFailure(
                            "Could not apply preset rule '" + stateEntry.getKey() + "' on protection '" + reference.regionId() + "'.",
                            exception);
                }
            }
        } catch (Exception exception) {
            logDebugFailure("Could not apply rule preset '" + presetId + "' to protection '" + reference.regionId() + "'.", exception);
            return RulePresetApplyResult.failure();
        }

        // Players inside are notified at most once per preset apply, and only when something was
        // actually written.
        if (appliedCount > 0) {
            notifyPlayersInsideAboutPresetApply(player, optionalRegion.get(), preset, changedDefinitions, appliedCount);
        }
        // Counts follow the RulePresetApplyResult conventions; a top-level failure instead returns
        // applied = -1 through failure().
        return new RulePresetApplyResult(appliedCount, blockedCount, unsupportedCount);
    }

    /**
     * OWNERS adds the owner role and then removes the member role, so the target is not listed in
     * both. For members, owners are rejected first because isMember is also true for owners, so an
     * owner gets ALREADY_OWNER rather than ALREADY_MEMBER.
     */
    public AccessMutationResult addAccessEntryDetailed(
            Player player,
            ProtectionReference reference,
            AccessListType accessListType,
            UUID targetUuid) {
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty() || !canManage(player, optionalRegion.get())) {
            return AccessMutationResult.noManageAccess();
        }

        try {
            if (accessListType == AccessListType.OWNERS) {
                if (isOwner(targetUuid, optionalRegion.get())) {
                    return AccessMutationResult.alreadyOwner();
                }
                invoke(regionAddOwnerMethod, optionalRegion.get(), targetUuid);
                invoke(regionRemoveMemberMethod, optionalRegion.get(), targetUuid);
                return AccessMutationResult.success();
            } else {
                if (isOwner(targetUuid, optionalRegion.get())) {
                    return AccessMutationResult.alreadyOwner();
                }
                if (isMember(targetUuid, optionalRegion.get())) {
                    return AccessMutationResult.alreadyMember();
                }
                invoke(regionAddMemberMethod, optionalRegion.get(), targetUuid);
                return AccessMutationResult.success();
            }
        } catch (Exception exception) {
            logDebugFailure("Could not add access entry '" + targetUuid + "' to protection '" + reference.regionId() + "'.", exception);
            return AccessMutationResult.failure();
        }
    }

    /**
     * Collapses the detailed status to success or not for callers that do not show the reason.
     */
    public boolean addAccessEntry(
            Player player,
            ProtectionReference reference,
            AccessListType accessListType,
            UUID targetUuid) {
        return addAccessEntryDetailed(player, reference, accessListType, targetUuid).successful();
    }

    /**
     * Only single-owner protections count as owned; co-owned ones go to the shared view. Example:
     * OWNER with ownersCount 2 is not owned but shared.
     */
    public boolean belongsToOwnedView(ProtectionRecord record) {
        return record != null
            && record.relationship() == ProtectionRelationship.OWNER
            && record.ownersCount() <= 1;
    }

    /**
     * && binds tighter than ||, so this reads MEMBER, or OWNER with more than one owner; a null
     * record is in neither view.
     */
    public boolean belongsToSharedView(ProtectionRecord record) {
        return record != null
            && (record.relationship() == ProtectionRelationship.MEMBER
            || record.relationship() == ProtectionRelationship.OWNER && record.ownersCount() > 1);
    }

    /**
     * Removing an owner requires them to be in the owner list and refuses when one or fewer owners
     * remain, so the last owner cannot be removed here. Both roles are then dropped. Removing a
     * member requires membership without ownership, because isMember is also true for owners.
     */
    public AccessMutationResult removeAccessEntryDetailed(
            Player player,
            ProtectionReference reference,
            AccessListType accessListType,
            UUID targetUuid) {
        Optional<Object> optionalRegion = findAccessibleRegion(player, reference);
        if (optionalRegion.isEmpty() || !canManage(player, optionalRegion.get())) {
            return AccessMutationResult.noManageAccess();
        }

        try {
            // The owner list is read once for both checks; any non-UUID entries are dropped by
            // castUuidList.
            List<UUID> owners = castUuidList(invoke(regionGetOwnersMethod, optionalRegion.get()));

            if (accessListType == AccessListType.OWNERS) {
                if (!owners.contains(targetUuid)) {
                    return AccessMutationResult.notOwner();
                }

                if (owners.size() <= 1) {
                    return AccessMutationResult.lastOwnerProtected();
                }

                invoke(regionRemoveOwnerMethod, optionalRegion.get(), targetUuid);
                invoke(regionRemoveMemberMethod, optionalRegion.get(), targetUuid);
                return AccessMutationResult.success();
            } else {
                if (!isMember(targetUuid, optionalRegion.get()) || isOwner(targetUuid, optionalRegion.get())) {
                    return AccessMutationResult.notMember();
                }
                invoke(regionRemoveMemberMethod, optionalRegion.get(), targetUuid);
                return AccessMutationResult.success();
            }
        } catch (Exception exception) {
            logDebugFailure("Could not remove access entry '" + targetUuid + "' from protection '" + reference.regionId() + "'.", exception);
            return AccessMutationResult.failure();
        }
    }

    public boolean removeAccessEntry(
            Player player,
            ProtectionReference reference,
            AccessListType accessListType,
            UUID targetUuid) {
        return removeAccessEntryDetailed(player, reference, accessListType, targetUuid).successful();
    }

    /**
     * Asks ProtectionStones for regions in the named world matching the id and returns the first
     * whose id equals the reference ignoring case and which the player may access. Each successful
     * lookup also clears disabled-rule flags on that region, with no deduplication because the key
     * set is null.
     */
    private Optional<Object> findAccessibleRegion(Player player, ProtectionReference reference) {
        try {
            World world = Bukkit.getWorld(reference.worldName());
            if (world == null) {
                return Optional.empty();
            }

            // getPSRegions is static, so the receiver is null; a non-list result is treated as no
            // regions.
            List<?> regions = castList(invoke(protectionStonesGetRegionsMethod, null, world, reference.regionId()));
            for (Object region : regions) {
                String regionId = (String) invoke(regionGetIdMethod, region);
                if (regionId != null
                        && regionId.equalsIgnoreCase(reference.regionId())
                        && canAccess(player, region)) {
                    normalizeDisabledRulesOnRegion(region, null);
                    return Optional.of(region);
                }
            }
        } catch (Exception exception) {
            logDebugFailure("Could not resolve ProtectionStones region '" + reference.regionId() + "' in world '" + reference.worldName() + "'.", exception);
        }
        return Optional.empty();
    }

    /**
     * The admin bypass grants access without checking the region's owner and member lists.
     */
    private boolean canAccess(Player player, Object region) {
        if (hasAdminBypass(player)) {
            return true;
        }

        try {
            UUID uuid = player.getUniqueId();
            return isOwner(uuid, region) || isMember(uuid, region);
        } catch (Exception exception) {
            logDebugFailure("Could not validate region access for player '" + player.getName() + "'.", exception);
            return false;
        }
    }

    /**
     * Members can view a protection but only owners or admin-bypass players can manage it.
     */
    private boolean canManage(Player player, Object region) {
        return hasAdminBypass(player) || isOwner(player.getUniqueId(), region);
    }

    /**
     * The silent variant of the admin permission check is used here.
     */
    private boolean hasAdminBypass(Player player) {
        return plugin.getPermissionManager().hasAdminPermissionSilently(player);
    }

    /**
     * The first matching reason wins, in this order: owner-only, permission, non-members inside,
     * cooldown, then a generic message. Example: a non-owner without permission on an owner-only
     * rule gets the owner-only message, not the permission one.
     */
    private String resolveRuleLockedReason(
            boolean owner,
            boolean hasRulePermission,
            ProtectionRuleDefinition definition,
            boolean hasAdminBypass,
            int outsiderCount,
            int cooldownRemainingSeconds) {
        Map<String, String> basePlaceholders = Map.of("%rule_name%", definition.displayName());
        if (definition.ownerOnly() && !owner && !hasAdminBypass) {
            return translationManager.get("rules.locked.owner-only", basePlaceholders, "Only the protection owner can change %rule_name%.");
        }
        if (!hasRulePermission) {
            return translationManager.get("rules.locked.permission", basePlaceholders, "You do not have permission to change %rule_name%.");
        }
        if (outsiderCount > 0) {
            return translationManager.get(
                    "rules.locked.outsiders-inside",
                    Map.of(
                            "%rule_name%", definition.displayName(),
                            "%count%", String.valueOf(outsiderCount)),
                            "You cannot change %rule_name% while %count% non-member players are inside this protection.");
        }
        if (cooldownRemainingSeconds > 0) {
            return translationManager.get(
                    "rules.locked.cooldown",
                    Map.of(
                            "%rule_name%", definition.displayName(),
                            "%seconds%", String.valueOf(cooldownRemainingSeconds)),
                            "You cannot change %rule_name% again for %seconds%s.");
        }
        return translationManager.get("rules.locked.generic", basePlaceholders, "You cannot change %rule_name% right now.");
    }

    /**
     * Passes when permission checks are off for the rule, the node is blank, the player holds the
     * node, or the player has the admin bypass.
     */
    private boolean hasRulePermission(Player player, ProtectionRuleDefinition definition, boolean hasAdminBypass) {
        return !definition.permissionEnabled()
                || definition.permissionNode().isBlank()
                || player.hasPermission(definition.permissionNode())
                || hasAdminBypass;
    }

    /**
     * Owner-only rules need ownership or the admin bypass; other rules are open to any player who
     * passed the access check.
     */
    private boolean canEditRule(boolean owner, boolean hasAdminBypass, ProtectionRuleDefinition definition) {
        return hasAdminBypass || owner || !definition.ownerOnly();
    }

    /**
     * Counts players whose block position lies in the region and who are neither owners nor
     * members. Example: three players inside, one of them an owner, gives 2. It gives 0 when the
     * players-inside lookup fails.
     */
    private int countUntrustedPlayersInside(Object region) {
        Set<UUID> trustedPlayers = getTrustedPlayerUuids(region);
        int count = 0;
        for (Player player : getPlayersInsideRegion(region)) {
            if (!trustedPlayers.contains(player.getUniqueId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the union of owner and member UUIDs as an immutable set, or an empty set when the
     * reflective calls fail.
     */
    private Set<UUID> getTrustedPlayerUuids(Object region) {
        try {
            Set<UUID> trusted = new HashSet<>(castUuidList(invoke(regionGetOwnersMethod, region)));
            trusted.addAll(castUuidList(invoke(regionGetMembersMethod, region)));
            return Set.copyOf(trusted);
        } catch (Exception exception) {
            logDebugFailure("Could not resolve trusted players for a protection.", exception);
            return Set.of();
        }
    }

    /**
     * Forgets every running cooldown, so all rules become editable again immediately.
     */
    public void clearRuleCooldowns() {
        ruleCooldownExpiries.clear();
    }

    private void cancelDisabledRuleNormalization() {
        if (disabledRuleSyncTask != null) {
            disabledRuleSyncTask.cancel();
            disabledRuleSyncTask = null;
        }
    }

    /**
     * Sets every disabled rule's flag that currently has a value to null and returns how many were
     * cleared. Example: two disabled rules, one set to DENY and one unset, gives 1. With a key
     * set, each region is handled at most once per set; with null, no deduplication is done.
     */
    private int normalizeDisabledRulesOnRegion(Object region, Set<String> normalizedRegionKeys) {
        List<ProtectionRuleDefinition> disabledDefinitions = protectionRuleManager.getDisabledDefinitions();
        if (!hasStateFlagSupport() || disabledDefinitions.isEmpty()) {
            return 0;
        }

        try {
            String normalizedKey = normalizedRegionKeys == null ? null : normalizeReferenceKey(toReference(region));
            // Set.add returns false for a key already seen, so a region reached twice in one scan
            // is skipped the second time.
            if (normalizedKey != null && !normalizedRegionKeys.add(normalizedKey)) {
                return 0;
            }

            Object protectedRegion = invoke(regionGetWgRegionMethod, region);
            if (protectedRegion == null) {
                return 0;
            }

            int changes = 0;
            for (ProtectionRuleDefinition definition : disabledDefinitions) {
                Object flag = invoke(flagRegistryGetMethod, worldGuardFlagRegistry, definition.worldGuardFlag());
                if (flag == null || !stateFlagClass.isInstance(flag)) {
                    continue;
                }

                Object currentValue = invoke(protectedRegionGetFlagMethod, protectedRegion, flag);
                // Rules that already inherit need no write and are not counted as changes.
                if (currentValue == null) {
                    continue;
                }

                invoke(protectedRegionSetFlagMethod, protectedRegion, flag, null);
                changes++;
            }
            return changes;
        } catch (Exception exception) {
            logDebugFailure("Could not normalize disabled protection rules on an existing protection.", exception);
            return 0;
        }
    }

    /**
     * Returns whole seconds left, rounded up. Example: 1,200 ms left gives ceil(1.2) = 2.
     * Admin-bypass players and rules with no positive cooldown always get 0.
     */
    private int getRemainingRuleCooldownSeconds(
            ProtectionReference reference,
            ProtectionRuleDefinition definition,
            boolean hasAdminBypass) {
        if (hasAdminBypass || definition.cooldownSeconds() <= 0) {
            return 0;
        }

        String cooldownKey = buildRuleCooldownKey(reference, definition.id());
        Long expiryMillis = ruleCooldownExpiries.get(cooldownKey);
        if (expiryMillis == null) {
            return 0;
        }

        long remainingMillis = expiryMillis - System.currentTimeMillis();
        if (remainingMillis <= 0L) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // newer expiry stored concurrently is kept.
            ruleCooldownExpiries.remove(cooldownKey, expiryMillis);
            return 0;
        }
        return (int) Math.ceil(remainingMillis / 1000.0D);
    }

    /**
     * Overwrites any earlier expiry for the same region and rule. The seconds are multiplied as a
     * long, so a large cooldown does not overflow int. Example: 30 seconds gives now + 30,000 ms.
     */
    private void activateRuleCooldown(ProtectionReference reference, ProtectionRuleDefinition definition) {
        if (definition.cooldownSeconds() <= 0) {
            return;
        }

        long expiryMillis = System.currentTimeMillis() + (definition.cooldownSeconds() * 1000L);
        ruleCooldownExpiries.put(buildRuleCooldownKey(reference, definition.id()), expiryMillis);
    }

    /**
     * X and Z extent of the WorldGuard region in blocks, inclusive of both edges, plus their
     * product.
     */
    private record ProtectionFootprint(int sizeX, int sizeZ, long area) {
    }

    /**
     * Checks the owner list first and falls back to the region's isOwner method only if reading
     * the list throws; false when both fail.
     */
    private boolean isOwner(UUID uuid, Object region) {
        try {
            return castUuidList(invoke(regionGetOwnersMethod, region)).contains(uuid);
        } catch (Exception exception) {
            try {
                return (Boolean) invoke(regionIsOwnerMethod, region, uuid);
            } catch (Exception fallbackException) {
                logDebugFailure("Could not validate region ownership for UUID '" + uuid + "'.", fallbackException);
                return false;
            }
        }
    }

    /**
     * The set tested includes owners, so this is true for owners as well as members.
     */
    private boolean isMember(UUID uuid, Object region) {
        try {
            return getTrustedPlayerUuids(region).contains(uuid);
        } catch (Exception exception) {
            try {
                return (Boolean) invoke(regionIsMemberMethod, region, uuid);
            } catch (Exception fallbackException) {
                logDebugFailure("Could not validate region membership for UUID '" + uuid + "'.", fallbackException);
                return false;
            }
        }
    }

    /**
     * Member count excludes owners, so a player in both lists counts once as owner. Any failure,
     * including unboxing a null hidden flag, is rethrown as IllegalStateException, which fails the
     * whole list load.
     */
    private ProtectionRecord createRecord(Object region, ProtectionRelationship relationship) {
        try {
            World world = (World) invoke(regionGetWorldMethod, region);
            String regionId = (String) invoke(regionGetIdMethod, region);
            String type = (String) invoke(regionGetTypeMethod, region);
            Block protectBlock = (Block) invoke(regionGetProtectBlockMethod, region);
            List<UUID> ownerUuids = castUuidList(invoke(regionGetOwnersMethod, region));
            List<UUID> memberUuids = new ArrayList<>(castUuidList(invoke(regionGetMembersMethod, region)));
            memberUuids.removeAll(ownerUuids);
            // instanceof is false for null, so a region without a home reports no home instead of
            // throwing.
            boolean homeAvailable = invoke(regionGetHomeMethod, region) instanceof Location;
            boolean hidden = (Boolean) invoke(regionIsHiddenMethod, region);
            ProtectionFootprint footprint = resolveProtectionFootprint(region);

            return new ProtectionRecord(
                    new ProtectionReference(world.getName(), regionId),
                    resolveDisplayName(region),
                    type == null ? "UNKNOWN" : type,
                    resolveProtectionIconMaterial(type, protectBlock),
                    footprint.sizeX(),
                    footprint.sizeZ(),
                    footprint.area(),
                    memberUuids.size(),
                    ownerUuids.size(),
                    homeAvailable,
                    hidden,
                    relationship);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not convert a ProtectionStones region into GUI data.", exception);
        }
    }

    /**
     * Like createRecord, but it also resolves the player's relationship and sorted name entries,
     * and adds anchor coordinates. Failures are rethrown as IllegalStateException to the caller of
     * getProtectionDetails.
     */
    private ProtectionDetails createDetails(Player player, Object region) {
        try {
            World world = (World) invoke(regionGetWorldMethod, region);
            String regionId = (String) invoke(regionGetIdMethod, region);
            String type = (String) invoke(regionGetTypeMethod, region);
            Block protectBlock = (Block) invoke(regionGetProtectBlockMethod, region);
            List<UUID> ownerUuids = castUuidList(invoke(regionGetOwnersMethod, region));
            List<UUID> memberUuids = new ArrayList<>(castUuidList(invoke(regionGetMembersMethod, region)));
            memberUuids.removeAll(ownerUuids);
            Location homeLocation = (Location) invoke(regionGetHomeMethod, region);
            boolean hidden = (Boolean) invoke(regionIsHiddenMethod, region);
            ProtectionFootprint footprint = resolveProtectionFootprint(region);

            // The shown coordinates come from the protection block, or from the world spawn when
            // the region has no block.
            Location anchor = protectBlock != null && protectBlock.getLocation() != null
                    ? protectBlock.getLocation()
                    : world.getSpawnLocation();

            return new ProtectionDetails(
                    new ProtectionReference(world.getName(), regionId),
                    resolveDisplayName(region),
                    type == null ? "UNKNOWN" : type,
                    resolveProtectionIconMaterial(type, protectBlock),
                    anchor.getBlockX(),
                    anchor.getBlockY(),
                    anchor.getBlockZ(),
                    footprint.sizeX(),
                    footprint.sizeZ(),
                    footprint.area(),
                    memberUuids.size(),
                    ownerUuids.size(),
                    homeLocation != null,
                    hidden,
                    resolveRelationship(player.getUniqueId(), region),
                    buildPlayerEntries(memberUuids),
                    buildPlayerEntries(ownerUuids));
        } catch (Exception exception) {
            throw new IllegalStateException("Could not build protection details from ProtectionStones data.", exception);
        }
    }

    /**
     * Uses the stored home when the setting allows it (default true) and a home exists. Otherwise,
     * if the fallback setting is on (default true), it searches around the protection block. It is
     * empty when both are unavailable or on error.
     */
    private Optional<Location> resolveTeleportLocation(Object region) {
        try {
            Location homeLocation = (Location) invoke(regionGetHomeMethod, region);
            if (configManager.getMainConfig().getBoolean("settings.use-protection-home-if-available", true)
                    && homeLocation != null) {
                // A clone of the home is returned, so callers can change it freely.
                return Optional.of(homeLocation.clone());
            }

            if (!configManager.getMainConfig().getBoolean("settings.safe-teleport-fallback", true)) {
                return Optional.empty();
            }

            Block protectBlock = (Block) invoke(regionGetProtectBlockMethod, region);
            if (protectBlock == null) {
                return Optional.empty();
            }
            return resolveSafeFallbackTeleportLocation(protectBlock);
        } catch (Exception exception) {
            logDebugFailure("Could not resolve a safe teleport location from a ProtectionStones region.", exception);
            return Optional.empty();
        }
    }

    /**
     * Checks nine columns in order: the block's own, the four orthogonal neighbours, then the four
     * diagonals. Each column is scanned upward and the first standable spot wins, centred on the
     * block. Example: block at y 64 in a world from -64 to 320 gives startY max(-63, 65) = 65 and
     * maxY min(318, 70) = 70.
     */
    private Optional<Location> resolveSafeFallbackTeleportLocation(Block protectBlock) {
        World world = protectBlock.getWorld();
        if (world == null) {
            return Optional.empty();
        }

        int[][] offsets = new int[][] {
                {0, 0},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {1, -1},
                {-1, 1},
                {-1, -1}
        };

        int startY = Math.max(world.getMinHeight() + 1, protectBlock.getY() + 1);
        // Two below the maximum height keeps the head block at y + 1 inside the buildable range.
        int maxY = Math.min(world.getMaxHeight() - 2, protectBlock.getY() + 6);

        for (int[] offset : offsets) {
            int x = protectBlock.getX() + offset[0];
            int z = protectBlock.getZ() + offset[1];

            for (int y = startY; y <= maxY; y++) {
                Block support = world.getBlockAt(x, y - 1, z);
                Block feet = world.getBlockAt(x, y, z);
                Block head = world.getBlockAt(x, y + 1, z);
                if (isSafeTeleportStand(support, feet, head)) {
                    return Optional.of(new Location(world, x + 0.5D, y, z + 0.5D));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Needs a solid support block and passable feet and head blocks, none of them on the hazard
     * list.
     */
    private boolean isSafeTeleportStand(Block support, Block feet, Block head) {
        Material supportType = support.getType();
        Material feetType = feet.getType();
        Material headType = head.getType();

        return supportType.isSolid()
                && !isDangerousTeleportBlock(supportType)
                && feet.isPassable()
                && head.isPassable()
                && !isDangerousTeleportBlock(feetType)
                && !isDangerousTeleportBlock(headType);
    }

    /**
     * Covers blocks that pass the solid or passable tests yet harm or trap a player, such as water
     * and fire, which are passable, or magma and cactus, which are solid.
     */
    private boolean isDangerousTeleportBlock(Material material) {
        return switch (material) {
            case LAVA,
                WATER,
                BUBBLE_COLUMN,
                POWDER_SNOW,
                FIRE,
                SOUL_FIRE,
                MAGMA_BLOCK,
                CAMPFIRE,
                SOUL_CAMPFIRE,
                CACTUS,
                SWEET_BERRY_BUSH,
                WITHER_ROSE -> true;
            default -> false;
        };
    }

    /**
     * Collects regions from every world, derives the player's relationship, and filters by mode:
     * OWNED and MEMBER use the view predicates, HOMES needs a home, and ALL keeps everything.
     * Duplicates are dropped by lower-cased world:id, first occurrence kept. The list is sorted by
     * display name ignoring case and returned immutable.
     */
    private List<ProtectionRecord> loadPlayerProtectionsSync(UUID playerUuid, World referenceWorld, ProtectionListMode mode) throws Exception {
        Object psPlayer = invoke(psPlayerFromUuidMethod, null, playerUuid);
        List<Object> regions = loadPlayerRegionsAcrossWorlds(psPlayer, referenceWorld, mode);

        List<ProtectionRecord> records = new ArrayList<>();
        Set<String> seenReferences = new HashSet<>();
        for (Object region : regions) {
            ProtectionRelationship relationship = resolveRelationship(playerUuid, region);
            ProtectionRecord record = createRecord(region, relationship);
            if (mode == ProtectionListMode.OWNED && !belongsToOwnedView(record)) {
                continue;
            }
            if (mode == ProtectionListMode.MEMBER && !belongsToSharedView(record)) {
                continue;
            }
            if (mode == ProtectionListMode.HOMES && !record.homeAvailable()) {
                continue;
            }
            String referenceKey = normalizeReferenceKey(record.reference());
            if (!seenReferences.add(referenceKey)) {
                continue;
            }
            records.add(record);
        }

        records.sort(Comparator.comparing(ProtectionRecord::displayName, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(records);
    }

    /**
     * The reference world is sorted first. For HOMES it uses getHomes when available and otherwise
     * falls back to all regions, which the caller then filters by homeAvailable.
     */
    private List<Object> loadPlayerRegionsAcrossWorlds(Object psPlayer, World referenceWorld, ProtectionListMode mode) throws Exception {
        List<Object> regions = new ArrayList<>();
        List<World> worlds = new ArrayList<>(plugin.getServer().getWorlds());
        // The comparator puts the player's current world ahead of the rest. List.sort is stable,
        // so the other worlds keep the server's order, and duplicates from the current world win
        // during deduplication.
        worlds.sort((first, second) -> Boolean.compare(second.equals(referenceWorld), first.equals(referenceWorld)));

        for (World world : worlds) {
            List<Object> worldRegions = switch (mode) {
                case OWNED, MEMBER, ALL -> castList(invoke(psPlayerGetRegionsMethod, psPlayer, world, true));
                case HOMES -> psPlayerGetHomesMethod != null
                        ? castList(invoke(psPlayerGetHomesMethod, psPlayer, world))
                        : castList(invoke(psPlayerGetRegionsMethod, psPlayer, world, true));
            };
            regions.addAll(worldRegions);
        }
        return regions;
    }

    /**
     * Tries the group lookup first when that method exists, then the single-location lookup. It
     * returns the first non-null region the player may access, or null.
     */
    private Object resolveCurrentAccessibleRegion(Player player) throws Exception {
        Location location = player.getLocation();
        List<Method> lookupMethods = new ArrayList<>();
        if (psRegionFromLocationGroupMethod != null) {
            lookupMethods.add(psRegionFromLocationGroupMethod);
        }
        lookupMethods.add(psRegionFromLocationMethod);

        for (Method lookupMethod : lookupMethods) {
            Object region = invoke(lookupMethod, null, location);
            if (region != null && canAccess(player, region)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Anything not owned is reported as MEMBER, including regions an admin-bypass player reached
     * without belonging to them.
     */
    private ProtectionRelationship resolveRelationship(UUID playerUuid, Object region) {
        return isOwner(playerUuid, region)
                ? ProtectionRelationship.OWNER
                : ProtectionRelationship.MEMBER;
    }

    /**
     * Prefers the placed block's material when it is not air. Then it tries the type string as
     * given, then the part after a namespace colon in upper case, and finally falls back to
     * EMERALD_BLOCK. Example: "custom:gold_block" that fails the direct match becomes
     * "GOLD_BLOCK".
     */
    private Material resolveProtectionIconMaterial(String type, Block protectBlock) {
        if (protectBlock != null) {
            Material blockMaterial = protectBlock.getType();
            if (blockMaterial != null && !blockMaterial.isAir()) {
                return blockMaterial;
            }
        }

        if (type != null && !type.isBlank()) {
            String normalized = type.trim();
            Material directMatch = Material.matchMaterial(normalized);
            if (directMatch != null) {
                return directMatch;
            }

            int namespaceSeparator = normalized.indexOf(':');
            // The prefix is stripped only when at least one character follows the colon; a
            // trailing colon leaves the string as it is.
            if (namespaceSeparator >= 0 && namespaceSeparator + 1 < normalized.length()) {
                normalized = normalized.substring(namespaceSeparator + 1);
            }

            Material upperCaseMatch = Material.matchMaterial(normalized.toUpperCase(Locale.ROOT));
            return upperCaseMatch == null ? Material.EMERALD_BLOCK : upperCaseMatch;
        }

        return Material.EMERALD_BLOCK;
    }

    /**
     * Reads min and max points by reflection on the region's runtime class. Example: x from 10 to
     * 30 and z from 0 to 20 give 21 by 21 with area 441. The area is multiplied as a long, and any
     * failure gives UNKNOWN_FOOTPRINT.
     */
    private ProtectionFootprint resolveProtectionFootprint(Object region) {
        try {
            Object protectedRegion = invoke(regionGetWgRegionMethod, region);
            if (protectedRegion == null) {
                return UNKNOWN_FOOTPRINT;
            }

            Method getMinimumPointMethod = protectedRegion.getClass().getMethod("getMinimumPoint");
            Method getMaximumPointMethod = protectedRegion.getClass().getMethod("getMaximumPoint");
            Object minimumPoint = invoke(getMinimumPointMethod, protectedRegion);
            Object maximumPoint = invoke(getMaximumPointMethod, protectedRegion);
            if (minimumPoint == null || maximumPoint == null) {
                return UNKNOWN_FOOTPRINT;
            }

            Method getBlockXMethod = minimumPoint.getClass().getMethod("getBlockX");
            Method getBlockZMethod = minimumPoint.getClass().getMethod("getBlockZ");
            int minX = (Integer) invoke(getBlockXMethod, minimumPoint);
            int maxX = (Integer) invoke(getBlockXMethod, maximumPoint);
            int minZ = (Integer) invoke(getBlockZMethod, minimumPoint);
            int maxZ = (Integer) invoke(getBlockZMethod, maximumPoint);

            int sizeX = Math.abs(maxX - minX) + 1;
            int sizeZ = Math.abs(maxZ - minZ) + 1;
            long area = (long) sizeX * sizeZ;
            return new ProtectionFootprint(sizeX, sizeZ, area);
        } catch (Exception ignored) {
            return UNKNOWN_FOOTPRINT;
        }
    }

    /**
     * Prefers a non-blank custom name, then the region id, then the translated unknown label,
     * which is also used when the reflective calls throw.
     */
    private String resolveDisplayName(Object region) {
        try {
            String name = (String) invoke(regionGetNameMethod, region);
            if (name != null && !name.isBlank()) {
                return name;
            }
            String regionId = (String) invoke(regionGetIdMethod, region);
            return regionId == null ? translationManager.get("general.unknown-protection", "Unknown Protection") : regionId;
        } catch (Exception exception) {
            return translationManager.get("general.unknown-protection", "Unknown Protection");
        }
    }

    /**
     * Filters online players to the region's world, then asks WorldGuard whether their block
     * coordinates lie in the region. It is empty when the world, backing region or contains handle
     * is missing, or on error.
     */
    private List<Player> getPlayersInsideRegion(Object region) {
        try {
            World world = (World) invoke(regionGetWorldMethod, region);
            Object protectedRegion = invoke(regionGetWgRegionMethod, region);
            if (world == null || protectedRegion == null || protectedRegionContainsMethod == null) {
                return List.of();
            }

            List<Player> playersInside = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getWorld().equals(world)) {
                    continue;
                }
                Location location = player.getLocation();
                boolean inside = (Boolean) invoke(protectedRegionContainsMethod,
                        protectedRegion,
                        location.getBlockX(),
                        location.getBlockY(),
                        location.getBlockZ());
                if (inside) {
                    playersInside.add(player);
                }
            }
            return List.copyOf(playersInside);
        } catch (Exception exception) {
            logDebugFailure("Could not resolve players currently inside a protection.", exception);
            return List.of();
        }
    }

    /**
     * Sends only when the definition enables notifications, and never to the actor. %actor% and
     * %player_name% both carry the actor's name, and %rule_state% and %flag_value% both carry the
     * translated state.
     */
    private void notifyPlayersInsideAboutRuleChange(
            Player actor,
            Object region,
            ProtectionRuleDefinition definition,
            ProtectionRuleState newState) {
        if (!definition.notifyPlayersInsideOnChange()) {
            return;
        }

        String protectionName = resolveDisplayName(region);
        String stateName = translateRuleState(newState);
        Map<String, String> placeholders = Map.of(
            "%actor%", actor.getName(),
            "%player_name%", actor.getName(),
            "%protection_name%", protectionName,
            "%rule_name%", definition.displayName(),
            "%rule_state%", stateName,
            "%flag_value%", stateName);

        for (Player playerInside : getPlayersInsideRegion(region)) {
            if (playerInside.getUniqueId().equals(actor.getUniqueId())) {
                continue;
            }
            plugin.getMessageManager().send(playerInside, "flags.changed-inside", placeholders);
        }
    }

    /**
     * One message covers the whole preset, sent if any changed definition enables notifications;
     * %applied_count% is the number of rules written.
     */
    private void notifyPlayersInsideAboutPresetApply(
            Player actor,
            Object region,
            ProtectionRulePreset preset,
            List<ProtectionRuleDefinition> changedDefinitions,
            int appliedCount) {
        if (changedDefinitions.isEmpty()) {
            return;
        }

        boolean notify = changedDefinitions.stream().anyMatch(ProtectionRuleDefinition::notifyPlayersInsideOnChange);
        if (!notify) {
            return;
        }

        Map<String, String> placeholders = Map.of(
            "%actor%", actor.getName(),
            "%player_name%", actor.getName(),
            "%protection_name%", resolveDisplayName(region),
            "%preset_name%", preset.displayName(),
            "%applied_count%", String.valueOf(appliedCount));

        for (Player playerInside : getPlayersInsideRegion(region)) {
            if (playerInside.getUniqueId().equals(actor.getUniqueId())) {
                continue;
            }
            plugin.getMessageManager().send(playerInside, "flags.preset-changed-inside", placeholders);
        }
    }

    /**
     * Resolves each UUID to a name and sorts the entries ignoring case into an immutable list.
     */
    private List<PlayerEntry> buildPlayerEntries(List<UUID> uuids) {
        List<PlayerEntry> entries = new ArrayList<>();
        for (UUID uuid : uuids) {
            entries.add(resolvePlayerEntry(uuid));
        }

        entries.sort(Comparator.comparing(PlayerEntry::name, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    /**
     * Online players get their live name. Offline ones get their last known name, or the UUID
     * string when none is known.
     */
    private PlayerEntry resolvePlayerEntry(UUID uuid) {
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null) {
            return new PlayerEntry(uuid, onlinePlayer.getName(), true);
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String name = offlinePlayer.getName();
        return new PlayerEntry(uuid, name == null || name.isBlank() ? uuid.toString() : name, false);
    }

    /**
     * Unchecked cast of whatever list the reflective call returned; any non-list, including null,
     * becomes an empty immutable list.
     */
    private List<Object> castList(Object object) {
        if (object instanceof List<?> list) {
            return (List<Object>) list;
        }
        return List.of();
    }

    /**
     * Keeps only UUID elements and returns an unmodifiable list; a non-list result gives an empty
     * list.
     */
    private List<UUID> castUuidList(Object object) {
        if (object instanceof List<?> list) {
            return list.stream()
                    .filter(UUID.class::isInstance)
                    .map(UUID.class::cast)
                    .toList();
        }
        return List.of();
    }

    /**
     * Pass null as the instance for static methods. Exceptions thrown by the target arrive wrapped
     * in InvocationTargetException, which is a ReflectiveOperationException.
     */
    private Object invoke(Method method, Object instance, Object... args) throws ReflectiveOperationException {
        return method.invoke(instance, args);
    }

    /**
     * Throws if the region has no world, since getName is called on it directly.
     */
    private ProtectionReference toReference(Object region) throws ReflectiveOperationException {
        World world = (World) invoke(regionGetWorldMethod, region);
        String regionId = (String) invoke(regionGetIdMethod, region);
        return new ProtectionReference(world.getName(), regionId);
    }

    /**
     * Returns null instead of throwing, for API methods that only some ProtectionStones versions
     * provide.
     */
    private Method findMethod(Class<?> type, String methodName, Class<?>... parameterTypes) {
        try {
            return type.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }

    /**
     * Keeps its position across ticks with a world index and region iterator, and handles at most
     * MAX_REGIONS_PER_TICK WorldGuard regions per run. Each one is converted to a ProtectionStones
     * region and has its disabled flags cleared, and the shared key set makes sure each region is
     * cleared once.
     */
    private final class DisabledRuleNormalizationRunner implements Runnable {

        /**
         * Counts every WorldGuard region taken from the iterator, including those for which
         * fromWGRegion returns null.
         */
        private static final int MAX_REGIONS_PER_TICK = 100;

        private final List<ProtectionRuleDefinition> disabledDefinitions;
        private final List<World> worlds;
        private final Set<String> normalizedRegionKeys = new HashSet<>();

        private int worldIndex;
        private World currentWorld;
        private Iterator<?> currentRegionIterator;
        private int scannedRegions;
        private int normalizedRegions;
        private int normalizedFlags;

        private DisabledRuleNormalizationRunner(List<ProtectionRuleDefinition> disabledDefinitions) {
            // Both lists are snapshots taken when the runner is created, so worlds loaded later
            // are not scanned in this pass.
            this.disabledDefinitions = List.copyOf(disabledDefinitions);
            this.worlds = List.copyOf(plugin.getServer().getWorlds());
        }

        @Override
        public void run() {
            int processedThisTick = 0;
            try {
                while (processedThisTick < MAX_REGIONS_PER_TICK) {
                    if (!ensureIterator()) {
                        finish();
                        return;
                    }

                    // ensureIterator has just confirmed hasNext, so next cannot run past the end
                    // here.
                    Object protectedRegion = currentRegionIterator.next();
                    processedThisTick++;

                    Object psRegion = invoke(psRegionFromWgRegionMethod, null, currentWorld, protectedRegion);
                    if (psRegion == null) {
                        continue;
                    }

                    // Only converted ProtectionStones regions are counted as scanned; regions with
                    // no change are not counted as normalized.
                    scannedRegions++;
                    int changes = normalizeDisabledRulesOnRegion(psRegion, normalizedRegionKeys);
                    if (changes > 0) {
                        normalizedRegions++;
                        normalizedFlags += changes;
                    }
                }
            } catch (Exception exception) {
                // Any exception stops the whole scan, and no completion summary is logged for it.
                cancelDisabledRuleNormalization();
                logDebugFailure("Disabled protection-rule normalization stopped unexpectedly.", exception);
            }
        }

        /**
         * Moves to the next world whose region manager exists and has regions, and returns false
         * once every world has been used. The region map's values are copied into a new list, so
         * the iterator kept across ticks walks the copy.
         */
        private boolean ensureIterator() throws ReflectiveOperationException {
            while (currentRegionIterator == null || !currentRegionIterator.hasNext()) {
                if (worldIndex >= worlds.size()) {
                    return false;
                }

                currentWorld = worlds.get(worldIndex++);
                Object adaptedWorld = invoke(bukkitAdapterAdaptMethod, null, currentWorld);
                // The platform and region container are looked up again for each world rather than
                // cached.
                Object platform = invoke(worldGuardGetPlatformMethod, worldGuardInstance);
                Object regionContainer = invoke(worldGuardPlatformGetRegionContainerMethod, platform);
                Object regionManager = invoke(regionContainerGetMethod, regionContainer, adaptedWorld);

                if (regionManager == null) {
                    currentRegionIterator = null;
                    continue;
                }

                Object regions = invoke(regionManagerGetRegionsMethod, regionManager);
                if (!(regions instanceof Map<?, ?> regionMap) || regionMap.isEmpty()) {
                    currentRegionIterator = null;
                    continue;
                }

                currentRegionIterator = new ArrayList<>(regionMap.values()).iterator();
            }
            return true;
        }

        /**
         * Cancels the timer before logging, so the summary is written once.
         */
        private void finish() {
            cancelDisabledRuleNormalization();
            plugin.getPluginLogger().infoPath(
                    "console.disabled-rules-sync-finished",
                    Map.of(
                            "%disabled_rules%", String.valueOf(disabledDefinitions.size()),
                            "%scanned_regions%", String.valueOf(scannedRegions),
                            "%normalized_regions%", String.valueOf(normalizedRegions),
                            "%normalized_flags%", String.valueOf(normalizedFlags)));
        }
    }

    /**
     * INHERIT maps to null, so writing it removes the flag from the region.
     */
    private Object toStateFlagValue(ProtectionRuleState state) {
        return switch (state) {
            case ALLOW -> stateAllow;
            case DENY -> stateDeny;
            case INHERIT -> null;
        };
    }

    /**
     * Example: world "World" and region "Farm_1" give "world:farm_1", so comparisons ignore case.
     */
    private String normalizeReferenceKey(ProtectionReference reference) {
        return reference.worldName().toLowerCase(Locale.ROOT) + ":" + reference.regionId().toLowerCase(Locale.ROOT);
    }

    /**
     * Appends the lower-cased rule id, for example "world:farm_1:build", so one region's rules
     * cool down independently.
     */
    private String buildRuleCooldownKey(ProtectionReference reference, String ruleId) {
        return normalizeReferenceKey(reference) + ":" + ruleId.toLowerCase(Locale.ROOT);
    }

    /**
     * Falls back to English labels when a translation key is missing.
     */
    public String translateRuleState(ProtectionRuleState state) {
        return switch (state) {
            case ALLOW -> translationManager.get("status.rules.state.allow", "Allowed");
            case DENY -> translationManager.get("status.rules.state.deny", "Blocked");
            case INHERIT -> translationManager.get("status.rules.state.inherit", "Server Default");
        };
    }

    /**
     * Logs only the exception's simple class name and message, without a stack trace.
     */
    private void logDebugFailure(String message, Exception exception) {
        plugin.getPluginLogger().debug(message + " (" + exception.getClass().getSimpleName() + ": " + exception.getMessage() + ")");
    }

    /**
     * Outcomes of renameProtection; FAILED covers both missing manage rights and reflective
     * errors.
     */
    public enum RenameResult {
        SUCCESS,
        INVALID,
        ALREADY_USED,
        UNCHANGED,
        FAILED
    }

    /**
     * The reason behind an access change; only SUCCESS means a region was modified.
     */
    public enum AccessMutationStatus {
        SUCCESS,
        NO_MANAGE_ACCESS,
        ALREADY_OWNER,
        ALREADY_MEMBER,
        NOT_OWNER,
        NOT_MEMBER,
        LAST_OWNER_PROTECTED,
        FAILED
    }

    /**
     * Wraps the status so callers can test success with successful().
     */
    public record AccessMutationResult(AccessMutationStatus status) {

        public static AccessMutationResult success() {
            return new AccessMutationResult(AccessMutationStatus.SUCCESS);
        }

        public static AccessMutationResult noManageAccess() {
            return new AccessMutationResult(AccessMutationStatus.NO_MANAGE_ACCESS);
        }

        public static AccessMutationResult alreadyOwner() {
            return new AccessMutationResult(AccessMutationStatus.ALREADY_OWNER);
        }

        public static AccessMutationResult alreadyMember() {
            return new AccessMutationResult(AccessMutationStatus.ALREADY_MEMBER);
        }

        public static AccessMutationResult notOwner() {
            return new AccessMutationResult(AccessMutationStatus.NOT_OWNER);
        }

        public static AccessMutationResult notMember() {
            return new AccessMutationResult(AccessMutationStatus.NOT_MEMBER);
        }

        public static AccessMutationResult lastOwnerProtected() {
            return new AccessMutationResult(AccessMutationStatus.LAST_OWNER_PROTECTED);
        }

        public static AccessMutationResult failure() {
            return new AccessMutationResult(AccessMutationStatus.FAILED);
        }

        public boolean successful() {
            return status == AccessMutationStatus.SUCCESS;
        }
    }

    /**
     * There are three shapes: success has a non-null state; locked has a null state, a reason and
     * failed false; failure has failed true.
     */
    public record RuleChangeResult(ProtectionRuleState newState, String lockedReason, boolean failed) {

        public static RuleChangeResult success(ProtectionRuleState newState) {
            return new RuleChangeResult(newState, "", false);
        }

        public static RuleChangeResult locked(String lockedReason) {
            return new RuleChangeResult(null, lockedReason == null ? "" : lockedReason, false);
        }

        public static RuleChangeResult failure() {
            return new RuleChangeResult(null, "", true);
        }

        public boolean succeeded() {
            return newState != null && !failed;
        }

        public boolean locked() {
            return newState == null && !failed;
        }
    }

    /**
     * failure() is marked by appliedCount -1, while unavailable() is all zeros, so unavailable is
     * neither failed nor blocked.
     */
    public record RulePresetApplyResult(
            int appliedCount,
            int blockedCount,
            int unsupportedCount) {

        public static RulePresetApplyResult unavailable() {
            return new RulePresetApplyResult(0, 0, 0);
        }

        public static RulePresetApplyResult failure() {
            return new RulePresetApplyResult(-1, 0, 0);
        }

        public boolean failed() {
            return appliedCount < 0;
        }

        public boolean appliedAny() {
            return appliedCount > 0;
        }

        /**
         * Partial means something was applied and something else was blocked or unsupported, for
         * example (1, 1, 0).
         */
        public boolean partial() {
            return appliedAny() && (blockedCount > 0 || unsupportedCount > 0);
        }

        /**
         * Example: (0, 2, 0) is blocked. (0, 0, 0), as when every preset rule already matched, is
         * not blocked.
         */
        public boolean blocked() {
            return !failed() && appliedCount == 0 && (blockedCount > 0 || unsupportedCount > 0);
        }
    }
}

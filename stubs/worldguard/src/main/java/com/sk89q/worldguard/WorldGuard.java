// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard;

import java.util.List;

import com.sk89q.worldguard.internal.platform.Platform;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

/** The process-wide WorldGuard: its flag registry and its platform (the region container). */
public final class WorldGuard {

    /** Every state flag the stand-in knows, registered under these names. */
    private static final List<String> STATE_FLAG_NAMES = List.of(
            "entry", "pvp", "use", "interact", "chest-access", "ride", "enderpearl", "sleep",
            "item-drop", "item-pickup", "vehicle-place", "vehicle-destroy", "respawn-anchors", "lighter",
            "block-trampling", "item-frame-rotation", "use-anvil", "chorus-fruit-teleport", "potion-splash",
            "firework-damage", "tnt", "creeper-explosion", "other-explosion", "fire-spread", "lava-fire",
            "mob-spawning", "damage-animals", "enderman-grief");

    private static final WorldGuard INSTANCE = new WorldGuard();

    private final FlagRegistry flagRegistry = new FlagRegistry(STATE_FLAG_NAMES.stream().map(StateFlag::new).toList());
    private final Platform platform = new Platform();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    public Platform getPlatform() {
        return platform;
    }
}

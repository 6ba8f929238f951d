/*
 * Loads protection rule definitions and presets from the flags config into immutable, pre-sorted
 * snapshots that menu code reads without touching configuration again. reload() rebuilds every
 * snapshot in one pass: enabled rules (configured ones plus ones derived from the main config's
 * legacy state-toggle list), disabled rules, and then presets, whose states may only target
 * enabled rules. Every lookup passes its id through normalizeId, so ids match trimmed and
 * lower-cased. Reload assigns new immutable collections to the fields, so a list a caller fetched
 * earlier keeps its old contents. The constructor calls reload, so the snapshots are filled as
 * soon as the object exists.
 */
package me.galveren.gui4protectionstones.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import me.galveren.gui4protectionstones.model.ProtectionRuleDefinition;
import me.galveren.gui4protectionstones.model.ProtectionRulePreset;
import me.galveren.gui4protectionstones.model.ProtectionRuleState;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class ProtectionRuleManager {

    private final ConfigManager configManager;

    /**
     * Enabled rules sorted by order, then by display name ignoring case; these are the same
     * objects held as values in definitionsById.
     */
    private List<ProtectionRuleDefinition> visibleDefinitions = List.of();
    /**
     * Rules configured with enabled: false, kept apart so they can be listed or looked up without
     * counting as enabled.
     */
    private List<ProtectionRuleDefinition> disabledDefinitions = List.of();
    private Map<String, ProtectionRuleDefinition> definitionsById = Map.of();
    private Map<String, ProtectionRuleDefinition> disabledDefinitionsById = Map.of();
    private List<ProtectionRulePreset> presets = List.of();
    private Map<String, ProtectionRulePreset> presetsById = Map.of();
    /**
     * Defaults to 43; reload clamps it to at least 0 but checks no upper bound.
     */
    private int presetSlot = 43;
    private boolean presetApplicationEnabled = true;
    private String presetPermission = "";

    public ProtectionRuleManager(ConfigManager configManager) {
        this.configManager = configManager;
        reload();
    }

    public void reload() {
        // Negative configured slots become 0, e.g. -5 gives 0 while 50 stays 50.
        this.presetSlot = Math.max(0, this.configManager.getFlagsConfig().getInt("settings.preset-slot", 43));
        this.presetApplicationEnabled = this.configManager.getFlagsConfig().getBoolean("settings.allow-preset-application", true);
        this.presetPermission = this.configManager.getFlagsConfig().getString("settings.preset-permission", "");

        // Must be built before loadPresets, which filters preset states against this map.
        Map<String, ProtectionRuleDefinition> loadedDefinitions = loadDefinitions();
        // Ties on order fall back to display name without regard to case, e.g. two rules at order
        // 100 named "pvp" and "Entry" sort as Entry, then pvp.
        this.visibleDefinitions = loadedDefinitions.values().stream()
                .sorted(Comparator
                        .comparingInt(ProtectionRuleDefinition::order)
                        .thenComparing(ProtectionRuleDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        this.definitionsById = Map.copyOf(loadedDefinitions);
        // Disabled rules come from a second pass over the rules section; the disabled map inside
        // loadDefinitions only stops legacy flags from re-enabling them.
        this.disabledDefinitions = loadDisabledDefinitions().values().stream()
                .sorted(Comparator
                        .comparingInt(ProtectionRuleDefinition::order)
                        .thenComparing(ProtectionRuleDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Ids are unique here because they were map keys, so toUnmodifiableMap cannot hit a
        // duplicate key.
        this.disabledDefinitionsById = this.disabledDefinitions.stream()
                .collect(Collectors.toUnmodifiableMap(ProtectionRuleDefinition::id, definition -> definition));

        // Presets are checked against enabled rules only, legacy ones included, so a preset state
        // for a disabled rule is dropped.
        Map<String, ProtectionRulePreset> loadedPresets = loadPresets(loadedDefinitions);
        this.presets = loadedPresets.values().stream()
                .sorted(Comparator
                        .comparingInt(ProtectionRulePreset::order)
                        .thenComparing(ProtectionRulePreset::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        this.presetsById = Map.copyOf(loadedPresets);
    }

    public List<ProtectionRuleDefinition> getVisibleDefinitions() {
        return this.visibleDefinitions;
    }

    public Optional<ProtectionRuleDefinition> getDefinition(String ruleId) {
        return Optional.ofNullable(this.definitionsById.get(normalizeId(ruleId)));
    }

    public List<ProtectionRuleDefinition> getDisabledDefinitions() {
        return this.disabledDefinitions;
    }

    /**
     * Looks only among disabled rules; an enabled id gives an empty Optional here.
     */
    public Optional<ProtectionRuleDefinition> getDisabledDefinition(String ruleId) {
        return Optional.ofNullable(this.disabledDefinitionsById.get(normalizeId(ruleId)));
    }

    /**
     * True only for enabled rules, configured or legacy; disabled, unknown, blank and null ids all
     * give false.
     */
    public boolean isRuleEnabled(String ruleId) {
        return this.definitionsById.containsKey(normalizeId(ruleId));
    }

    public List<ProtectionRulePreset> getPresets() {
        return this.presets;
    }

    public Optional<ProtectionRulePreset> getPreset(String presetId) {
        return Optional.ofNullable(this.presetsById.get(normalizeId(presetId)));
    }

    /**
     * Cycles through presets in display order, wrapping from last to first; returns null when no
     * presets loaded.
     */
    public String getNextPresetId(String currentPresetId) {
        if (this.presets.isEmpty()) {
            return null;
        }

        String normalizedCurrentId = normalizeId(currentPresetId);
        int currentIndex = -1;
        for (int index = 0; index < this.presets.size(); index++) {
            if (this.presets.get(index).id().equals(normalizedCurrentId)) {
                currentIndex = index;
                break;
            }
        }

        // An unknown, blank or null current id starts at the first preset. With presets a, b, c:
        // current "c" gives (2 + 1) % 3 = 0, so "a"; current " B " normalizes to "b" and gives
        // "c".
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % this.presets.size();
        return this.presets.get(nextIndex).id();
    }

    public String getDefaultPresetId() {
        return this.presets.isEmpty() ? null : this.presets.get(0).id();
    }

    public int getPresetSlot() {
        return this.presetSlot;
    }

    public boolean isPresetApplicationEnabled() {
        // Reports false whenever no presets loaded, even if the config allows applying them.
        return this.presetApplicationEnabled && !this.presets.isEmpty();
    }

    public String getPresetPermission() {
        // Never returns null, so callers can call isBlank or equals on the result directly.
        return this.presetPermission == null ? "" : this.presetPermission;
    }

    /**
     * Returns enabled rules keyed by normalized id; keys that differ only by case or surrounding
     * spaces collapse, with the later entry overwriting the earlier.
     */
    private Map<String, ProtectionRuleDefinition> loadDefinitions() {
        Map<String, ProtectionRuleDefinition> loaded = new LinkedHashMap<>();
        Map<String, ProtectionRuleDefinition> disabled = new LinkedHashMap<>();
        ConfigurationSection rulesSection = this.configManager.getFlagsConfig().getConfigurationSection("rules");
        if (rulesSection != null) {
            for (String rawRuleId : rulesSection.getKeys(false)) {
                ConfigurationSection ruleSection = rulesSection.getConfigurationSection(rawRuleId);
                // Plain values under rules are ignored; each rule must be a section.
                if (ruleSection == null) {
                    continue;
                }

                ProtectionRuleDefinition definition = createConfiguredDefinition(rawRuleId, ruleSection);
                // A rule whose WorldGuard flag resolves blank is skipped, so it lands in neither
                // map and a legacy flag with the same id can still be added below.
                if (definition == null) {
                    continue;
                }

                // The enabled key defaults to true, so a rule section without it counts as
                // enabled.
                if (ruleSection.getBoolean("enabled", true)) {
                    loaded.put(definition.id(), definition);
                } else {
                    disabled.put(definition.id(), definition);
                }
            }
        }

        // Flags from the main config's state toggles become rules unless already configured (enabled or disabled)
        if (this.configManager.getFlagsConfig().getBoolean("settings.fallback-to-legacy-state-toggles", true)) {
            // Legacy rules take orders 1000, 1001 and so on in list order, so they sort after
            // configured rules left at the default order 100. Example: state-toggles [pvp, entry]
            // with pvp already configured adds only entry, at order 1000.
            int fallbackOrder = 1000;
            for (String legacyFlag : this.configManager.getMainConfig().getStringList("flags.state-toggles")) {
                String normalizedLegacyFlag = normalizeId(legacyFlag);
                // Skips blank entries, ids configured either way, and repeats in the list, since
                // each added flag is already in loaded when it appears again.
                if (normalizedLegacyFlag.isBlank() || loaded.containsKey(normalizedLegacyFlag) || disabled.containsKey(normalizedLegacyFlag)) {
                    continue;
                }
                loaded.put(normalizedLegacyFlag, createLegacyFallbackDefinition(normalizedLegacyFlag, fallbackOrder++));
            }
        }

        return loaded;
    }

    /**
     * Parses with the same rules as loadDefinitions but keeps only sections with enabled: false.
     */
    private Map<String, ProtectionRuleDefinition> loadDisabledDefinitions() {
        Map<String, ProtectionRuleDefinition> disabled = new LinkedHashMap<>();
        ConfigurationSection rulesSection = this.configManager.getFlagsConfig().getConfigurationSection("rules");
        if (rulesSection == null) {
            return disabled;
        }

        for (String rawRuleId : rulesSection.getKeys(false)) {
            ConfigurationSection ruleSection = rulesSection.getConfigurationSection(rawRuleId);
            if (ruleSection == null || ruleSection.getBoolean("enabled", true)) {
                continue;
            }

            ProtectionRuleDefinition definition = createConfiguredDefinition(rawRuleId, ruleSection);
            if (definition != null) {
                disabled.put(definition.id(), definition);
            }
        }

        return disabled;
    }

    private ProtectionRuleDefinition createConfiguredDefinition(String rawRuleId, ConfigurationSection ruleSection) {
        String ruleId = normalizeId(rawRuleId);
        // The WorldGuard flag defaults to the rule's own key and is normalized like an id, e.g.
        // key "PvP" with no worldguard-flag gives flag "pvp".
        String worldGuardFlag = normalizeId(ruleSection.getString("worldguard-flag", rawRuleId));
        if (worldGuardFlag.isBlank()) {
            return null;
        }

        // The default node appends the normalized id, e.g.
        // "gui4protectionstones.flags.rule.chest-access"; the permission check stays off unless
        // permission.enabled is true.
        String permissionNode = ruleSection.getString("permission.node", "gui4protectionstones.flags.rule." + ruleId);
        boolean permissionEnabled = ruleSection.getBoolean("permission.enabled", false);

        // Arguments are positional; cooldown is clamped to 0 or more (default 5), order defaults
        // to 100, owner-only to true and the other three switches to false.
        return new ProtectionRuleDefinition(
                ruleId,
                worldGuardFlag,
                ruleSection.getString("display-name", prettify(ruleId)),
                resolveMaterial(ruleSection.getString("material"), resolveFallbackMaterial(ruleId)),
                List.copyOf(ruleSection.getStringList("description")),
                ruleSection.getInt("order", 100),
                Math.max(0, ruleSection.getInt("cooldown-seconds", 5)),
                permissionNode,
                permissionEnabled,
                ruleSection.getBoolean("owner-only", true),
                ruleSection.getBoolean("hide-when-no-permission", false),
                ruleSection.getBoolean("block-change-when-outsiders-inside", false),
                ruleSection.getBoolean("notify-players-inside-on-change", false)
        );
    }

    /**
     * Keeps only presets that are enabled, have a states section and set at least one enabled
     * rule, keyed by normalized id.
     */
    private Map<String, ProtectionRulePreset> loadPresets(Map<String, ProtectionRuleDefinition> definitions) {
        Map<String, ProtectionRulePreset> loaded = new LinkedHashMap<>();
        ConfigurationSection presetsSection = this.configManager.getFlagsConfig().getConfigurationSection("presets");
        if (presetsSection == null) {
            return loaded;
        }

        for (String rawPresetId : presetsSection.getKeys(false)) {
            ConfigurationSection presetSection = presetsSection.getConfigurationSection(rawPresetId);
            if (presetSection == null || !presetSection.getBoolean("enabled", true)) {
                continue;
            }

            ConfigurationSection statesSection = presetSection.getConfigurationSection("states");
            if (statesSection == null) {
                continue;
            }

            Map<String, ProtectionRuleState> states = new LinkedHashMap<>();
            for (String rawRuleId : statesSection.getKeys(false)) {
                String normalizedRuleId = normalizeId(rawRuleId);
                // States naming rules absent from definitions are dropped without notice.
                if (!definitions.containsKey(normalizedRuleId)) {
                    continue;
                }
                // "INHERIT" is handed to fromStorageValue when no value is stored for the key.
                states.put(normalizedRuleId, ProtectionRuleState.fromStorageValue(statesSection.getString(rawRuleId, "INHERIT")));
            }

            // A preset left with no states would change nothing, so it is skipped.
            if (states.isEmpty()) {
                continue;
            }

            String presetId = normalizeId(rawPresetId);
            // Display name defaults to the prettified raw key and the icon to BOOK.
            loaded.put(presetId, new ProtectionRulePreset(
                    presetId,
                    presetSection.getString("display-name", prettify(rawPresetId)),
                    resolveMaterial(presetSection.getString("material"), Material.BOOK),
                    List.copyOf(presetSection.getStringList("description")),
                    presetSection.getInt("order", 100),
                    Map.copyOf(states)
            ));
        }

        return loaded;
    }

    /**
     * Uses the same values a configured rule gets when its section sets nothing: flag equal to id,
     * cooldown 5, default permission node with the check off, owner-only on, other switches off;
     * only the description differs.
     */
    private ProtectionRuleDefinition createLegacyFallbackDefinition(String flagId, int order) {
        return new ProtectionRuleDefinition(
                flagId,
                flagId,
                prettify(flagId),
                resolveFallbackMaterial(flagId),
                List.of(genericLegacyDescription(flagId)),
                order,
                5,
                "gui4protectionstones.flags.rule." + flagId,
                false,
                true,
                false,
                false,
                false
        );
    }

    /**
     * Text comes from fallback-descriptions.<flag> in the flags config, else the built-in line;
     * any flag not listed here reads fallback-descriptions.default.
     */
    private String genericLegacyDescription(String flagId) {
        return switch (flagId) {
            case "entry" -> getFallbackDescription("entry", "&7Control whether non-members can enter this protection.");
            case "pvp" -> getFallbackDescription("pvp", "&7Control whether combat is allowed inside this protection.");
            case "use" -> getFallbackDescription("use", "&7Control whether players can use blocks and utilities here.");
            case "interact" -> getFallbackDescription("interact", "&7Control whether players can interact with buttons, levers and similar blocks.");
            case "chest-access" -> getFallbackDescription("chest-access", "&7Control whether players can open containers inside this protection.");
            case "ride" -> getFallbackDescription("ride", "&7Control whether players can ride vehicles or entities inside this protection.");
            case "enderpearl" -> getFallbackDescription("enderpearl", "&7Control whether ender pearls can be used in this protection.");
            case "sleep" -> getFallbackDescription("sleep", "&7Control whether players can sleep inside this protection.");
            case "item-drop" -> getFallbackDescription("item-drop", "&7Control whether players can drop items inside this protection.");
            case "item-pickup" -> getFallbackDescription("item-pickup", "&7Control whether players can pick up items inside this protection.");
            case "vehicle-place" -> getFallbackDescription("vehicle-place", "&7Control whether players can place boats, minecarts and similar vehicles.");
            case "vehicle-destroy" -> getFallbackDescription("vehicle-destroy", "&7Control whether players can break vehicles inside this protection.");
            case "respawn-anchors" -> getFallbackDescription("respawn-anchors", "&7Control whether respawn anchors can be used in this protection.");
            case "lighter" -> getFallbackDescription("lighter", "&7Control whether flint and steel or fire charges can be used here.");
            case "block-trampling" -> getFallbackDescription("block-trampling", "&7Control whether farmland or eggs can be trampled in this protection.");
            case "item-frame-rotation" -> getFallbackDescription("item-frame-rotation", "&7Control whether players can rotate items inside item frames here.");
            case "use-anvil" -> getFallbackDescription("use-anvil", "&7Control whether anvils can be used in this protection.");
            case "chorus-fruit-teleport" -> getFallbackDescription("chorus-fruit-teleport", "&7Control whether chorus fruit teleporting is allowed here.");
            case "potion-splash" -> getFallbackDescription("potion-splash", "&7Control whether splash potions can affect this protection.");
            case "firework-damage" -> getFallbackDescription("firework-damage", "&7Control whether fireworks can deal damage inside this protection.");
            case "tnt" -> getFallbackDescription("tnt", "&7Control whether TNT explosions can damage this protection.");
            case "creeper-explosion" -> getFallbackDescription("creeper-explosion", "&7Control whether creepers can damage this protection.");
            case "other-explosion" -> getFallbackDescription("other-explosion", "&7Control whether non-creeper explosions can damage this protection.");
            case "fire-spread" -> getFallbackDescription("fire-spread", "&7Control whether fire can spread inside this protection.");
            case "lava-fire" -> getFallbackDescription("lava-fire", "&7Control whether lava can ignite fires inside this protection.");
            case "mob-spawning" -> getFallbackDescription("mob-spawning", "&7Control whether mobs can naturally spawn inside this protection.");
            case "damage-animals" -> getFallbackDescription("damage-animals", "&7Control whether friendly animals can be harmed inside this protection.");
            case "enderman-grief" -> getFallbackDescription("enderman-grief", "&7Control whether endermen can move blocks inside this protection.");
            default -> getFallbackDescription("default", "&7Control how this WorldGuard-backed protection rule behaves.");
        };
    }

    /**
     * Also the default icon for configured rules without a material; matching is exact, so ids
     * must already be normalized, and unlisted ids get COMPARATOR.
     */
    private Material resolveFallbackMaterial(String ruleId) {
        return switch (ruleId) {
            case "entry" -> Material.OAK_DOOR;
            case "use" -> Material.LEVER;
            case "interact" -> Material.STONE_BUTTON;
            case "chest-access" -> Material.CHEST;
            case "pvp" -> Material.IRON_SWORD;
            case "ride" -> Material.SADDLE;
            case "enderpearl" -> Material.ENDER_PEARL;
            case "sleep" -> Material.RED_BED;
            case "item-drop" -> Material.HOPPER;
            case "item-pickup" -> Material.HOPPER_MINECART;
            case "vehicle-place" -> Material.MINECART;
            case "vehicle-destroy" -> Material.SHEARS;
            case "respawn-anchors" -> Material.RESPAWN_ANCHOR;
            case "lighter" -> Material.FLINT_AND_STEEL;
            case "block-trampling" -> Material.TURTLE_EGG;
            case "item-frame-rotation" -> Material.ITEM_FRAME;
            case "use-anvil" -> Material.ANVIL;
            case "chorus-fruit-teleport" -> Material.CHORUS_FRUIT;
            case "potion-splash" -> Material.SPLASH_POTION;
            case "firework-damage" -> Material.FIREWORK_ROCKET;
            case "tnt" -> Material.TNT;
            case "creeper-explosion" -> Material.CREEPER_HEAD;
            case "other-explosion" -> Material.FIRE_CHARGE;
            case "fire-spread" -> Material.CAMPFIRE;
            case "lava-fire" -> Material.LAVA_BUCKET;
            case "mob-spawning" -> Material.SPAWNER;
            case "damage-animals" -> Material.LEAD;
            case "enderman-grief" -> Material.ENDERMAN_SPAWN_EGG;
            default -> Material.COMPARATOR;
        };
    }

    private String getFallbackDescription(String path, String fallback) {
        return this.configManager.getFlagsConfig().getString("fallback-descriptions." + path, fallback);
    }

    /**
     * Blank or unmatched names give the fallback, e.g. " chest " matches CHEST while "not_a_block"
     * returns the fallback.
     */
    private Material resolveMaterial(String configuredName, Material fallback) {
        if (configuredName == null || configuredName.isBlank()) {
            return fallback;
        }

        Material material = Material.matchMaterial(configuredName.trim().toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    /**
     * Root locale keeps lower-casing independent of the server's locale; null becomes "" so a null
     * lookup simply misses.
     */
    private String normalizeId(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Example: "Chest-Access" gives "Chest Access" and "mob__spawning" gives "Mob Spawning"; empty
     * parts from doubled separators are dropped, and blank input gives "".
     */
    private String prettify(String input) {
        String[] parts = normalizeId(input).replace('-', ' ').replace('_', ' ').split(" ");
        List<String> words = new ArrayList<>();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            words.add(part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1));
        }
        return String.join(" ", words);
    }
}

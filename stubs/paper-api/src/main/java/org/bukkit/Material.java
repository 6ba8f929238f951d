// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit;

import java.util.Locale;

/** The materials this project and its bundled files name (append more as needed). */
public enum Material {
    AIR(Kind.AIR),
    STONE(Kind.SOLID),
    DIRT(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    EMERALD_ORE(Kind.SOLID),
    EMERALD_BLOCK(Kind.SOLID),
    DIAMOND_ORE(Kind.SOLID),
    DIAMOND_BLOCK(Kind.SOLID),
    GOLD_BLOCK(Kind.SOLID),
    IRON_BLOCK(Kind.SOLID),
    COAL_ORE(Kind.SOLID),
    END_STONE(Kind.SOLID),
    OBSIDIAN(Kind.SOLID),
    SPONGE(Kind.SOLID),
    PLAYER_HEAD(Kind.SOLID),
    ARROW(Kind.ITEM),
    BARRIER(Kind.SOLID),
    BOOK(Kind.ITEM),
    WRITABLE_BOOK(Kind.ITEM),
    COMPASS(Kind.ITEM),
    NAME_TAG(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM),
    RED_BED(Kind.SOLID),
    WHITE_BED(Kind.SOLID),
    OAK_SIGN(Kind.PASSABLE),
    PAPER(Kind.ITEM),
    CLOCK(Kind.ITEM),
    MAP(Kind.ITEM),
    FILLED_MAP(Kind.ITEM),
    CHEST(Kind.SOLID),
    ENDER_CHEST(Kind.SOLID),
    LIME_DYE(Kind.ITEM),
    GRAY_DYE(Kind.ITEM),
    RED_DYE(Kind.ITEM),
    LIME_WOOL(Kind.SOLID),
    RED_WOOL(Kind.SOLID),
    GRAY_WOOL(Kind.SOLID),
    LIME_CONCRETE(Kind.SOLID),
    RED_CONCRETE(Kind.SOLID),
    GREEN_CONCRETE(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    BLACK_STAINED_GLASS_PANE(Kind.SOLID),
    LIME_STAINED_GLASS_PANE(Kind.SOLID),
    RED_STAINED_GLASS_PANE(Kind.SOLID),
    GLASS(Kind.SOLID),
    SPYGLASS(Kind.ITEM),
    SHIELD(Kind.ITEM),
    DIAMOND_SWORD(Kind.ITEM),
    GRASS(Kind.PASSABLE),
    OAK_DOOR(Kind.SOLID),
    LEVER(Kind.PASSABLE),
    STONE_BUTTON(Kind.PASSABLE),
    IRON_SWORD(Kind.ITEM),
    SADDLE(Kind.ITEM),
    HOPPER(Kind.SOLID),
    HOPPER_MINECART(Kind.ITEM),
    MINECART(Kind.ITEM),
    SHEARS(Kind.ITEM),
    RESPAWN_ANCHOR(Kind.SOLID),
    FLINT_AND_STEEL(Kind.ITEM),
    TURTLE_EGG(Kind.SOLID),
    ITEM_FRAME(Kind.ITEM),
    ANVIL(Kind.SOLID),
    CHORUS_FRUIT(Kind.ITEM),
    SPLASH_POTION(Kind.ITEM),
    FIREWORK_ROCKET(Kind.ITEM),
    TNT(Kind.SOLID),
    CREEPER_HEAD(Kind.SOLID),
    FIRE_CHARGE(Kind.ITEM),
    CAMPFIRE(Kind.SOLID),
    LAVA_BUCKET(Kind.ITEM),
    SPAWNER(Kind.SOLID),
    LEAD(Kind.ITEM),
    ENDERMAN_SPAWN_EGG(Kind.ITEM),
    COMPARATOR(Kind.SOLID),
    LAVA(Kind.PASSABLE),
    WATER(Kind.PASSABLE),
    BUBBLE_COLUMN(Kind.PASSABLE),
    POWDER_SNOW(Kind.PASSABLE),
    FIRE(Kind.PASSABLE),
    SOUL_FIRE(Kind.PASSABLE),
    MAGMA_BLOCK(Kind.SOLID),
    SOUL_CAMPFIRE(Kind.SOLID),
    CACTUS(Kind.SOLID),
    SWEET_BERRY_BUSH(Kind.PASSABLE),
    WITHER_ROSE(Kind.PASSABLE),
    OAK_LOG(Kind.SOLID),
    HAY_BLOCK(Kind.SOLID),
    BEACON(Kind.SOLID),
    LODESTONE(Kind.SOLID),
    GRINDSTONE(Kind.SOLID),
    EMERALD(Kind.ITEM),
    DIAMOND(Kind.ITEM),
    GOLDEN_APPLE(Kind.ITEM),
    TOTEM_OF_UNDYING(Kind.ITEM),
    KNOWLEDGE_BOOK(Kind.ITEM);

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    /**
     * The answer comes only from the one kind given to each constant, while Paper decides solidity
     * for each block type on its own.
     */
    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    /** Case-insensitive, with or without the "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit rejects a null name with an
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        // Only single spaces become underscores; Bukkit turns each run of whitespace into one
        // underscore and drops any other non-word characters.
        key = key.replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private enum Kind {
        AIR, SOLID, PASSABLE, ITEM
    }
}

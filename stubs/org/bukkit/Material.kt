// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit

/** The materials PolyGuard and the stand-in host name; items and see-through blocks are not solid. */
enum class Material(val isSolid: Boolean = true, private val gravity: Boolean = false) {
    AIR(false), STONE, DIRT, GRASS_BLOCK, MYCELIUM, FARMLAND, SAND(true, true), GRAVEL(true, true),
    COBBLESTONE, OAK_PLANKS, OAK_LEAVES, BRICKS, GLASS, ICE, FROSTED_ICE, SNOW, SNOW_BLOCK,
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), VINE(false), RED_MUSHROOM(false), TNT,
    /**
     * ANVIL has no gravity flag here, so hasGravity() is false for it, unlike Paper, where anvils
     * fall and hasGravity() is true.
     */
    CHEST, TRAPPED_CHEST, BARREL, SHULKER_BOX, ANVIL, CRAFTING_TABLE, ENCHANTING_TABLE, BREWING_STAND,
    JUKEBOX, NOTE_BLOCK, COMPOSTER, CAMPFIRE, SOUL_CAMPFIRE, LECTERN, BEEHIVE, BEE_NEST, COPPER_BLOCK,
    TURTLE_EGG, STONE_BUTTON(false), LEVER(false), OAK_DOOR, IRON_DOOR, OAK_FENCE_GATE, OAK_TRAPDOOR,
    SPAWNER, HOPPER, WHITE_BED, SWEET_BERRY_BUSH(false),
    RED_STAINED_GLASS, ORANGE_STAINED_GLASS, YELLOW_STAINED_GLASS, LIME_STAINED_GLASS,
    GREEN_STAINED_GLASS, CYAN_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS, BLUE_STAINED_GLASS,
    PURPLE_STAINED_GLASS, MAGENTA_STAINED_GLASS, PINK_STAINED_GLASS, GRAY_STAINED_GLASS_PANE,
    BLAZE_ROD(false), PAPER(false), BARRIER, BUCKET(false), WATER_BUCKET(false), LAVA_BUCKET(false),
    GLASS_BOTTLE(false), SHEARS(false), HONEYCOMB(false), IRON_AXE(false), IRON_PICKAXE(false), FLINT_AND_STEEL(false),
    POTION(false), SPLASH_POTION(false), LINGERING_POTION(false), ENDER_PEARL(false), CHORUS_FRUIT(false),
    MINECART(false), OAK_BOAT(false), COMMAND_BLOCK, COMMAND_BLOCK_MINECART(false), COMPASS(false),
    CYAN_DYE(false), FEATHER(false), GLOWSTONE_DUST(false), GOLDEN_APPLE(false), NAME_TAG(false),
    NETHERITE_SWORD(false), SPYGLASS(false), WRITABLE_BOOK(false);

    fun hasGravity(): Boolean = gravity
}

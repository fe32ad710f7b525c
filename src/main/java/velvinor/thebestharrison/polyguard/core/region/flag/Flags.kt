/*
 * Declares the region flags as single instances on one Kotlin object and indexes them in a
 * string-keyed map, so other code can find a flag by name or walk over all of them. Each constant
 * is built once, when the object is first accessed. The init block at the bottom then hands the
 * listed constants to register, which stores each one under flag.name. get and all see only what
 * that block, or a later register call, has put into the map, so a new constant needs both a
 * declaration and an entry in the init list. Kotlin runs property initializers and init blocks in
 * textual order, which is why the map and the constants sit above the init block.
 */
package velvinor.thebestharrison.polyguard.core.region.flag

import velvinor.thebestharrison.polyguard.core.trigger.TriggerAction

/**
 * Central registry of all available flags.
 */
object Flags {

    // --- Combat ---
    val PVP = StateFlag("pvp", "Allow or deny PVP combat.", FlagState.ALLOW)
    /**
     * Most of this combat group passes FlagState.ALLOW as the third argument; INVINCIBILITY is the
     * only one here that passes FlagState.DENY.
     */
    val DAMAGE_ANIMALS = StateFlag("damage-animals", "Allow or deny damaging passive animals.", FlagState.ALLOW)
    val MOB_DAMAGE = StateFlag("mob-damage", "Allow or deny mobs from dealing damage.", FlagState.ALLOW)
    val MOB_SPAWNING = StateFlag("mob-spawning", "Allow or deny natural mob spawning.", FlagState.ALLOW)
    val CREEPER_EXPLOSION = StateFlag("creeper-explosion", "Allow or deny creeper explosions.", FlagState.ALLOW)
    val TNT = StateFlag("tnt", "Allow or deny TNT explosions.", FlagState.ALLOW)
    val INVINCIBILITY = StateFlag("invincibility", "Make players invincible in this region.", FlagState.DENY)
    val FALL_DAMAGE = StateFlag("fall-damage", "Allow or deny fall damage.", FlagState.ALLOW)
    val POTION_SPLASH = StateFlag("potion-splash", "Allow or deny splash potion effects.", FlagState.ALLOW)
    val WITHER_DAMAGE = StateFlag("wither-damage", "Allow or deny damage from withers.", FlagState.ALLOW)
    val DRAGON_DAMAGE = StateFlag("dragon-damage", "Allow or deny damage from the ender dragon.", FlagState.ALLOW)
    val CONTACT_DAMAGE = StateFlag("contact-damage", "Allow or deny damage from cactus/sweet berries.", FlagState.ALLOW)
    val FIRE_DAMAGE = StateFlag("fire-damage", "Allow or deny damage from fire/lava.", FlagState.ALLOW)
    val DROWNING_DAMAGE = StateFlag("drowning-damage", "Allow or deny damage from drowning.", FlagState.ALLOW)
    val SUFFOCATION_DAMAGE = StateFlag("suffocation-damage", "Allow or deny damage from suffocation.", FlagState.ALLOW)

    // --- Building & Interaction ---
    val BUILD = StateFlag("build", "Master flag for placing and breaking blocks.", FlagState.UNSET)
    /**
     * These flags, like BUILD above them, are created with FlagState.UNSET rather than ALLOW or
     * DENY, which sets this group apart from most of the others in the object.
     */
    val BLOCK_BREAK = StateFlag("block-break", "Allow or deny breaking blocks.", FlagState.UNSET)
    val BLOCK_PLACE = StateFlag("block-place", "Allow or deny placing blocks.", FlagState.UNSET)
    val INTERACT = StateFlag("interact", "Allow or deny general interaction with blocks.", FlagState.UNSET)
    val CONTAINER_ACCESS = StateFlag("container-access", "Allow or deny opening any container.", FlagState.UNSET)
    val CHEST_ACCESS = StateFlag("chest-access", "Allow or deny opening chests.", FlagState.UNSET)
    val BARREL_ACCESS = StateFlag("barrel-access", "Allow or deny opening barrels.", FlagState.UNSET)
    val SHULKER_ACCESS = StateFlag("shulker-access", "Allow or deny opening shulker boxes.", FlagState.UNSET)
    val USE = StateFlag("use", "Allow or deny using items like buttons and levers.", FlagState.UNSET)
    val RIDE = StateFlag("ride", "Allow or deny riding vehicles and animals.", FlagState.UNSET)
    val SLEEP = StateFlag("sleep", "Allow or deny using beds.", FlagState.UNSET)
    val ITEM_PICKUP = StateFlag("item-pickup", "Allow or deny picking up items.", FlagState.UNSET)
    val ITEM_DROP = StateFlag("item-drop", "Allow or deny dropping items.", FlagState.UNSET)
    val VEHICLE_PLACE = StateFlag("vehicle-place", "Allow or deny placing vehicles.", FlagState.UNSET)
    val VEHICLE_DESTROY = StateFlag("vehicle-destroy", "Allow or deny destroying vehicles.", FlagState.UNSET)
    /**
     * Property names and first-argument ids diverge from here on (ANVIL_USE takes "anvil",
     * ENCHANT_USE takes "enchanting-table", TRADES takes "villager-trade"), so one cannot be
     * derived from the other.
     */
    val ANVIL_USE = StateFlag("anvil", "Allow or deny using anvils.", FlagState.UNSET)
    val ENCHANT_USE = StateFlag("enchanting-table", "Allow or deny using enchanting tables.", FlagState.UNSET)
    val WORKBENCH_USE = StateFlag("workbench", "Allow or deny using crafting tables.", FlagState.UNSET)
    val BREWING_USE = StateFlag("brewing-stand", "Allow or deny using brewing stands.", FlagState.UNSET)
    val TRADES = StateFlag("villager-trade", "Allow or deny trading with villagers.", FlagState.UNSET)
    val FISHING = StateFlag("fishing", "Allow or deny fishing in the region.", FlagState.UNSET)
    val ARMOR_STAND = StateFlag("armor-stand", "Allow or deny interacting with armor stands.", FlagState.UNSET)
    val ITEM_FRAME = StateFlag("item-frame", "Allow or deny interacting with item frames.", FlagState.UNSET)
    val LECTERN_BOOK_TAKE = StateFlag("lectern-book-take", "Allow or deny taking books from lecterns.", FlagState.UNSET)

    // --- Entry & Movement ---
    val ENTRY = StateFlag("entry", "Allow or deny players from entering.", FlagState.ALLOW)
    /**
     * This group uses FlagState.ALLOW except FLY, which is the only movement flag created with
     * UNSET.
     */
    val EXIT = StateFlag("exit", "Allow or deny players from leaving.", FlagState.ALLOW)
    val TELEPORT_IN = StateFlag("teleport-in", "Allow or deny teleporting into the region.", FlagState.ALLOW)
    val TELEPORT_OUT = StateFlag("teleport-out", "Allow or deny teleporting out.", FlagState.ALLOW)
    val FLY = StateFlag("fly", "Allow or deny flying.", FlagState.UNSET)
    val ENDERPEARL = StateFlag("enderpearl", "Allow or deny using ender pearls.", FlagState.ALLOW)
    val CHORUS_FRUIT = StateFlag("chorus-fruit", "Allow or deny chorus fruit teleportation.", FlagState.ALLOW)
    val FROST_WALKER = StateFlag("frost-walker", "Allow or deny frost walker.", FlagState.ALLOW)
    val SWIMMING = StateFlag("swim", "Allow or deny swimming.", FlagState.ALLOW)
    val GLIDING = StateFlag("glide", "Allow or deny gliding with elytra.", FlagState.ALLOW)
    val SNEAKING = StateFlag("sneak", "Allow or deny sneaking.", FlagState.ALLOW)
    val SPRINTING = StateFlag("sprint", "Allow or deny sprinting.", FlagState.ALLOW)

    // --- Environmental ---
    val FIRE_SPREAD = StateFlag("fire-spread", "Allow or deny fire spread.", FlagState.ALLOW)
    val LEAF_DECAY = StateFlag("leaf-decay", "Allow or deny leaf decay.", FlagState.ALLOW)
    val GRASS_SPREAD = StateFlag("grass-spread", "Allow or deny grass spread.", FlagState.ALLOW)
    val ICE_FORM = StateFlag("ice-form", "Allow or deny ice formation.", FlagState.ALLOW)
    val ICE_MELT = StateFlag("ice-melt", "Allow or deny ice melting.", FlagState.ALLOW)
    val SNOW_FALL = StateFlag("snow-fall", "Allow or deny snow falling.", FlagState.ALLOW)
    val SNOW_MELT = StateFlag("snow-melt", "Allow or deny snow melting.", FlagState.ALLOW)
    val LAVA_FIRE = StateFlag("lava-fire", "Allow or deny lava starting fires.", FlagState.ALLOW)
    val LIGHTNING = StateFlag("lightning", "Allow or deny lightning strikes.", FlagState.ALLOW)
    val MUSHROOM_GROWTH = StateFlag("mushroom-growth", "Allow or deny mushroom growth.", FlagState.ALLOW)
    val VINE_GROWTH = StateFlag("vine-growth", "Allow or deny vine growth.", FlagState.ALLOW)
    /**
     * CROP_TRAMPLE and SOIL_DRY are the two environmental flags created with FlagState.DENY; the
     * rest of this group passes ALLOW.
     */
    val CROP_TRAMPLE = StateFlag("crop-trample", "Allow or deny crop trampling.", FlagState.DENY)
    val SOIL_DRY = StateFlag("soil-dry", "Allow or deny soil drying.", FlagState.DENY)
    val PISTON_MOVEMENT = StateFlag("pistons", "Allow or deny piston movement.", FlagState.ALLOW)
    val WATER_FLOW = StateFlag("water-flow", "Allow or deny water flow.", FlagState.ALLOW)
    val LAVA_FLOW = StateFlag("lava-flow", "Allow or deny lava flow.", FlagState.ALLOW)
    val REDSTONE = StateFlag("redstone", "Allow or deny redstone clock/pulses.", FlagState.ALLOW)

    // --- Mobs & NPC ---
    val MOB_TARGETING = StateFlag("mob-targeting", "Allow or deny mobs from targeting players.", FlagState.ALLOW)
    val CREEPER_DAMAGE = StateFlag("creeper-damage", "Allow or deny creeper damage.", FlagState.ALLOW)
    /**
     * ENDERMAN_GRIEF is the only flag in the mob group created with FlagState.DENY.
     */
    val ENDERMAN_GRIEF = StateFlag("enderman-grief", "Allow or deny endermen picking up blocks.", FlagState.DENY)
    val WITHER_BLOCK_BREAK = StateFlag("wither-block-break", "Allow or deny withers breaking blocks.", FlagState.ALLOW)
    val DRAGON_BLOCK_BREAK = StateFlag("dragon-block-break", "Allow or deny the dragon breaking blocks.", FlagState.ALLOW)
    val RAVAGER_GRIEF = StateFlag("ravager-grief", "Allow or deny ravagers breaking blocks.", FlagState.ALLOW)
    val GHAST_FIREBALL = StateFlag("ghast-fireball", "Allow or deny ghast fireball damage/explosions.", FlagState.ALLOW)
    val SILVERFISH_INFEST = StateFlag("silverfish-infest", "Allow or deny silverfish infesting blocks.", FlagState.ALLOW)
    val SHEEP_EAT_GRASS = StateFlag("sheep-eat-grass", "Allow or deny sheep eating grass.", FlagState.ALLOW)

    // --- Utility ---
    val HUNGER_DRAIN = StateFlag("hunger-drain", "Allow or deny hunger depletion.", FlagState.ALLOW)
    val EXP_DROPS = StateFlag("exp-drops", "Allow or deny experience drops.", FlagState.ALLOW)
    val POTION_USE = StateFlag("potion-use", "Allow or deny using potions.", FlagState.ALLOW)
    val CHAT = StateFlag("chat", "Allow or deny chatting.", FlagState.ALLOW)
    val COMMANDS = StateFlag("commands", "Allow or deny commands.", FlagState.ALLOW)
    val BEACON_EFFECTS = StateFlag("beacons", "Allow or deny beacon effects.", FlagState.ALLOW)
    val REGAIN_HEALTH = StateFlag("regain-health", "Allow or deny natural health regeneration.", FlagState.ALLOW)
    /**
     * FEED_PLAYER and HEAL_PLAYER are the utility flags created with FlagState.DENY, while the
     * other utility flags pass ALLOW.
     */
    val FEED_PLAYER = StateFlag("feed-player", "Automatically feed players in this region.", FlagState.DENY)
    val HEAL_PLAYER = StateFlag("heal-player", "Automatically heal players in this region.", FlagState.DENY)

    // --- Complex Flags ---
    val GREETING = StringFlag("greeting", "Message shown when entering.", "")
    /**
     * The string and list flags go through the same register path as the state flags, because
     * register accepts any Flag<*>. The two ListFlag<TriggerAction> entries are built without a
     * default argument.
     */
    val FAREWELL = StringFlag("farewell", "Message shown when leaving.", "")
    val ENTRY_ACTIONS = ListFlag<TriggerAction>("entry-actions", "Actions executed on entry.")
    val EXIT_ACTIONS = ListFlag<TriggerAction>("exit-actions", "Actions executed on exit.")

    // --- Items, Block Use & Harvesting ---
    val BUCKET_EMPTY = StateFlag("bucket-empty", "Allow or deny emptying buckets.", FlagState.UNSET)
    /**
     * The two bucket flags use FlagState.UNSET, like the building group, while the flags that
     * follow them pass ALLOW, apart from the DENY on TURTLE_EGG_TRAMPLE.
     */
    val BUCKET_FILL = StateFlag("bucket-fill", "Allow or deny filling buckets.", FlagState.UNSET)
    val FIREWORK_DAMAGE = StateFlag("firework-damage", "Allow or deny damage from fireworks.", FlagState.ALLOW)
    val ITEM_PICKUP_EXP = StateFlag("exp-pickup", "Allow or deny picking up EXP orbs.", FlagState.ALLOW)

    /**
     * TURTLE_EGG_TRAMPLE is created with FlagState.DENY, matching CROP_TRAMPLE in the
     * environmental group.
     */
    val TURTLE_EGG_TRAMPLE = StateFlag("turtle-egg-trample", "Allow or deny trampling turtle eggs.", FlagState.DENY)
    val COMPOSTER_USE = StateFlag("composter", "Allow or deny using composters.", FlagState.ALLOW)
    val CAMPFIRE_USE = StateFlag("campfire", "Allow or deny interacting with campfires.", FlagState.ALLOW)
    val JUKEBOX_USE = StateFlag("jukebox", "Allow or deny using jukeboxes.", FlagState.ALLOW)
    val NOTE_BLOCK_USE = StateFlag("note-block", "Allow or deny using note blocks.", FlagState.ALLOW)
    val SWEET_BERRY_HARVEST = StateFlag("sweet-berry-harvest", "Allow or deny harvesting sweet berries.", FlagState.ALLOW)
    val HONEY_HARVEST = StateFlag("honey-harvest", "Allow or deny harvesting honey/comb.", FlagState.ALLOW)
    val COPPER_WAX = StateFlag("copper-wax", "Allow or deny waxing/scraping copper.", FlagState.ALLOW)

    // --- Immersive Flags ---
    val LIGHT_LEVEL = IntegerFlag("light-level", "Force a specific light level (Visual only).", -1)
    /**
     * GRAVITY through EXPLOSION_GRIEF are plain StateFlag entries created with FlagState.ALLOW;
     * LIGHT_LEVEL above them is the only IntegerFlag in this object.
     */
    val GRAVITY = StateFlag("gravity", "Allow or deny block gravity (falling sand).", FlagState.ALLOW)
    val PORTAL_CREATE = StateFlag("portal-create", "Allow or deny nether/end portal creation.", FlagState.ALLOW)
    val RAID_START = StateFlag("raid-start", "Allow or deny starting raids.", FlagState.ALLOW)
    val PATROL_SPAWN = StateFlag("patrol-spawn", "Allow or deny pillager patrols.", FlagState.ALLOW)
    val PHANTOM_SPAWN = StateFlag("phantom-spawn", "Allow or deny phantoms.", FlagState.ALLOW)
    val MOB_PICKUP_ITEMS = StateFlag("mob-item-pickup", "Allow or deny mobs picking up items.", FlagState.ALLOW)
    val EXPLOSION_GRIEF = StateFlag("explosion-grief", "Allow or deny explosion block damage.", FlagState.ALLOW)

    // --- Visual Border Flags ---
    val VISUAL_BORDER = StateFlag(
        "visual-border",
        "Show a terrain-hugging, color-changing neon border around the region's surface.",
        FlagState.DENY,
    )
    /**
     * BORDER_COLOR is a StringFlag whose default is the text "rainbow". Nothing in this object
     * limits it to a fixed set of values, so any check on the allowed colours must happen where
     * the value is set or read.
     */
    val BORDER_COLOR = StringFlag(
        "border-color",
        "Color of the visual border. Click to cycle colors.",
        "rainbow",
    )

    /** All flags for iteration/validation. */
    private val registry = mutableMapOf<String, Flag<*>>()

    /**
     * The flag is stored under flag.name. Registering a second flag with the same name replaces
     * the first without error, so the map keeps one entry per name and the last registration wins.
     * Because the method is public, code outside the object can add flags after the init block has
     * run.
     */
    fun register(flag: Flag<*>) {
        registry[flag.name] = flag
    }

    /**
     * This is an exact, case-sensitive map lookup. It returns null for any name that was never
     * registered, including a name that differs from a registered one only in letter case.
     */
    fun get(name: String): Flag<*>? = registry[name]

    /**
     * This returns the map's live values view, not a copy. Flags registered later show up in it,
     * and iterating it while register runs can throw ConcurrentModificationException. Because
     * mutableMapOf keeps insertion order, iteration follows the order of the init list, and a
     * replaced entry keeps its original position.
     */
    fun all(): Collection<Flag<*>> = registry.values

    // --- Entry UI Flags ---
    val ENTRY_TITLE = StringFlag("entry-title", "Title shown to players upon entering this region.", "")
    /**
     * The entry UI flags are declared after register, get and all but still above the init block,
     * so they already hold their values when that block lists them.
     */
    val ENTRY_SUBTITLE = StringFlag("entry-subtitle", "Subtitle shown to players upon entering this region.", "")
    val ENTRY_ACTIONBAR = StringFlag("entry-actionbar", "Action bar shown to players upon entering this region.", "")

    /**
     * This block must stay below the registry map and every constant it lists. Kotlin initializes
     * the object from top to bottom, so only then are the map and these vals assigned when the
     * block runs. If it moved above the registry declaration, register would write into a map that
     * has not yet been created.
     */
    init {
        // The order of this list sets the iteration order of all(). A constant left out of the
        // list can still be used directly as a Flags property, but get and all never return it
        // unless some other code registers it.
        listOf(
            PVP, DAMAGE_ANIMALS, MOB_DAMAGE, MOB_SPAWNING, CREEPER_EXPLOSION, TNT, INVINCIBILITY,
            FALL_DAMAGE, POTION_SPLASH, WITHER_DAMAGE, DRAGON_DAMAGE, CONTACT_DAMAGE, FIRE_DAMAGE,
            DROWNING_DAMAGE, SUFFOCATION_DAMAGE, BUILD, BLOCK_BREAK, BLOCK_PLACE, INTERACT,
            CONTAINER_ACCESS, CHEST_ACCESS, BARREL_ACCESS, SHULKER_ACCESS, USE, RIDE, SLEEP,
            ITEM_PICKUP, ITEM_DROP, VEHICLE_PLACE, VEHICLE_DESTROY, ANVIL_USE, ENCHANT_USE,
            WORKBENCH_USE, BREWING_USE, TRADES, FISHING, ARMOR_STAND, ITEM_FRAME, LECTERN_BOOK_TAKE,
            ENTRY, EXIT, TELEPORT_IN, TELEPORT_OUT, FLY, ENDERPEARL, CHORUS_FRUIT, FROST_WALKER,
            SWIMMING, GLIDING, SNEAKING, SPRINTING, FIRE_SPREAD, LEAF_DECAY, GRASS_SPREAD, ICE_FORM,
            ICE_MELT, SNOW_FALL, SNOW_MELT, LAVA_FIRE, LIGHTNING, MUSHROOM_GROWTH, VINE_GROWTH,
            CROP_TRAMPLE, SOIL_DRY, PISTON_MOVEMENT, WATER_FLOW, LAVA_FLOW, REDSTONE, MOB_TARGETING,
            CREEPER_DAMAGE, ENDERMAN_GRIEF, WITHER_BLOCK_BREAK, DRAGON_BLOCK_BREAK, RAVAGER_GRIEF,
            GHAST_FIREBALL, SILVERFISH_INFEST, SHEEP_EAT_GRASS, HUNGER_DRAIN, EXP_DROPS, POTION_USE,
            CHAT, COMMANDS, BEACON_EFFECTS, REGAIN_HEALTH, FEED_PLAYER, HEAL_PLAYER, GREETING,
            FAREWELL, ENTRY_ACTIONS, EXIT_ACTIONS, BUCKET_EMPTY, BUCKET_FILL, FIREWORK_DAMAGE,
            ITEM_PICKUP_EXP, TURTLE_EGG_TRAMPLE, COMPOSTER_USE, CAMPFIRE_USE, JUKEBOX_USE,
            NOTE_BLOCK_USE, SWEET_BERRY_HARVEST, HONEY_HARVEST, COPPER_WAX,
            LIGHT_LEVEL, GRAVITY, PORTAL_CREATE, RAID_START,
            PATROL_SPAWN, PHANTOM_SPAWN, MOB_PICKUP_ITEMS, EXPLOSION_GRIEF,
            VISUAL_BORDER, BORDER_COLOR,
            ENTRY_TITLE, ENTRY_SUBTITLE, ENTRY_ACTIONBAR
        ).forEach { register(it) }
    }
}

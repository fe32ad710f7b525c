/*
 * Builds the chest-style inventory menus through which a player views a region's flags: a category
 * grid, one list per category, a search results list and a separate layout for entry title text.
 * Every menu is a 54-slot inventory whose holder is a MenuHolder carrying the region, the page
 * number and the name of the open view, which is null for the grid. openCategory routes by name: a
 * "Search: " prefix reruns the search, "Titles & Messages" gets its own layout, a known key lists
 * its flags, and an unknown name falls back to the grid. Flag values are read from the region only
 * when a menu is built, so the menu must be reopened to show a changed value.
 */
package velvinor.thebestharrison.polyguard.ui.menu

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import velvinor.thebestharrison.polyguard.core.region.Region
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.FlagClipboard
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.util.MessageUtils

/**
 * Keeps no state besides the region and page it was built with; each open call creates a new
 * inventory, so one instance can show several views in turn.
 */
class FlagMenu(private val region: Region, private val page: Int) {

    companion object {
        /**
         * The keys are the lookup names for openCategory and must match the strings passed to
         * createCategoryItem in open, or a category click falls back to the grid. mapOf keeps
         * insertion order, and list order decides slot order: the first flag lands in slot 0, the
         * next in slot 1 and so on.
         */
        val categories: Map<String, List<Flag<out Any>>> = mapOf(
            "Combat & Damage" to listOf(
                Flags.PVP, Flags.DAMAGE_ANIMALS, Flags.MOB_DAMAGE, Flags.MOB_SPAWNING,
                Flags.CREEPER_EXPLOSION, Flags.TNT, Flags.INVINCIBILITY, Flags.FALL_DAMAGE,
                Flags.POTION_SPLASH, Flags.WITHER_DAMAGE, Flags.DRAGON_DAMAGE, Flags.CONTACT_DAMAGE,
                Flags.FIRE_DAMAGE, Flags.DROWNING_DAMAGE, Flags.SUFFOCATION_DAMAGE
            ),
            "Building & Blocks" to listOf(
                Flags.BUILD, Flags.BLOCK_BREAK, Flags.BLOCK_PLACE, Flags.INTERACT,
                Flags.CONTAINER_ACCESS, Flags.CHEST_ACCESS, Flags.BARREL_ACCESS, Flags.SHULKER_ACCESS,
                Flags.USE, Flags.RIDE, Flags.SLEEP, Flags.ITEM_PICKUP,
                Flags.ITEM_DROP, Flags.VEHICLE_PLACE, Flags.VEHICLE_DESTROY, Flags.ANVIL_USE,
                Flags.ENCHANT_USE, Flags.WORKBENCH_USE, Flags.BREWING_USE, Flags.TRADES,
                Flags.FISHING, Flags.ARMOR_STAND, Flags.ITEM_FRAME, Flags.LECTERN_BOOK_TAKE
            ),
            "Movement & Access" to listOf(
                Flags.ENTRY, Flags.EXIT, Flags.TELEPORT_IN, Flags.TELEPORT_OUT,
                Flags.FLY, Flags.ENDERPEARL, Flags.CHORUS_FRUIT, Flags.FROST_WALKER,
                Flags.SWIMMING, Flags.GLIDING, Flags.SNEAKING, Flags.SPRINTING
            ),
            "Environment & Nature" to listOf(
                Flags.FIRE_SPREAD, Flags.LEAF_DECAY, Flags.GRASS_SPREAD, Flags.ICE_FORM,
                Flags.ICE_MELT, Flags.SNOW_FALL, Flags.SNOW_MELT, Flags.LAVA_FIRE,
                Flags.LIGHTNING, Flags.MUSHROOM_GROWTH, Flags.VINE_GROWTH, Flags.CROP_TRAMPLE,
                Flags.SOIL_DRY, Flags.PISTON_MOVEMENT, Flags.WATER_FLOW, Flags.LAVA_FLOW,
                Flags.REDSTONE
            ),
            "Mobs & Entities" to listOf(
                Flags.MOB_TARGETING, Flags.CREEPER_DAMAGE, Flags.ENDERMAN_GRIEF, Flags.WITHER_BLOCK_BREAK,
                Flags.DRAGON_BLOCK_BREAK, Flags.RAVAGER_GRIEF, Flags.GHAST_FIREBALL, Flags.SILVERFISH_INFEST,
                Flags.SHEEP_EAT_GRASS, Flags.MOB_PICKUP_ITEMS, Flags.PATROL_SPAWN, Flags.PHANTOM_SPAWN
            ),
            "Player & Utility" to listOf(
                Flags.HUNGER_DRAIN, Flags.EXP_DROPS, Flags.POTION_USE, Flags.CHAT,
                Flags.COMMANDS, Flags.BEACON_EFFECTS, Flags.REGAIN_HEALTH, Flags.FEED_PLAYER,
                Flags.HEAL_PLAYER, Flags.GREETING, Flags.FAREWELL, Flags.ENTRY_ACTIONS,
                Flags.EXIT_ACTIONS, Flags.BUCKET_EMPTY, Flags.BUCKET_FILL, Flags.FIREWORK_DAMAGE,
                Flags.ITEM_PICKUP_EXP, Flags.TURTLE_EGG_TRAMPLE, Flags.COMPOSTER_USE, Flags.CAMPFIRE_USE,
                Flags.JUKEBOX_USE, Flags.NOTE_BLOCK_USE, Flags.SWEET_BERRY_HARVEST, Flags.HONEY_HARVEST,
                Flags.COPPER_WAX, Flags.LIGHT_LEVEL, Flags.GRAVITY, Flags.PORTAL_CREATE,
                Flags.RAID_START
            ),
            "Borders & Visuals" to listOf(
                Flags.VISUAL_BORDER, Flags.BORDER_COLOR
            ),
            "Titles & Messages" to listOf(
                Flags.ENTRY_TITLE, Flags.ENTRY_SUBTITLE, Flags.ENTRY_ACTIONBAR
            )
        )
    }


    /**
     * Opens the initial category grid menu
     */
    fun open(player: Player) {
        // The plugin is looked up by name, so a null result is possible and is handled on the next
        // line.
        val plugin = Bukkit.getPluginManager().getPlugin("PolyGuard")
        // If the plugin lookup or its description yields null, the title shows "1.0" instead of a
        // real version.
        val version = plugin?.description?.version ?: "1.0"
        val title = "ᴘᴏʟʏɢᴜᴀʀᴅ ($version) - ᴄᴀᴛᴇɢᴏʀɪᴇꜱ"

        // The holder's category is null here, which marks this inventory as the top-level grid
        // rather than a flag list.
        val inventory = Bukkit.createInventory(
            MenuHolder(region, page, null),
            54,
            MessageUtils.parse("<#06b6d4><b>${MessageUtils.toTiny(title)}</b>")
        )

        // Fill background with glass panes
        val filler = createButtonItem(Material.GRAY_STAINED_GLASS_PANE, " ")
        // All 54 slots are filled first so the later setItem calls replace single panes, and any
        // slot without a button keeps showing glass.
        for (i in 0 until 54) {
            inventory.setItem(i, filler)
        }

        // Eight categories, four to a row
        // Row 2: 10, 12, 14, 16
        inventory.setItem(10, createCategoryItem("Combat & Damage", Material.NETHERITE_SWORD, "Configure PVP, damage sources, and invincibility."))
        // A slot number is row × 9 + column, counting from zero, so 10 is row 1, column 1;
        // stepping by 2 leaves a pane between buttons, and 28 is row 3, column 1.
        inventory.setItem(12, createCategoryItem("Building & Blocks", Material.BRICKS, "Configure build rules, block breaking, and container access."))
        inventory.setItem(14, createCategoryItem("Movement & Access", Material.ENDER_PEARL, "Configure player entry, exit, flight, and teleportation."))
        inventory.setItem(16, createCategoryItem("Environment & Nature", Material.WATER_BUCKET, "Configure fire spread, leaf decay, piston movements, and flows."))

        // Row 4: 28, 30, 32, 34
        inventory.setItem(28, createCategoryItem("Mobs & Entities", Material.SPAWNER, "Configure mob targetting, spawns, and entity grief rules."))
        inventory.setItem(30, createCategoryItem("Player & Utility", Material.COMPASS, "Configure chat, command access, heal/feed settings, and actions."))
        inventory.setItem(32, createCategoryItem("Borders & Visuals", Material.CYAN_DYE, "Configure visual terrain-hugging borders and custom border colors."))
        inventory.setItem(34, createCategoryItem("Titles & Messages", Material.NAME_TAG, "Configure welcome titles, subtitles, action bar alerts, and test previews."))

        // Controls Row 6
        // Copy All (Slot 46)
        inventory.setItem(46, createButtonItem(Material.PAPER, "<#7289DA>${MessageUtils.toTiny("ᴄᴏᴘʏ ᴀʟʟ ꜰʟᴀɢꜱ")}"))
        // Paste (Slot 47)
        if (FlagClipboard.has(player.uniqueId)) {
            // The paste button appears only when the clipboard holds an entry for this player's
            // UUID; otherwise slot 47 keeps its glass pane.
            inventory.setItem(47, createButtonItem(Material.WRITABLE_BOOK, "<#7289DA>${MessageUtils.toTiny("ᴘᴀꜱᴛᴇ ꜰʟᴀɢꜱ")}"))
        }
        // Search (Slot 48)
        inventory.setItem(48, createButtonItem(Material.SPYGLASS, "<#5EE3C5><b>${MessageUtils.toTiny("ꜱᴇᴀʀᴄʜ ꜰʟᴀɢꜱ")}</b>"))

        // Opening the new inventory replaces whatever inventory the player had open.
        player.openInventory(inventory)
    }

    /**
     * Opens search results based on query
     */
    fun openSearchResults(player: Player, query: String) {
        // Matching ignores case and outer spaces. A blank query reduces to "", which every name
        // contains, so it lists every flag up to the 45-slot limit.
        val q = query.lowercase().trim()
        val matchedFlags = Flags.all().filter { flag ->
            flag.name.lowercase().contains(q) || flag.description.lowercase().contains(q)
        }

        // The title and holder use the raw query, not the trimmed one, so reopening through
        // openCategory repeats the exact text the player typed.
        val title = MessageUtils.toTiny("Search: \"$query\" (${region.id})")
        // This "Search: " prefix is the marker openCategory checks for to route back here.
        val categoryName = "Search: $query"

        val inventory = Bukkit.createInventory(
            MenuHolder(region, page, categoryName),
            54,
            MessageUtils.parse("<#06b6d4><b>$title</b>")
        )

        // Border slots
        val filler = createButtonItem(Material.GRAY_STAINED_GLASS_PANE, " ")
        // Only the bottom row (45–53) gets panes, so flag slots with no match stay empty.
        for (i in 45 until 54) inventory.setItem(i, filler)

        if (matchedFlags.isEmpty()) {
            // "No flags found" illustration
            val noResults = createButtonItem(Material.BARRIER, "<#FF6B6B>No flags found matching \"$query\"")
            // Slot 22 is row 2, column 4, the centre of the five upper rows.
            inventory.setItem(22, noResults)
        } else {
            matchedFlags.forEachIndexed { index, flag ->
                if (index < 45) {
                    // Matches past the 45th are dropped because slots 45 and above hold the
                    // control row.
                    inventory.setItem(index, createFlagItem(flag))
                }
            }
        }

        // Back button
        val back = createButtonItem(Material.BARRIER, "<#FF6B6B><b>«</b> ${MessageUtils.toTiny("ʙᴀᴄᴋ ᴛᴏ ᴄᴀᴛᴇɢᴏʀɪᴇꜱ")}")
        // Slot 49 is the middle of the bottom row, the same slot every sub-menu uses for its back
        // button.
        inventory.setItem(49, back)

        player.openInventory(inventory)
    }

    /**
     * Opens a specific flag category menu
     */
    fun openCategory(player: Player, category: String) {
        // The search check comes before the map lookup because search names are never keys in
        // categories.
        if (category.startsWith("Search: ")) {
            // For "Search: fire" this yields "fire"; the prefix is removed only once, at the
            // start.
            val query = category.substringAfter("Search: ")
            openSearchResults(player, query)
            return
        }

        // An unknown name shows the grid; open returns Unit, so returning its result ends this
        // method.
        val categoryFlags = categories[category] ?: return open(player)

        // "Titles & Messages" is a real key, so it passes the lookup above and then swaps the
        // generic list for the editable layout.
        if (category == "Titles & Messages") {
            openTitlesCategory(player)
            return
        }

        // The region id is added to the title so the player can see which region is being edited.
        val title = MessageUtils.toTiny("$category (${region.id})")

        val inventory = Bukkit.createInventory(
            MenuHolder(region, page, category),
            54,
            MessageUtils.parse("<#06b6d4><b>$title</b>")
        )

        // Fill borders
        val filler = createButtonItem(Material.GRAY_STAINED_GLASS_PANE, " ")
        // As in search, only the bottom row is padded, leaving unused list slots empty.
        for (i in 45 until 54) {
            inventory.setItem(i, filler)
        }

        // Populate flags
        categoryFlags.forEachIndexed { index, flag ->
            if (index < 45) {
                // The largest list, "Player & Utility", has 29 flags, so the 45-slot limit does
                // not trim any current category.
                inventory.setItem(index, createFlagItem(flag))
            }
        }

        // Back button
        val back = createButtonItem(Material.BARRIER, "<#FF6B6B><b>«</b> ${MessageUtils.toTiny("ʙᴀᴄᴋ ᴛᴏ ᴄᴀᴛᴇɢᴏʀɪᴇꜱ")}")
        inventory.setItem(49, back)

        player.openInventory(inventory)
    }

    /**
     * Creates a sub-category menu for Title settings with editable values
     */
    private fun openTitlesCategory(player: Player) {
        val title = MessageUtils.toTiny("Titles & Messages (${region.id})")
        val inventory = Bukkit.createInventory(
            MenuHolder(region, page, "Titles & Messages"),
            54,
            MessageUtils.parse("<#06b6d4><b>$title</b>")
        )

        // Fill Background
        val filler = createButtonItem(Material.GRAY_STAINED_GLASS_PANE, " ")
        // Unlike the list views, this layout fills every slot because its buttons are placed at
        // scattered positions.
        for (i in 0 until 54) inventory.setItem(i, filler)

        // Slot 11: Entry Title Set Action / Display
        val titleVal = region.getFlag(Flags.ENTRY_TITLE)
        // Each setter sits at slot n and its preview button at n + 1: pairs at 11/12, 14/15 and
        // 29/30.
        inventory.setItem(11, createStringFlagItem("Set Entry Title", titleVal, "The primary big title displayed on entry."))

        // Slot 12: Entry Title Test Action
        inventory.setItem(12, createTestItem("Show/Test Title", "Click to preview the entry title."))

        // Slot 14: Entry Subtitle Set Action / Display
        val subtitleVal = region.getFlag(Flags.ENTRY_SUBTITLE)
        inventory.setItem(14, createStringFlagItem("Set Entry Subtitle", subtitleVal, "The smaller secondary title displayed below."))

        // Slot 15: Entry Subtitle Test Action
        inventory.setItem(15, createTestItem("Show/Test Subtitle", "Click to preview the entry subtitle."))

        // Slot 29: Entry Action Bar Set Action / Display
        val actionbarVal = region.getFlag(Flags.ENTRY_ACTIONBAR)
        inventory.setItem(29, createStringFlagItem("Set Entry Action Bar", actionbarVal, "The action bar alert floating above the inventory."))

        // Slot 30: Entry Action Bar Test Action
        inventory.setItem(30, createTestItem("Show/Test Action Bar", "Click to preview the entry action bar."))

        // Back button
        val back = createButtonItem(Material.BARRIER, "<#FF6B6B><b>«</b> ${MessageUtils.toTiny("ʙᴀᴄᴋ ᴛᴏ ᴄᴀᴛᴇɢᴏʀɪᴇꜱ")}")
        inventory.setItem(49, back)

        player.openInventory(inventory)
    }

    /**
     * Produces a grid button showing the category name in small caps, with its description between
     * blank lore lines.
     */
    private fun createCategoryItem(category: String, material: Material, description: String): ItemStack {
        val item = ItemStack(material)
        val meta = item.itemMeta

        val displayName = "<#06b6d4><b>${MessageUtils.toTiny(category)}</b>"
        meta.displayName(MessageUtils.parse(displayName))

        val lore = mutableListOf<Component>()
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<gray>$description"))
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<#7289DA><i>${MessageUtils.toTiny("ᴄʟɪᴄᴋ ᴛᴏ ᴠɪᴇᴡ ᴏᴘᴛɪᴏɴꜱ")}</i>"))
        meta.lore(lore)

        item.itemMeta = meta
        return item
    }

    /**
     * Shows a text flag's current value in the lore under the given label and description.
     */
    private fun createStringFlagItem(name: String, value: String, description: String): ItemStack {
        val item = ItemStack(Material.NAME_TAG)
        val meta = item.itemMeta

        meta.displayName(MessageUtils.parse("<#5EE3C5><b>${MessageUtils.toTiny(name)}</b>"))

        val lore = mutableListOf<Component>()
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<gray>$description"))
        lore.add(MessageUtils.parse(" "))
        // An empty string shows as a red "unset". Any other value is placed inside the MiniMessage
        // text, so tags in the value are rendered as formatting.
        val valDisplay = if (value.isEmpty()) "<red><i>unset</i>" else "\"<white>$value</white>\""
        lore.add(MessageUtils.parse("<#A3B1C6>${MessageUtils.toTiny("ᴄᴜʀʀᴇɴᴛ ᴠᴀʟᴜᴇ: ")}$valDisplay"))
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<#7289DA><i>${MessageUtils.toTiny("ᴄʟɪᴄᴋ ᴛᴏ set value")}</i>"))
        meta.lore(lore)

        item.itemMeta = meta
        return item
    }

    /**
     * Produces a preview button; it carries only a label and hint text, never a flag value.
     */
    private fun createTestItem(name: String, description: String): ItemStack {
        val item = ItemStack(Material.GLOWSTONE_DUST)
        val meta = item.itemMeta

        meta.displayName(MessageUtils.parse("<#FFD700><b>${MessageUtils.toTiny(name)}</b>"))

        val lore = mutableListOf<Component>()
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<gray>$description"))
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<#7289DA><i>${MessageUtils.toTiny("ᴄʟɪᴄᴋ ᴛᴏ preview")}</i>"))
        meta.lore(lore)

        item.itemMeta = meta
        return item
    }

    /**
     * Icon, status color and status text all come from the single value read here, so they always
     * agree with each other.
     */
    private fun createFlagItem(flag: Flag<*>): ItemStack {
        val value = region.getFlag(flag)
        val material = getIconForFlag(flag.name, value)
        val item = ItemStack(material)
        val meta = item.itemMeta

        // Only FlagState.ALLOW and FlagState.DENY get colors; any other value, including strings
        // and null, shows gray.
        val statusColor = when (value) {
            FlagState.ALLOW -> "<#5EE3C5>"
            FlagState.DENY -> "<#FF6B6B>"
            else -> "<#A3B1C6>" // Gray for unset/non-boolean
        }

        // Pad names to 26 chars
        val rawName = flag.name.lowercase()
        // padEnd only lengthens: "pvp" gains 23 spaces, while a name of 26 or more characters
        // stays unchanged. Padding happens before the small-caps conversion.
        val paddedName = rawName.padEnd(26, ' ')
        val displayName = "<#A3B1C6><b>${MessageUtils.toTiny(paddedName)}</b> <#7289DA><hover:show_text:'<gray>${flag.description}'>ⓘ</hover>"
        meta.displayName(MessageUtils.parse(displayName))

        val lore = mutableListOf<Component>()
        lore.add(MessageUtils.parse(" "))
        // The status text is the value's toString in lower case, so ALLOW shows as "allow" and a
        // null value shows as "null".
        lore.add(MessageUtils.parse("<#A3B1C6>${MessageUtils.toTiny("ꜱᴛᴀᴛᴜꜱ: ")}$statusColor<b>${value.toString().lowercase()}</b>"))
        lore.add(MessageUtils.parse(" "))
        lore.add(MessageUtils.parse("<#7289DA><i>${MessageUtils.toTiny("ᴄʟɪᴄᴋ ᴛᴏ ᴄᴏɴꜰɪɢᴜʀᴇ")}</i>"))
        meta.lore(lore)

        item.itemMeta = meta
        return item
    }

    /**
     * Picks an icon from substrings of the lower-cased flag name; the first matching branch wins.
     */
    private fun getIconForFlag(name: String, value: Any?): Material {
        val n = name.lowercase()
        return when {
            // Branch order matters: a name like "fire_damage" hits "damage" here and gets a sword,
            // never the TNT icon for "fire" further down.
            n.contains("pvp") || n.contains("damage") -> Material.NETHERITE_SWORD
            n.contains("build") || n.contains("block") -> Material.BRICKS
            n.contains("interact") || n.contains("use") || n.contains("lever") -> Material.LEVER
            n.contains("entry") || n.contains("exit") -> Material.IRON_DOOR
            n.contains("teleport") || n.contains("enderpearl") -> Material.ENDER_PEARL
            n.contains("chest") -> Material.CHEST
            n.contains("fire") || n.contains("explosion") || n.contains("tnt") -> Material.TNT
            n.contains("invincibility") -> Material.GOLDEN_APPLE
            n.contains("fly") -> Material.FEATHER
            n.contains("actions") -> Material.COMMAND_BLOCK
            n.contains("chat") -> Material.WRITABLE_BOOK
            n.contains("command") -> Material.COMMAND_BLOCK_MINECART
            n.contains("water") || n.contains("lava") || n.contains("flow") -> Material.BUCKET
            n.contains("spawn") -> Material.SPAWNER
            n.contains("pickup") || n.contains("drop") -> Material.HOPPER
            n.contains("color") -> Material.CYAN_DYE
            else -> Material.PAPER
        }
    }

    /**
     * The name is parsed as MiniMessage, so the filler's " " gives a blank display name.
     */
    private fun createButtonItem(material: Material, name: String): ItemStack {
        val item = ItemStack(material)
        val meta = item.itemMeta
        meta.displayName(MessageUtils.parse(name))
        item.itemMeta = meta
        return item
    }
}

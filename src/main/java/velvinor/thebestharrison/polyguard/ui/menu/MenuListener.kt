/*
 * Turns clicks in the region flag chest menus into actions: opening a category, copying and
 * pasting flags, starting chat prompts, or changing flag values. A menu is recognised by the
 * MenuHolder of its top inventory, which carries the region, category and page; a null category
 * means the main menu. Inside a category the clicked slot is used as an index into that category's
 * flag list. State flags and the border colour are changed in place, followed by a save of the
 * world's RegionContainer and a reopened menu. Text and integer flags instead close the menu and
 * register a ChatPrompt keyed by the player's UUID.
 */
package velvinor.thebestharrison.polyguard.ui.menu

import net.kyori.adventure.text.Component
import net.kyori.adventure.title.Title
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import velvinor.thebestharrison.polyguard.core.region.BorderManager
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.FlagClipboard
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.region.flag.IntegerFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StateFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StringFlag
import velvinor.thebestharrison.polyguard.util.MessageUtils

/**
 * Keeps no state of its own; all context for a click comes from the MenuHolder attached to the
 * open inventory.
 */
class MenuListener : Listener {

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        // Clicks by non-player entities are ignored.
        val player = event.whoClicked as? Player ?: return
        val clicked = event.clickedInventory ?: return
        val holder = event.view.topInventory.holder
        // Inventories whose top holder is not a MenuHolder are left alone, so other chest views
        // behave normally.
        if (holder !is MenuHolder) return

        // The event is cancelled before the clicked inventory is checked, so clicks in the
        // player's own lower inventory (such as shift-clicks) also cannot move items into the
        // menu.
        event.isCancelled = true
        if (clicked != event.view.topInventory) return

        val slot = event.slot
        // 0..53 is the slot range of a six-row chest; any other slot value does nothing.
        if (slot !in 0..53) return

        val region = holder.region
        val category = holder.category
        // The page is passed unchanged to every FlagMenu built below, so moving between menus
        // keeps it.
        val currentPage = holder.page

        if (category == null) {
            when (slot) {
                10 -> FlagMenu(region, currentPage).openCategory(player, "Combat & Damage")
                12 -> FlagMenu(region, currentPage).openCategory(player, "Building & Blocks")
                14 -> FlagMenu(region, currentPage).openCategory(player, "Movement & Access")
                16 -> FlagMenu(region, currentPage).openCategory(player, "Environment & Nature")
                // The clipboard is stored per player UUID, so each player has their own copied
                // flag set.
                28 -> FlagMenu(region, currentPage).openCategory(player, "Mobs & Entities")
                // Pasting replaces the region's whole flag map (clear, then putAll), so flags
                // missing from the clipboard are removed. If nothing was copied, the click does
                // nothing and the menu stays open.
                30 -> FlagMenu(region, currentPage).openCategory(player, "Player & Utility")
                32 -> FlagMenu(region, currentPage).openCategory(player, "Borders & Visuals")
                34 -> FlagMenu(region, currentPage).openCategory(player, "Titles & Messages")
                46 -> {
                    FlagClipboard.copy(player.uniqueId, region.flags)
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Flags copied to clipboard!"))
                    FlagMenu(region, currentPage).open(player)
                }
                47 -> {
                    val copied = FlagClipboard.get(player.uniqueId)
                    if (copied != null) {
                        region.flags.clear()
                        region.flags.putAll(copied)
                        // The whole world container is saved after any flag change, so the edit
                        // persists.
                        RegionContainer.get(player.world).save()
                        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Flags pasted from clipboard!"))
                        FlagMenu(region, currentPage).open(player)
                    }
                }
                // The inventory is closed so the player can type in chat. Assigning into the
                // prompt map replaces any earlier pending prompt for the same player.
                48 -> {
                    player.closeInventory()
                    ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                        regionId = region.id,
                        worldName = region.worldName,
                        isSearch = true
                    )
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type a flag name or keyword to search in chat (or 'cancel' to exit):"))
                }
            }
            return
        }

        // Slot 49 returns to the main menu from any category, and it is checked before both the
        // Titles & Messages slots and the flag-list lookup.
        if (slot == 49) {
            FlagMenu(region, currentPage).open(player)
            return
        }

        // This category uses fixed slot pairs: 11/12, 14/15 and 29/30 each pair an edit prompt
        // with a preview of the same flag.
        if (category == "Titles & Messages") {
            when (slot) {
                11 -> { 
                    player.closeInventory()
                    ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                        regionId = region.id,
                        worldName = region.worldName,
                        flag = Flags.ENTRY_TITLE,
                        category = category
                    )
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type the new <#5EE3C5><b>Entry Title</b><gray> in chat (type 'clear' to unset, or 'cancel' to exit):"))
                }
                12 -> { 
                    // The preview is shown only for a non-empty value; an empty value produces a
                    // warning message instead of a blank title.
                    val titleVal = region.getFlag(Flags.ENTRY_TITLE)
                    if (titleVal.isNotEmpty()) {
                        player.showTitle(Title.title(MessageUtils.parse(titleVal), Component.empty()))
                    } else {
                        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Entry Title is not set yet!"))
                    }
                }
                14 -> { 
                    player.closeInventory()
                    ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                        regionId = region.id,
                        worldName = region.worldName,
                        flag = Flags.ENTRY_SUBTITLE,
                        category = category
                    )
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type the new <#5EE3C5><b>Entry Subtitle</b><gray> in chat (type 'clear' to unset, or 'cancel' to exit):"))
                }
                15 -> { 
                    val subtitleVal = region.getFlag(Flags.ENTRY_SUBTITLE)
                    if (subtitleVal.isNotEmpty()) {
                        player.showTitle(Title.title(Component.empty(), MessageUtils.parse(subtitleVal)))
                    } else {
                        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Entry Subtitle is not set yet!"))
                    }
                }
                29 -> { 
                    player.closeInventory()
                    ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                        regionId = region.id,
                        worldName = region.worldName,
                        flag = Flags.ENTRY_ACTIONBAR,
                        category = category
                    )
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type the new <#5EE3C5><b>Entry Action Bar</b><gray> message in chat (type 'clear' to unset, or 'cancel' to exit):"))
                }
                30 -> { 
                    val actionbarVal = region.getFlag(Flags.ENTRY_ACTIONBAR)
                    if (actionbarVal.isNotEmpty()) {
                        player.sendActionBar(MessageUtils.parse(actionbarVal))
                    } else {
                        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Entry Action Bar is not set yet!"))
                    }
                }
            }
            return
        }

        // Search results come from a category named "Search: <query>". For example, "Search: PVP"
        // gives q = "pvp", which is matched case-insensitively against each flag's name and
        // description. The list is rebuilt on every click.
        val flags = if (category.startsWith("Search: ")) {
            val q = category.substringAfter("Search: ").lowercase()
            Flags.all().filter { f -> f.name.lowercase().contains(q) || f.description.lowercase().contains(q) }
        } else {
            // An unknown category name ends the handler without any action.
            FlagMenu.categories[category] ?: return
        }

        // The slot number is the list index, so slot 0 is the first flag; slots beyond the end of
        // the list do nothing.
        if (slot < flags.size) {
            val flag = flags[slot]

            if (flag is StateFlag) {
                val currentState = region.getFlag(flag)
                // Each click moves the state one step around the cycle UNSET → ALLOW → DENY →
                // UNSET.
                val nextState = when (currentState) {
                    FlagState.UNSET -> FlagState.ALLOW
                    FlagState.ALLOW -> FlagState.DENY
                    FlagState.DENY -> FlagState.UNSET
                }
                region.flags[flag] = nextState
                RegionContainer.get(player.world).save()

                // When the visual border flag leaves ALLOW (to DENY or UNSET), the border
                // currently drawn for the region is removed straight away.
                if (flag == Flags.VISUAL_BORDER && nextState != FlagState.ALLOW) {
                    BorderManager.removeBorder(region.id)
                }

                // The category is reopened so the clicked item shows the new state.
                FlagMenu(region, currentPage).openCategory(player, category)
            } else if (flag is StringFlag) {
                if (flag == Flags.BORDER_COLOR) {
                    val colors = listOf("rainbow", "red", "orange", "yellow", "lime", "green", "cyan", "blue", "purple", "pink")
                    val current = region.getFlag(flag)
                    // The colour advances through the list and wraps around. For example, "red"
                    // (index 1) becomes "orange"; "pink" (index 9) gives (9 + 1) % 10 = 0, which
                    // is "rainbow". An unrecognised value has indexOf -1, which also gives index
                    // 0.
                    val nextIndex = (colors.indexOf(current) + 1) % colors.size
                    val nextColor = colors[nextIndex]
                    region.flags[flag] = nextColor
                    RegionContainer.get(player.world).save()
                    FlagMenu(region, currentPage).openCategory(player, category)
                } else {
                    // Any other string flag is edited through free-text chat input rather than by
                    // cycling values.
                    player.closeInventory()
                    ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                        regionId = region.id,
                        worldName = region.worldName,
                        flag = flag,
                        category = category
                    )
                    player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type the new value for <#5EE3C5><b>${flag.name}</b><gray> in chat (type 'clear' to unset, or 'cancel' to exit):"))
                }
            } else if (flag is IntegerFlag) {
                // Integer flags use the same prompt shape as string flags; only the chat message
                // differs, asking for an integer.
                player.closeInventory()
                ChatPromptManager.activePrompts[player.uniqueId] = ChatPromptManager.ChatPrompt(
                    regionId = region.id,
                    worldName = region.worldName,
                    flag = flag,
                    category = category
                )
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Please type an integer for <#5EE3C5><b>${flag.name}</b><gray> in chat (type 'clear' to unset, or 'cancel' to exit):"))
            }
        }
    }
}

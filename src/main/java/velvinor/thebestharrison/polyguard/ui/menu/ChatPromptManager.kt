/*
 * Gathers one line of chat from a player to finish a flag-menu edit or a flag search. A menu
 * stores a ChatPrompt for the player, and the next chat message from that player removes it, is
 * hidden from chat and is handled on the server thread. The input then runs a search, or sets or
 * clears a string or integer flag, saves the region container and reopens the menu.
 */
package velvinor.thebestharrison.polyguard.ui.menu

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

import velvinor.thebestharrison.polyguard.PolyGuard
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.IntegerFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StringFlag
import velvinor.thebestharrison.polyguard.util.MessageUtils

object ChatPromptManager : Listener {
    /**
     * Keyed by player UUID, with at most one pending prompt per player. It is a concurrent map
     * because it is read from the asynchronous chat thread.
     */
    val activePrompts = ConcurrentHashMap<UUID, ChatPrompt>()

    data class ChatPrompt(
        val regionId: String, 
        val worldName: String, 
        val flag: Flag<*>? = null, 
        val category: String? = null,
        val isSearch: Boolean = false
    )

    @EventHandler(priority = EventPriority.LOWEST)
    fun onPlayerChat(event: AsyncPlayerChatEvent) {
        val player = event.player
        // remove makes each prompt one-shot, and players without a prompt chat normally.
        val prompt = activePrompts.remove(player.uniqueId) ?: return
        
        // Cancelled at LOWEST priority so the typed value is not broadcast as a normal chat
        // message.
        event.isCancelled = true
        val input = event.message.trim()
        
        // Chat arrives off the main thread; handle the input on the server thread
        Bukkit.getScheduler().runTask(PolyGuard.instance, Runnable {
            if (input.equals("cancel", ignoreCase = true)) {
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Cancelled chat input."))
                reopenMenu(player, prompt)
                return@Runnable
            }
            
            val world = Bukkit.getWorld(prompt.worldName) ?: run {
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>World not found."))
                return@Runnable
            }
            
            val region = RegionContainer[world].getRegion(prompt.regionId) ?: run {
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Region not found."))
                return@Runnable
            }

            if (prompt.isSearch) {
                // A search prompt needs no flag and always opens page 1 of the results for the
                // typed text.
                FlagMenu(region, 1).openSearchResults(player, input)
                return@Runnable
            }

            val flag = prompt.flag ?: return@Runnable
            // "clear", "none" and "unset", in any case, become the empty string, which removes the
            // flag instead of setting it.
            val processedInput = if (input.equals("clear", true) || input.equals("none", true) || input.equals("unset", true)) "" else input
            
            if (flag is StringFlag) {
                if (processedInput.isEmpty()) region.flags.remove(flag) else region.flags[flag] = processedInput
            } else if (flag is IntegerFlag) {
                if (processedInput.isEmpty()) {
                    region.flags.remove(flag)
                } else {
                    // A non-integer value leaves the flag unchanged and skips the save, and the
                    // menu is reopened.
                    val intVal = processedInput.toIntOrNull() ?: run {
                        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Value must be an integer or 'clear'."))
                        reopenMenu(player, prompt)
                        return@Runnable
                    }
                    region.flags[flag] = intVal
                }
            }

            // The save and the success message run for any flag type, even one that is neither a
            // StringFlag nor an IntegerFlag.
            RegionContainer[world].save()
            if (processedInput.isEmpty()) {
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Successfully cleared <#7289DA>${flag.name}<#A3B1C6>."))
            } else {
                player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Successfully set <#7289DA>${flag.name}<#A3B1C6> to <#7289DA>$processedInput"))
            }
            
            reopenMenu(player, prompt)
        })
    }

    /**
     * Silently does nothing if the world or region has gone away. Otherwise it returns to the
     * prompt's category, or to the main menu, always at page 1.
     */
    private fun reopenMenu(player: Player, prompt: ChatPrompt) {
        val world = Bukkit.getWorld(prompt.worldName) ?: return
        val region = RegionContainer[world].getRegion(prompt.regionId) ?: return
        if (prompt.category != null) {
            FlagMenu(region, 1).openCategory(player, prompt.category)
        } else {
            FlagMenu(region, 1).open(player)
        }
    }
}

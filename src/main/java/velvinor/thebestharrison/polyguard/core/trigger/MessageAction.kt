/*
 * Sends the player a chat message, with %player% replaced by their name before MessageUtils parses
 * it.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.entity.Player
import velvinor.thebestharrison.polyguard.util.MessageUtils

data class MessageAction(val message: String) : TriggerAction() {
    override fun execute(player: Player) {
        player.sendMessage(MessageUtils.parse(message.replace("%player%", player.name)))
    }
}

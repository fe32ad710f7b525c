/*
 * Shows the player a title and subtitle, each parsed by MessageUtils, with Adventure's default
 * fade and stay times.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import net.kyori.adventure.title.Title
import org.bukkit.entity.Player
import velvinor.thebestharrison.polyguard.util.MessageUtils

data class TitleAction(
    val title: String,
    val subtitle: String = ""
) : TriggerAction() {
    override fun execute(player: Player) {
        player.showTitle(
            Title.title(
                MessageUtils.parse(title),
                MessageUtils.parse(subtitle)
            )
        )
    }
}

/*
 * Sealed base for the actions a trigger runs on one player, so each subclass sits in this package.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.entity.Player

sealed class TriggerAction {
    abstract fun execute(player: Player)
}

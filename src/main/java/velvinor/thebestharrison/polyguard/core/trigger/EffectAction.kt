/*
 * Gives the player a potion effect of a fixed type, amplifier and length.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.entity.Player
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

data class EffectAction(
    val type: PotionEffectType,
    val amplifier: Int = 0,
    val durationSeconds: Int = 10
) : TriggerAction() {
    override fun execute(player: Player) {
        // Seconds become ticks at 20 per second, so the default 10 gives 200 ticks.
        player.addPotionEffect(PotionEffect(type, durationSeconds * 20, amplifier))
    }
}

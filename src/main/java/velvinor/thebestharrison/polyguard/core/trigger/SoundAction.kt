/*
 * Plays a sound to the player at their own location with the given volume and pitch.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.Sound
import org.bukkit.entity.Player

data class SoundAction(
    val sound: Sound,
    val volume: Float = 1f,
    val pitch: Float = 1f
) : TriggerAction() {
    override fun execute(player: Player) {
        player.playSound(player.location, sound, volume, pitch)
    }
}

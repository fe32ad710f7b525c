/*
 * Teleports the player to fixed coordinates and facing in a world looked up by name.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player

data class TeleportAction(
    val worldName: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float = 0f,
    val pitch: Float = 0f
) : TriggerAction() {
    override fun execute(player: Player) {
        // If no world has this name, the player's current world is used with the same coordinates.
        val world = Bukkit.getWorld(worldName) ?: player.world
        player.teleport(Location(world, x, y, z, yaw, pitch))
    }
}

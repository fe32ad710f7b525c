/*
 * Works out the points along a region's box edges once, then shows them to one player on a
 * repeating scheduler task that cancels itself after a fixed number of showings.
 */
package velvinor.thebestharrison.polyguard.ui.visual

import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitRunnable
import velvinor.thebestharrison.polyguard.PolyGuard
import velvinor.thebestharrison.polyguard.core.region.Region

object SelectionVisualizer {

    // Shown twice a second for ten seconds
    private const val PERIOD_TICKS = 10L
    private const val TIMES_SHOWN = 20

    /**
     * Outlines the region's box for this player alone, with particles along its twelve edges.
     */
    fun highlight(player: Player, region: Region) {
        val min = region.min
        val max = region.max
        val world = player.world
        val points = mutableListOf<Location>()

        for (a in listOf(min.y, max.y)) for (b in listOf(min.z, max.z)) steps(min.x, max.x).forEach { points += Location(world, it, a, b) }
        for (a in listOf(min.x, max.x)) for (b in listOf(min.z, max.z)) steps(min.y, max.y).forEach { points += Location(world, a, it, b) }
        for (a in listOf(min.x, max.x)) for (b in listOf(min.y, max.y)) steps(min.z, max.z).forEach { points += Location(world, a, b, it) }

        object : BukkitRunnable() {
            private var shown = 0

            override fun run() {
                // The check happens before the counter goes up, so runs 1 to 20 spawn particles
                // and the 21st run cancels the task.
                if (shown++ >= TIMES_SHOWN) {
                    cancel()
                    return
                }
                points.forEach { player.spawnParticle(Particle.END_ROD, it, 1) }
            }
        }.runTaskTimer(PolyGuard.instance, 0L, PERIOD_TICKS)
    }

    /**
     * Steps go one whole block at a time from the lower bound, so 0.0 to 2.5 gives 0, 1 and 2. If
     * from is greater than to, that edge gets no points.
     */
    private fun steps(from: Double, to: Double) = generateSequence(from) { it + 1.0 }.takeWhile { it <= to }
}

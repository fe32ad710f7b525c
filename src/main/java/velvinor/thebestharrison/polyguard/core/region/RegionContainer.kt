/*
 * Keeps one RegionManager per world name, created on first request and reused afterwards.
 */
package velvinor.thebestharrison.polyguard.core.region

import java.util.concurrent.ConcurrentHashMap
import org.bukkit.World

object RegionContainer {
    private val managers = ConcurrentHashMap<String, RegionManager>()

    operator fun get(world: World): RegionManager {
        // Keyed by name, so any World object with that name gets the same manager.
        return managers.computeIfAbsent(world.name) {
            RegionManager(it)
        }
    }

    fun all(): Collection<RegionManager> = managers.values
}

/*
 * Defines a region's contract: identity, world, corners, priority, ownership, flags and parent
 * link, with flag lookup inherited along the parent chain and an inclusive box test for locations.
 */
package velvinor.thebestharrison.polyguard.core.region

import java.util.UUID
import org.bukkit.Location
import org.bukkit.util.Vector
import velvinor.thebestharrison.polyguard.core.region.flag.Flag

interface Region {

    val id: String
    val worldName: String
    val min: Vector
    val max: Vector
    var priority: Int

    val owners: MutableSet<UUID>
    val members: MutableSet<UUID>

    val flags: MutableMap<Flag<*>, Any?>

    var parent: Region?
    var parentId: String?

    // Own value first, then the parent's, then the flag's default
    @Suppress("UNCHECKED_CAST")
    fun <T> getFlag(flag: Flag<T>): T {
        // A stored null counts as unset, so lookup falls through to the parent.
        flags[flag]?.let { return it as T }
        // Recurses up the chain; a null result there also falls through to the default.
        parent?.getFlag(flag)?.let { return it }
        return flag.defaultValue
    }

    fun contains(location: Location): Boolean {
        // A location with no world never matches.
        if (location.world?.name != worldName) return false
        val x = location.x
        val y = location.y
        val z = location.z
        // Bounds are inclusive: with min x 0 and max x 10, x 10.0 matches but 10.5 does not; min
        // must be the lower corner on every axis.
        return x >= min.x && x <= max.x &&
                y >= min.y && y <= max.y &&
                z >= min.z && z <= max.z
    }
}

/*
 * Holds one box-shaped region's corners, priority, owner and member sets, flag values and parent
 * link, serving as the concrete Region whose flag lookup and containment test come from the
 * interface.
 */
package velvinor.thebestharrison.polyguard.core.region

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.bukkit.util.Vector
import velvinor.thebestharrison.polyguard.core.region.flag.Flag

/**
 * As a data class, equality and hashCode cover every constructor field, including the mutable
 * sets, flag map and parent.
 */
data class ProtectedRegion(
    override val id: String,
    override val worldName: String,
    override val min: Vector,
    override val max: Vector,

    override var priority: Int = 0,

    // Safe to read while the main thread changes them: the asynchronous save walks them
    override val owners: MutableSet<UUID> = CopyOnWriteArraySet(),
    override val members: MutableSet<UUID> = CopyOnWriteArraySet(),

    override val flags: MutableMap<Flag<*>, Any?> = Collections.synchronizedMap(mutableMapOf()),

    override var parent: Region? = null,
    override var parentId: String? = null
) : Region

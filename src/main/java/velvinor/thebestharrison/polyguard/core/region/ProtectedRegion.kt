package velvinor.thebestharrison.polyguard.core.region

import java.util.UUID
import org.bukkit.util.Vector
import velvinor.thebestharrison.polyguard.core.region.flag.Flag

data class ProtectedRegion(
    override val id: String,
    override val worldName: String,
    override val min: Vector,
    override val max: Vector,

    override var priority: Int = 0,

    override val owners: MutableSet<UUID> = mutableSetOf(),
    override val members: MutableSet<UUID> = mutableSetOf(),

    override val flags: MutableMap<Flag<*>, Any?> = mutableMapOf(),

    override var parent: Region? = null,
    override var parentId: String? = null
) : Region

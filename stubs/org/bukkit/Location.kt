// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit

import kotlin.math.floor
import org.bukkit.block.Block
import org.bukkit.util.Vector

class Location(
    var world: World?,
    var x: Double,
    var y: Double,
    var z: Double,
    var yaw: Float = 0f,
    var pitch: Float = 0f
) : Cloneable {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()

    val block: Block get() = world!!.getBlockAt(blockX, blockY, blockZ)

    fun toVector(): Vector = Vector(x, y, z)

    public override fun clone(): Location = Location(world, x, y, z, yaw, pitch)

    /**
     * Gives the world name and coordinates, not Bukkit's Location{...} form.
     */
    override fun toString(): String = "${world?.name} $x $y $z"
}

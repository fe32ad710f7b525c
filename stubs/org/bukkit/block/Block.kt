// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/** A block position in a world; its type is read from and written to the world. */
data class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material
        get() = world.typeAt(x, y, z)
        set(value) = world.setTypeAt(x, y, z, value)

    val location: Location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())

    val state: BlockState get() = BlockState(this, type)

    fun getRelative(face: BlockFace): Block = Block(world, x + face.modX, y + face.modY, z + face.modZ)
}

open class BlockState(val block: Block, val type: Material) {
    val location: Location get() = block.location
}

/** A block that holds an inventory, such as a chest or barrel. */
class Container(block: Block) : BlockState(block, block.type), InventoryHolder {
    private val contents = Inventory(this, 27, net.kyori.adventure.text.Component.text(block.type.name))

    override fun getInventory(): Inventory = contents
}

enum class BlockFace(val modX: Int, val modY: Int, val modZ: Int) {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0)
}

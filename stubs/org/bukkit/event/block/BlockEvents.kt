// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.block

import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.block.BlockState
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

enum class Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }

abstract class BlockEvent(val block: Block) : Event()

class BlockBreakEvent(block: Block, val player: Player) : BlockEvent(block), Cancellable {
    override var isCancelled = false
    var expToDrop = 0
}

class BlockPlaceEvent(block: Block, val player: Player) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockRedstoneEvent(block: Block, val oldCurrent: Int, var newCurrent: Int) : BlockEvent(block)

class BlockIgniteEvent(block: Block, val cause: IgniteCause, val ignitingEntity: Entity? = null) : BlockEvent(block), Cancellable {
    override var isCancelled = false

    enum class IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }
}

class BlockBurnEvent(block: Block, val ignitingBlock: Block? = null) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

/**
 * In Paper BlockSpreadEvent extends BlockFormEvent; here it extends BlockEvent directly, so it is
 * not a BlockFormEvent.
 */
class BlockSpreadEvent(block: Block, val source: Block, val newState: BlockState) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class LeavesDecayEvent(block: Block) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockExplodeEvent(block: Block, private val blocks: MutableList<Block>) : BlockEvent(block), Cancellable {
    override var isCancelled = false

    fun blockList(): MutableList<Block> = blocks
}

class BlockPistonExtendEvent(block: Block, val blocks: List<Block>, val direction: BlockFace) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockPistonRetractEvent(block: Block, val blocks: List<Block>, val direction: BlockFace) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockFromToEvent(block: Block, val toBlock: Block) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

/**
 * In Paper BlockFormEvent extends BlockGrowEvent and EntityBlockFormEvent extends BlockFormEvent;
 * here both extend BlockEvent directly, so checks against those supertypes fail.
 */
class BlockFormEvent(block: Block, val newState: BlockState) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class EntityBlockFormEvent(val entity: Entity, block: Block, val newState: BlockState) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockFadeEvent(block: Block, val newState: BlockState) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockGrowEvent(block: Block, val newState: BlockState) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

class BlockPhysicsEvent(block: Block, val changedType: Material) : BlockEvent(block), Cancellable {
    override var isCancelled = false
}

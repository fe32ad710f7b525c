// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.world

import org.bukkit.Chunk
import org.bukkit.World
import org.bukkit.block.BlockState
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class ChunkUnloadEvent(val chunk: Chunk) : Event() {
    val world: World get() = chunk.world
}

class WorldUnloadEvent(val world: World) : Event(), Cancellable {
    override var isCancelled = false
}

class PortalCreateEvent(val blocks: List<BlockState>, val world: World) : Event(), Cancellable {
    override var isCancelled = false
}

// Stand-in for WorldEdit's API (7.3), used only to build and run PolyGuard here; not the real WorldEdit.
package com.sk89q.worldedit.regions

import com.sk89q.worldedit.math.BlockVector3

interface Region {
    val minimumPoint: BlockVector3
    val maximumPoint: BlockVector3
}

class CuboidRegion(pos1: BlockVector3, pos2: BlockVector3) : Region {
    override val minimumPoint = BlockVector3(minOf(pos1.blockX, pos2.blockX), minOf(pos1.blockY, pos2.blockY), minOf(pos1.blockZ, pos2.blockZ))
    override val maximumPoint = BlockVector3(maxOf(pos1.blockX, pos2.blockX), maxOf(pos1.blockY, pos2.blockY), maxOf(pos1.blockZ, pos2.blockZ))
}

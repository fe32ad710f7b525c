// Stand-in for WorldEdit's API (7.3), used only to build and run PolyGuard here; not the real WorldEdit.
package com.sk89q.worldedit

import com.sk89q.worldedit.math.BlockVector3
import com.sk89q.worldedit.regions.CuboidRegion
import com.sk89q.worldedit.regions.Region
import org.bukkit.Location
import org.bukkit.World

class IncompleteRegionException : Exception("Make a region selection first.")

/** A player's WorldEdit session: the two corners of the cuboid selection and its world. */
class LocalSession {
    private val corners = arrayOfNulls<BlockVector3>(2)

    var selectionWorld: World? = null
        private set

    fun setCorner(index: Int, location: Location) {
        if (location.world != selectionWorld) corners.fill(null)
        selectionWorld = location.world
        corners[index] = BlockVector3(location.blockX, location.blockY, location.blockZ)
    }

    fun getSelection(world: World?): Region {
        val (a, b) = corners
        if (world == null || world != selectionWorld || a == null || b == null) throw IncompleteRegionException()
        return CuboidRegion(a, b)
    }
}

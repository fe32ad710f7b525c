// Stand-in for WorldEdit's API (7.3), used only to build and run PolyGuard here; not the real WorldEdit.
package com.sk89q.worldedit.math

data class BlockVector3(val blockX: Int, val blockY: Int, val blockZ: Int)

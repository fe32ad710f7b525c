// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.block.data

import org.bukkit.Material

class BlockData(val material: Material)

/*
 * Maps chunk coordinates to the regions whose min-max box overlaps that chunk, so a lookup tests
 * only one chunk's regions. The region with id __global__ lives in a separate list and is returned
 * for every location. Concurrent maps and copy-on-write lists let lookups iterate while regions
 * change.
 */
package velvinor.thebestharrison.polyguard.core.region.index

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.bukkit.Location

import velvinor.thebestharrison.polyguard.core.region.Region

/**
 * A chunk-based spatial index for fast region lookups.
 */
class ChunkSpatialIndex {
  private val index = ConcurrentHashMap<Long, CopyOnWriteArrayList<Region>>()
  private val globalRegions = CopyOnWriteArrayList<Region>()

  private fun getChunkKey(x: Int, z: Int): Long {
    // x fills the high 32 bits and z the low 32; masking z stops a negative z from sign-extending
    // over x, e.g. chunk (1, -1) gives 0x00000001FFFFFFFF.
    return (x.toLong() shl 32) or (z.toLong() and 0xFFFFFFFFL)
  }

  /**
   * Adds a region to the spatial index.
   */
  fun add(region: Region) {
    if (region.id == "__global__") {
      globalRegions.add(region)
      return
    }

    // shr 4 floors block to chunk, so block -1 gives chunk -1 and block 17 gives chunk 1; if min
    // exceeds max on an axis nothing is indexed.
    val minCX = region.min.blockX shr 4
    val maxCX = region.max.blockX shr 4
    val minCZ = region.min.blockZ shr 4
    val maxCZ = region.max.blockZ shr 4

    for (x in minCX..maxCX) {
      for (z in minCZ..maxCZ) {
        val key = getChunkKey(x, z)
        index.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(region)
      }
    }
  }

  /**
   * Removes a region from the spatial index.
   */
  fun remove(region: Region) {
    if (region.id == "__global__") {
      globalRegions.remove(region)
      return
    }

    // The region's min and max must match those seen by add, or the cells it was added to keep it.
    val minCX = region.min.blockX shr 4
    val maxCX = region.max.blockX shr 4
    val minCZ = region.min.blockZ shr 4
    val maxCZ = region.max.blockZ shr 4

    for (x in minCX..maxCX) {
      for (z in minCZ..maxCZ) {
        val key = getChunkKey(x, z)
        index[key]?.remove(region)
      }
    }
  }

  /**
   * Gets all regions applicable to a specific location.
   */
  fun getApplicableRegions(location: Location): List<Region> {
    val chunkKey = getChunkKey(location.blockX shr 4, location.blockZ shr 4)
    val regionsInChunk = index[chunkKey]
    
    val result = ArrayList<Region>()
    
    // Always add global regions first
    result.addAll(globalRegions)

    if (regionsInChunk != null) {
      for (region in regionsInChunk) {
        // Chunk cells are coarse, so each candidate still needs an exact containment test.
        if (region.contains(location)) {
          result.add(region)
        }
      }
    }
    
    // Sort by priority descending
    return result.sortedByDescending { it.priority }
  }
}

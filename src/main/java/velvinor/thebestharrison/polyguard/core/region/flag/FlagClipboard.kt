package velvinor.thebestharrison.polyguard.core.region.flag

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object FlagClipboard {
  private val clipboard = ConcurrentHashMap<UUID, Map<Flag<*>, Any?>>()

  /**
   * Saves a copy of the region's flag map for the given player.
   */
  fun copy(uuid: UUID, flags: Map<Flag<*>, Any?>) {
    // toMap() stores a snapshot, so later edits to the region's map don't reach the clipboard.
    // Each copy replaces the player's previous entry.
    clipboard[uuid] = flags.toMap()
  }

  /**
   * Retrieves the clipboard flags for a player.
   */
  fun get(uuid: UUID): Map<Flag<*>, Any?>? {
    return clipboard[uuid]
  }

  /**
   * Checks if a player has copied flags.
   */
  fun has(uuid: UUID): Boolean {
    return clipboard.containsKey(uuid)
  }

  /**
   * Clears a player's clipboard.
   */
  fun clear(uuid: UUID) {
    clipboard.remove(uuid)
  }
}

package velvinor.thebestharrison.polyguard.core.selection

import java.util.UUID

import org.bukkit.Location
import org.bukkit.entity.Player

object SelectionManager {
  private val selections = mutableMapOf<UUID, Selection>()

  /** A player's selection: the two corners set with the wand. */
  class Selection {
    var pos1: Location? = null
    var pos2: Location? = null
  }

  /** Sets position 1 of the selection. */
  fun setPos1(player: Player, location: Location) {
    // The selection is created on the first click, so either corner can be set first.
    selections.getOrPut(player.uniqueId) { Selection() }.pos1 = location
  }

  /** Sets position 2 of the selection. */
  fun setPos2(player: Player, location: Location) {
    selections.getOrPut(player.uniqueId) { Selection() }.pos2 = location
  }

  /** The player's selection, once both positions are set. */
  fun getSelection(player: Player): Selection? {
    val sel = selections[player.uniqueId] ?: return null
    // A selection with only one corner set is reported as none, so callers get both positions
    // non-null.
    if (sel.pos1 == null || sel.pos2 == null) return null
    return sel
  }
}

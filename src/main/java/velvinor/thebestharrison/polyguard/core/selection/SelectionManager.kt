package velvinor.thebestharrison.polyguard.core.selection

import java.util.UUID

import org.bukkit.Location
import org.bukkit.entity.Player

object SelectionManager {
  private val selections = mutableMapOf<UUID, Selection>()

  /** Representacja wyboru użytkownika. */
  class Selection {
    var pos1: Location? = null
    var pos2: Location? = null
  }

  /** Ustawia pozycję 1 wyboru. */
  fun setPos1(player: Player, location: Location) {
    selections.getOrPut(player.uniqueId) { Selection() }.pos1 = location
  }

  /** Ustawia pozycję 2 wyboru. */
  fun setPos2(player: Player, location: Location) {
    selections.getOrPut(player.uniqueId) { Selection() }.pos2 = location
  }

  /** Pobiera wybór użytkownika jeśli oba punkty są ustawione. */
  fun getSelection(player: Player): Selection? {
    val sel = selections[player.uniqueId] ?: return null
    if (sel.pos1 == null || sel.pos2 == null) return null
    return sel
  }
}

// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.hanging

import org.bukkit.entity.Entity
import org.bukkit.entity.Hanging
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

/**
 * Not a HangingBreakEvent here, unlike Bukkit.
 */
class HangingBreakByEntityEvent(val entity: Hanging, val remover: Entity?) : Event(), Cancellable {
    override var isCancelled = false
}

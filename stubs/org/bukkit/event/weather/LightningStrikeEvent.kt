// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.weather

import org.bukkit.World
import org.bukkit.entity.LightningStrike
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class LightningStrikeEvent(val world: World, val lightning: LightningStrike) : Event(), Cancellable {
    override var isCancelled = false
}

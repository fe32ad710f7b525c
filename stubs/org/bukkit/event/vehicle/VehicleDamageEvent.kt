// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.vehicle

import org.bukkit.entity.Entity
import org.bukkit.entity.Vehicle
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class VehicleDamageEvent(val vehicle: Vehicle, val attacker: Entity?, var damage: Double) : Event(), Cancellable {
    override var isCancelled = false
}

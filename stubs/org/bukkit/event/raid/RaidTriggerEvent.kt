// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.raid

import org.bukkit.Raid
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class RaidTriggerEvent(val raid: Raid, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}

// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package com.destroystokyo.paper.event.player

import org.bukkit.entity.ExperienceOrb
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

class PlayerPickupExperienceEvent(player: Player, val experienceOrb: ExperienceOrb) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

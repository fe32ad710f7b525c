// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerInteractEvent(
    player: Player,
    val action: Action,
    val item: ItemStack?,
    val clickedBlock: Block?,
    val hand: EquipmentSlot? = EquipmentSlot.HAND
) : PlayerEvent(player), Cancellable {
    /**
     * Only the held-item result is kept; Paper also keeps one for the clicked block and lets
     * listeners set each, which is not possible here.
     */
    private var useItem = Event.Result.DEFAULT

    /** As on the host, a click in the air fires cancelled; cancelling also denies the use of the held item. */
    override var isCancelled = clickedBlock == null
        set(value) {
            field = value
            useItem = if (value) Event.Result.DENY else Event.Result.DEFAULT
        }

    fun useItemInHand(): Event.Result = useItem
}

class PlayerInteractEntityEvent(player: Player, val rightClicked: Entity) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

/**
 * In Paper this extends PlayerInteractEntityEvent; here it does not.
 */
class PlayerInteractAtEntityEvent(player: Player, val rightClicked: Entity) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerItemConsumeEvent(player: Player, val item: ItemStack) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class AsyncPlayerChatEvent(player: Player, var message: String) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerCommandPreprocessEvent(player: Player, var message: String) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerBedEnterEvent(player: Player, val bed: Block) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerBucketEmptyEvent(player: Player, val block: Block) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerBucketFillEvent(player: Player, val block: Block) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerDropItemEvent(player: Player, val itemDrop: Item) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerFishEvent(player: Player) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerHarvestBlockEvent(player: Player, val harvestedBlock: Block) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerMoveEvent(player: Player, val from: Location, val to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

/**
 * In Paper PlayerTeleportEvent extends PlayerMoveEvent and its destination can be changed with
 * setTo; here it does neither.
 */
class PlayerTeleportEvent(player: Player, val from: Location, val to: Location, val cause: TeleportCause) : PlayerEvent(player), Cancellable {
    override var isCancelled = false

    enum class TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, END_GATEWAY, CHORUS_FRUIT, DISMOUNT, EXIT_BED, UNKNOWN }
}

class PlayerToggleSneakEvent(player: Player, val isSneaking: Boolean) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerToggleSprintEvent(player: Player, val isSprinting: Boolean) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerToggleFlightEvent(player: Player, val isFlying: Boolean) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

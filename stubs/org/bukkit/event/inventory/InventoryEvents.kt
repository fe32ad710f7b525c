// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

class InventoryOpenEvent(val view: InventoryView) : Event(), Cancellable {
    override var isCancelled = false

    val player: HumanEntity get() = view.player

    val inventory: Inventory get() = view.topInventory
}

class InventoryClickEvent(val view: InventoryView, val slot: Int) : Event(), Cancellable {
    override var isCancelled = false

    val whoClicked: HumanEntity get() = view.player

    val clickedInventory: Inventory? get() = view.topInventory.takeIf { slot in 0 until it.size }
}

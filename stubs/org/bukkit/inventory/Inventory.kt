// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.entity.HumanEntity
import org.bukkit.inventory.meta.ItemMeta

interface InventoryHolder {
    fun getInventory(): Inventory
}

open class Inventory(val holder: InventoryHolder?, val size: Int, val title: Component) {
    protected val items = arrayOfNulls<ItemStack>(size)

    fun getItem(index: Int): ItemStack? = items[index]

    fun setItem(index: Int, item: ItemStack?) {
        items[index] = item
    }

    /** Puts the items in the first free slots; returns what did not fit by argument index. */
    fun addItem(vararg stacks: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        stacks.forEachIndexed { i, stack ->
            val free = items.indexOfFirst { it == null }
            if (free < 0) left[i] = stack else items[free] = stack
        }
        return left
    }
}

class PlayerInventory(holder: InventoryHolder?) : Inventory(holder, 36, Component.text("Inventory")) {
    var heldItemSlot = 0

    val itemInMainHand: ItemStack? get() = items[heldItemSlot]
}

class InventoryView(val topInventory: Inventory, val player: HumanEntity)

enum class EquipmentSlot { HAND, OFF_HAND }

class ItemStack(var type: Material) {
    private var meta: ItemMeta? = null

    var itemMeta: ItemMeta
        get() = meta?.clone() ?: ItemMeta()
        set(value) {
            meta = value.clone()
        }

    fun hasItemMeta(): Boolean = meta != null
}

/*
 * Marks an inventory as a region menu and carries its region, page and optional category.
 */
package velvinor.thebestharrison.polyguard.ui.menu

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

import velvinor.thebestharrison.polyguard.core.region.Region

class MenuHolder(val region: Region, val page: Int, val category: String? = null) : InventoryHolder {
    override fun getInventory(): Inventory {
        // It holds no inventory of its own, so calling this always throws.
        throw UnsupportedOperationException("This holder does not store an inventory.")
    }
}

// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component

class ItemMeta(private var name: Component? = null, private var lines: List<Component>? = null) {
    fun displayName(): Component? = name

    fun displayName(name: Component?) {
        this.name = name
    }

    fun hasDisplayName(): Boolean = name != null

    fun lore(): List<Component>? = lines

    fun lore(lore: List<Component>?) {
        lines = lore
    }

    fun clone(): ItemMeta = ItemMeta(name, lines)
}

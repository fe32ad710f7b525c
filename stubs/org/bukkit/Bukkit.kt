// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit

import net.kyori.adventure.text.Component
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    /** The running server; the stand-in host sets it when it starts. */
    @JvmStatic
    lateinit var server: Server

    @JvmStatic fun getWorlds(): List<World> = server.worlds

    @JvmStatic fun getWorld(name: String): World? = server.worlds.firstOrNull { it.name == name }

    @JvmStatic fun getPluginManager(): PluginManager = server.pluginManager

    @JvmStatic fun getScheduler(): BukkitScheduler = server.scheduler

    @JvmStatic fun getOnlinePlayers(): Collection<Player> = server.onlinePlayers

    @JvmStatic fun getOfflinePlayer(name: String): OfflinePlayer = server.getOfflinePlayer(name)

    @JvmStatic fun createInventory(owner: InventoryHolder?, size: Int, title: Component): Inventory = Inventory(owner, size, title)

    @JvmStatic fun createBlockData(material: Material): BlockData = BlockData(material)
}

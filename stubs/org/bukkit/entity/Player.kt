// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.entity

import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.PlayerInventory
import org.bukkit.potion.PotionEffect
import org.bukkit.projectiles.ProjectileSource

interface Player : HumanEntity, CommandSender, OfflinePlayer, ProjectileSource {
    override val name: String
    val inventory: PlayerInventory
    var health: Double
    var foodLevel: Int
    var allowFlight: Boolean
    var isFlying: Boolean

    fun performCommand(command: String): Boolean

    fun getAttribute(attribute: Attribute): AttributeInstance?

    fun addPotionEffect(effect: PotionEffect): Boolean

    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float)

    fun spawnParticle(particle: Particle, location: Location, count: Int)

    fun openInventory(inventory: Inventory): InventoryView?

    fun closeInventory()
}

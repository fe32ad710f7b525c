// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.data.BlockData
import org.bukkit.projectiles.ProjectileSource
import org.bukkit.util.Transformation

/**
 * Unlike in Paper, an Entity here is not a CommandSender and a LivingEntity is not a
 * ProjectileSource, so only a Player passes those type checks.
 */
interface Entity {
    val location: Location
    val world: World
    val uniqueId: UUID
    val server: Server
    val isValid: Boolean
    var isPersistent: Boolean

    fun teleport(location: Location): Boolean

    fun remove()

    fun setGravity(gravity: Boolean)

    fun hasGravity(): Boolean
}

// Kinds that PolyGuard only tells apart
interface LivingEntity : Entity
interface HumanEntity : LivingEntity
interface Animals : LivingEntity
interface Tameable : Animals
interface AbstractHorse : Tameable
interface Sheep : Animals
interface WaterMob : LivingEntity
interface Villager : LivingEntity
interface ArmorStand : LivingEntity
interface Creeper : LivingEntity
interface Enderman : LivingEntity
interface Ghast : LivingEntity
interface Phantom : LivingEntity
interface Ravager : LivingEntity
interface Silverfish : LivingEntity
interface Wither : LivingEntity
interface EnderDragon : LivingEntity
interface Hanging : Entity
interface ItemFrame : Hanging
interface TNTPrimed : Entity
interface FallingBlock : Entity
interface Item : Entity
interface ExperienceOrb : Entity
interface LightningStrike : Entity
interface Vehicle : Entity

interface Projectile : Entity {
    val shooter: ProjectileSource?
}

interface Fireball : Projectile
interface LargeFireball : Fireball
interface DragonFireball : Fireball
interface WitherSkull : Fireball
interface Firework : Projectile
interface ThrownPotion : Projectile

interface Display : Entity {
    var transformation: Transformation
}

interface BlockDisplay : Display {
    var block: BlockData
}

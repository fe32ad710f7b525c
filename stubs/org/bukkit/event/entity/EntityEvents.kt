// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event.entity

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.ThrownPotion
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

abstract class EntityEvent(val entity: Entity) : Event()

open class EntityDamageEvent(entity: Entity, val cause: DamageCause, var damage: Double) : EntityEvent(entity), Cancellable {
    override var isCancelled = false

    enum class DamageCause {
        CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION,
        ENTITY_EXPLOSION, VOID, MAGIC, WITHER, DRAGON_BREATH, HOT_FLOOR, CRAMMING, STARVATION, CUSTOM
    }
}

class EntityDamageByEntityEvent(val damager: Entity, entity: Entity, cause: DamageCause, damage: Double) : EntityDamageEvent(entity, cause, damage)

class EntityPickupItemEvent(entity: LivingEntity, val item: Item) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityPotionEffectEvent(entity: LivingEntity, val cause: Cause) : EntityEvent(entity), Cancellable {
    override var isCancelled = false

    enum class Cause { BEACON, PLUGIN }
}

class FoodLevelChangeEvent(entity: Entity, var foodLevel: Int) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class PotionSplashEvent(potion: ThrownPotion, private val affected: MutableMap<LivingEntity, Double>) : EntityEvent(potion), Cancellable {
    override var isCancelled = false

    val affectedEntities: Collection<LivingEntity> get() = affected.keys.toList()

    fun getIntensity(entity: LivingEntity): Double = affected[entity] ?: 0.0

    /**
     * Paper removes the entity when the intensity is zero or less and caps larger values at 1.0;
     * here any value is stored as given, so 0.0 leaves the entity in affectedEntities.
     */
    fun setIntensity(entity: LivingEntity, intensity: Double) {
        affected[entity] = intensity
    }
}

class LingeringPotionSplashEvent(potion: ThrownPotion) : EntityEvent(potion), Cancellable {
    override var isCancelled = false
}

class EntityChangeBlockEvent(entity: Entity, val block: Block) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityTargetEvent(entity: Entity, val target: Entity?) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityInteractEvent(entity: Entity, val block: Block) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

/**
 * In Paper CreatureSpawnEvent extends EntitySpawnEvent; here it extends EntityEvent directly.
 */
class CreatureSpawnEvent(entity: LivingEntity, val spawnReason: SpawnReason) : EntityEvent(entity), Cancellable {
    override var isCancelled = false

    val location: Location get() = entity.location

    enum class SpawnReason { NATURAL, CHUNK_GEN, SPAWNER, SPAWNER_EGG, DEFAULT, PATROL, RAID, BREEDING, COMMAND, CUSTOM }
}

class EntityExplodeEvent(entity: Entity, val location: Location, private val blocks: MutableList<Block>) : EntityEvent(entity), Cancellable {
    override var isCancelled = false

    fun blockList(): MutableList<Block> = blocks
}

class EntityToggleGlideEvent(entity: Entity, val isGliding: Boolean) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityToggleSwimEvent(entity: Entity, val isSwimming: Boolean) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class EntityDeathEvent(entity: LivingEntity, var droppedExp: Int) : EntityEvent(entity)

class EntityRegainHealthEvent(entity: Entity, var amount: Double) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

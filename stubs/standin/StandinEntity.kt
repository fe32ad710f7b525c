// Stand-in for the Paper server (the host), used only to build and run PolyGuard here; not the real Paper.
package standin

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.block.data.BlockData
import org.bukkit.entity.*
import org.bukkit.projectiles.ProjectileSource
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f

/** An entity living in its world; the kinds below are the entity types the console can name. */
open class StandinEntity(location: Location) : Entity {
    var type = "ENTITY"
    open var shooter: ProjectileSource? = null
    protected var at: Location = location.clone()
    private var gravity = true

    override val location: Location get() = at.clone()
    override val world: World get() = at.world!!
    override val uniqueId: UUID = UUID.randomUUID()
    override val server: Server get() = Bukkit.server
    override val isValid: Boolean get() = this in world.entities
    override var isPersistent = true

    override fun teleport(location: Location): Boolean {
        at = location.clone()
        return true
    }

    override fun remove() {
        world.entities.remove(this)
    }

    /**
     * The flag is only recorded, and no physics runs in this stub, so an entity with gravity never
     * falls as it would on Paper.
     */
    override fun setGravity(gravity: Boolean) {
        this.gravity = gravity
    }

    override fun hasGravity(): Boolean = gravity

    class Display(location: Location) : StandinEntity(location), BlockDisplay {
        override var transformation = Transformation(Vector3f(), Quaternionf(), Vector3f(1f, 1f, 1f), Quaternionf())
        override var block = BlockData(Material.AIR)
    }

    companion object {
        val kinds: Map<String, (Location) -> StandinEntity> = mapOf(
            "ZOMBIE" to { object : StandinEntity(it), LivingEntity {} },
            "COW" to { object : StandinEntity(it), Animals {} },
            "SHEEP" to { object : StandinEntity(it), Sheep {} },
            "WOLF" to { object : StandinEntity(it), Tameable {} },
            "HORSE" to { object : StandinEntity(it), AbstractHorse {} },
            "SQUID" to { object : StandinEntity(it), WaterMob {} },
            "VILLAGER" to { object : StandinEntity(it), Villager {} },
            "ARMOR_STAND" to { object : StandinEntity(it), ArmorStand {} },
            "ITEM_FRAME" to { object : StandinEntity(it), ItemFrame {} },
            "CREEPER" to { object : StandinEntity(it), Creeper {} },
            "ENDERMAN" to { object : StandinEntity(it), Enderman {} },
            "GHAST" to { object : StandinEntity(it), Ghast {} },
            "PHANTOM" to { object : StandinEntity(it), Phantom {} },
            "RAVAGER" to { object : StandinEntity(it), Ravager {} },
            "SILVERFISH" to { object : StandinEntity(it), Silverfish {} },
            "WITHER" to { object : StandinEntity(it), Wither {} },
            "ENDER_DRAGON" to { object : StandinEntity(it), EnderDragon {} },
            "TNT" to { object : StandinEntity(it), TNTPrimed {} },
            "FALLING_BLOCK" to { object : StandinEntity(it), FallingBlock {} },
            "ITEM" to { object : StandinEntity(it), Item {} },
            "EXPERIENCE_ORB" to { object : StandinEntity(it), ExperienceOrb {} },
            "LIGHTNING_BOLT" to { object : StandinEntity(it), LightningStrike {} },
            "MINECART" to { object : StandinEntity(it), Vehicle {} },
            "ARROW" to { object : StandinEntity(it), Projectile {} },
            "FIREBALL" to { object : StandinEntity(it), LargeFireball {} },
            "DRAGON_FIREBALL" to { object : StandinEntity(it), DragonFireball {} },
            "WITHER_SKULL" to { object : StandinEntity(it), WitherSkull {} },
            "FIREWORK_ROCKET" to { object : StandinEntity(it), Firework {} },
            "POTION" to { object : StandinEntity(it), ThrownPotion {} },
            "BLOCK_DISPLAY" to { Display(it) }
        )

        /** A new entity of that type at the location, not yet in its world. */
        fun create(type: String, location: Location): StandinEntity? =
            kinds[type.uppercase()]?.invoke(location)?.also { it.type = type.uppercase() }

        /** Spawns the first kind that the caller accepts. */
        fun spawn(location: Location, accepts: (Entity) -> Boolean): StandinEntity {
            val entity = kinds.keys.asSequence().map { create(it, location)!! }.first(accepts)
            // No spawn event is fired and the entity always joins the world, while on Paper
            // cancelling EntitySpawnEvent stops the spawn.
            location.world!!.entities.add(entity)
            return entity
        }
    }
}

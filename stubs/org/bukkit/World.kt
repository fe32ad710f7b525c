// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/** A flat world: solid ground up to y = 63, air above; every chunk counts as loaded. */
class World(val name: String) {
    private val blocks = ConcurrentHashMap<Triple<Int, Int, Int>, Material>()

    val entities: MutableList<Entity> = CopyOnWriteArrayList()

    val players: List<Player> get() = Bukkit.getOnlinePlayers().filter { it.world == this }

    fun getBlockAt(x: Int, y: Int, z: Int): Block = Block(this, x, y, z)

    /**
     * This stub always returns true, while Paper reports only the chunks held in memory.
     */
    fun isChunkLoaded(x: Int, z: Int): Boolean = true

    fun <T : Entity> spawn(location: Location, clazz: Class<T>): T =
        clazz.cast(standin.StandinEntity.spawn(location) { clazz.isInstance(it) })

    internal fun typeAt(x: Int, y: Int, z: Int): Material =
        blocks[Triple(x, y, z)] ?: if (y <= 63) Material.GRASS_BLOCK else Material.AIR

    internal fun setTypeAt(x: Int, y: Int, z: Int, type: Material) {
        blocks[Triple(x, y, z)] = type
    }
}

class Chunk(val world: World, val x: Int, val z: Int)

class NamespacedKey(val namespace: String, val key: String) {
    init {
        // Only the key is checked here, while Bukkit also rejects an invalid namespace.
        require(key.matches(Regex("[a-z0-9/._-]+"))) { "Invalid key: $key" }
    }

    override fun toString(): String = "$namespace:$key"

    companion object {
        @JvmStatic fun minecraft(key: String): NamespacedKey = NamespacedKey("minecraft", key)
    }
}

enum class Sound {
    BLOCK_NOTE_BLOCK_PLING, BLOCK_BELL_USE, ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_ENDERMAN_TELEPORT, UI_BUTTON_CLICK
}

enum class Particle { END_ROD }

interface Raid {
    val location: Location
}

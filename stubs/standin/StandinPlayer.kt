// Stand-in for the Paper server (the host), used only to build and run PolyGuard here; not the real Paper.
package standin

import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.PlayerInventory
import org.bukkit.potion.PotionEffect

/** A player driven by console lines; everything the player is shown is printed. */
class StandinPlayer(override val name: String, private val host: StandinServer, location: Location) : StandinEntity(location), Player {
    override val uniqueId: UUID = StandinServer.idOf(name)
    override val inventory = PlayerInventory(null)
    override var health = 20.0
    override var foodLevel = 20
    override var allowFlight = false
    override var isFlying = false
    var isSneaking = false
    var isSprinting = false
    val effects = mutableListOf<PotionEffect>()
    var openView: InventoryView? = null
        private set

    /** Teleports that went ahead; a move during which the player was teleported is dropped (the teleport wins). */
    var teleports = 0
        private set

    /** Particles shown this tick: type to (count, lowest corner, highest corner). */
    private val particles = LinkedHashMap<Particle, Triple<Int, Location, Location>>()

    override val isOp: Boolean get() = name in host.ops
    override val isValid: Boolean get() = this in host.onlinePlayers

    /**
     * An unset permission falls back to op status, ignoring any default declared in plugin.yml,
     * which Paper applies instead.
     */
    override fun hasPermission(name: String): Boolean = host.permissions[this.name]?.get(name) ?: isOp

    private fun show(kind: String, text: String) = host.print("[$name$kind] $text")

    override fun sendMessage(message: Component) = show("", plain(message))

    override fun showTitle(title: Title) = show(" title", "${plain(title.title())} | ${plain(title.subtitle())}")

    override fun sendActionBar(message: Component) = show(" actionbar", plain(message))

    override fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) = show(" sound", sound.name)

    /**
     * Any effect of the same type is replaced, even a stronger one, while Paper keeps the stronger
     * or longer effect by vanilla rules.
     */
    override fun addPotionEffect(effect: PotionEffect): Boolean {
        effects.removeIf { it.type == effect.type }
        effects += effect
        show(" effect", "${effect.type.name} ${effect.amplifier} ${effect.duration / 20}")
        return true
    }

    override fun performCommand(command: String): Boolean = host.dispatchCommand(this, command)

    /**
     * Each call builds a fresh instance with base 20.0, so changes to it are lost, while Paper
     * returns the player's own attribute.
     */
    override fun getAttribute(attribute: Attribute): AttributeInstance = AttributeInstance(attribute, 20.0)

    override fun spawnParticle(particle: Particle, location: Location, count: Int) {
        val (n, low, high) = particles[particle] ?: Triple(0, location, location)
        fun bound(b: Location, f: (Double, Double) -> Double) = Location(location.world, f(b.x, location.x), f(b.y, location.y), f(b.z, location.z))
        particles[particle] = Triple(n + count, bound(low) { a, b -> minOf(a, b) }, bound(high) { a, b -> maxOf(a, b) })
    }

    /** Prints the particles shown during the tick that just ended. */
    fun flushParticles() {
        particles.forEach { (type, p) -> show(" particles", "${p.first} $type from ${corner(p.second)} to ${corner(p.third)}") }
        particles.clear()
    }

    private fun corner(l: Location) = "(${l.x},${l.y},${l.z})"

    override fun openInventory(inventory: Inventory): InventoryView? {
        val view = InventoryView(inventory, this)
        val event = InventoryOpenEvent(view)
        host.pluginManager.callEvent(event)
        if (event.isCancelled) return null
        openView = view
        show(" menu", plain(inventory.title))
        for (slot in 0 until inventory.size) {
            val item = inventory.getItem(slot)?.takeIf { it.type != Material.GRAY_STAINED_GLASS_PANE } ?: continue
            val meta = item.itemMeta
            val lore = meta.lore().orEmpty().map { plain(it) }.filter { it.isNotBlank() }
            host.print("  $slot: ${meta.displayName()?.let { plain(it) } ?: item.type.name}" + lore.joinToString("") { " | $it" })
        }
        return view
    }

    /**
     * No InventoryCloseEvent is fired here, unlike Paper.
     */
    override fun closeInventory() {
        openView = null
    }

    override fun teleport(location: Location): Boolean = !teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN).isCancelled

    /** Fires PlayerTeleportEvent and moves the player unless it is cancelled. */
    fun teleport(location: Location, cause: PlayerTeleportEvent.TeleportCause): PlayerTeleportEvent {
        val event = PlayerTeleportEvent(this, this.location, location.clone(), cause)
        host.pluginManager.callEvent(event)
        if (!event.isCancelled) {
            at = event.to.clone()
            teleports++
            show(" teleported", "${world.name} ${at.x} ${at.y} ${at.z}")
        }
        return event
    }

    /** Moves the player without an event (the host already fired one). */
    fun moveTo(location: Location) {
        at = location.clone()
    }

    override fun remove() {}

    companion object {
        fun plain(component: Component): String = PlainTextComponentSerializer.plainText().serialize(component)
    }
}

// Stand-in for the Paper server (the host), used only to build and run PolyGuard here; not the real Paper.
package standin

import java.io.File
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.block.Container
import org.bukkit.entity.LivingEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockIgniteEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.*
import org.bukkit.inventory.ItemStack

/** Reads console lines that act as players (see README); each is handled on the main thread, then a tick passes. */
class Console(val server: StandinServer) {
    private val hostLines = setOf("join", "quit", "op", "deop", "perm", "world", "spawn", "explode", "ignite", "entities")

    /** Handles one line; false once the line is stop. */
    fun handle(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        if (words[0].isEmpty()) return true
        if (words[0] == "stop") return false
        if (words[0] == "tick") {
            repeat(words.getOrNull(1)?.toIntOrNull() ?: 1) { server.tick() }
            return true
        }
        try {
            val event = if (words[0] in hostLines) host(words) else act(words, line.trimStart().substringAfter(' ', ""))
            if (event is Cancellable) server.print("[host] ${event.eventName} ${if (event.isCancelled) "cancelled" else "went ahead"}")
        } catch (e: Exception) {
            server.print("[console] Could not handle '$line': ${e.message ?: e}")
        }
        // Time moves only here, one tick per handled line, or by the tick line; Paper instead
        // ticks on its own, aiming at twenty ticks a second.
        server.tick()
        return true
    }

    private fun fire(event: Event): Boolean {
        server.pluginManager.callEvent(event)
        return !(event is Cancellable && event.isCancelled)
    }

    private fun world(name: String?): World =
        server.worlds.firstOrNull { it.name == (name ?: "world") } ?: error("No world named $name")

    private fun location(words: List<String>, from: Int, world: World): Location =
        Location(world, words[from].toDouble(), words[from + 1].toDouble(), words[from + 2].toDouble())

    /** Lines about the server itself. */
    private fun host(w: List<String>): Event? {
        when (w[0]) {
            "join" -> {
                if (server.player(w[1]) != null) error("${w[1]} is online already")
                val player = StandinPlayer(w[1], server, Location(world(null), 0.5, 64.0, 0.5))
                server.onlinePlayers += player
                fire(PlayerJoinEvent(player))
            }
            "quit" -> {
                val player = server.player(w[1]) ?: error("${w[1]} is not online")
                fire(PlayerQuitEvent(player))
                server.onlinePlayers.remove(player)
            }
            "op" -> server.ops += w[1]
            "deop" -> server.ops -= w[1]
            "perm" -> server.permissions.getOrPut(w[1]) { HashMap() }[w[2]] = w[3].toBoolean()
            "world" -> if (server.worlds.none { it.name == w[1] }) server.worlds += World(w[1])
            "spawn" -> {
                val entity = StandinEntity.create(w[1], location(w, 2, world(null))) ?: error("No entity type ${w[1]}")
                val reason = CreatureSpawnEvent.SpawnReason.valueOf(w.getOrNull(5)?.uppercase() ?: "NATURAL")
                val event = CreatureSpawnEvent(entity as? LivingEntity ?: error("${w[1]} is not a creature"), reason)
                if (fire(event)) entity.world.entities += entity
                return event
            }
            "explode" -> {
                val at = location(w, 2, world(null))
                val entity = StandinEntity.create(w[1], at) ?: error("No entity type ${w[1]}")
                // The blast is always a sphere of radius 2 whatever the entity; in Paper the
                // radius depends on the source, such as 3 for a creeper and 4 for TNT.
                val blocks = (-2..2).flatMap { x -> (-2..2).flatMap { y -> (-2..2).map { z -> Triple(x, y, z) } } }
                    .filter { (x, y, z) -> x * x + y * y + z * z <= 4 }
                    .map { (x, y, z) -> at.world!!.getBlockAt(at.blockX + x, at.blockY + y, at.blockZ + z) }
                    .filter { it.type.isSolid }.toMutableList()
                val event = EntityExplodeEvent(entity, at, blocks)
                if (fire(event)) {
                    // The listed blocks just become air with no drops, whereas Paper drops items
                    // from them according to the explosion's yield.
                    event.blockList().forEach { it.type = Material.AIR }
                    server.print("[host] the explosion removed ${event.blockList().size} blocks")
                }
                return event
            }
            "ignite" -> {
                val block = location(w, 1, world(null)).block
                return BlockIgniteEvent(block, BlockIgniteEvent.IgniteCause.valueOf(w[4].uppercase())).also { fire(it) }
            }
            "entities" -> server.worlds.forEach { world ->
                world.entities.forEach { e ->
                    val block = (e as? StandinEntity.Display)?.let { " ${it.block.material}" } ?: ""
                    server.print("[entity] ${(e as StandinEntity).type} ${e.location}$block")
                }
            }
        }
        return null
    }

    /** Lines in which a player acts: NAME followed by what the player does. */
    private fun act(w: List<String>, rest: String): Event? {
        val p = server.player(w[0]) ?: error("Unknown line, or ${w[0]} is not online")
        val args = rest.substringAfter(' ', "")
        if (rest.startsWith("/")) {
            val event = PlayerCommandPreprocessEvent(p, rest)
            if (fire(event)) p.performCommand(event.message.substring(1))
            return event.takeIf { it.isCancelled }
        }
        fun at(from: Int) = location(w, from, p.world)
        // Chat is fired on the main thread while this line is handled; Paper fires
        // AsyncPlayerChatEvent for player chat off the main thread.
        return when (w[1]) {
            "tab" -> null.also { server.print("[${p.name} tab] " + server.tabComplete(p, args.removePrefix("/")).joinToString(", ")) }
            "chat" -> AsyncPlayerChatEvent(p, args).also { e ->
                if (fire(e)) server.onlinePlayers.forEach { server.print("[${it.name}] <${p.name}> ${e.message}") }
            }
            "hold" -> null.also {
                val material = Material.valueOf(w[2].uppercase())
                if ((0 until p.inventory.size).none { p.inventory.getItem(it)?.type == material }) p.inventory.addItem(ItemStack(material))
                p.inventory.heldItemSlot = (0 until p.inventory.size).first { p.inventory.getItem(it)?.type == material }
            }
            "left", "right", "step" -> {
                val block = w.getOrNull(2)?.let { at(2).block }
                val action = (if (block == null) mapOf("left" to Action.LEFT_CLICK_AIR, "right" to Action.RIGHT_CLICK_AIR)
                    else mapOf("left" to Action.LEFT_CLICK_BLOCK, "right" to Action.RIGHT_CLICK_BLOCK, "step" to Action.PHYSICAL))[w[1]] ?: error("step needs X Y Z")
                val item = if (action == Action.PHYSICAL) null else p.inventory.itemInMainHand
                PlayerInteractEvent(p, action, item, block, if (action == Action.PHYSICAL) null else org.bukkit.inventory.EquipmentSlot.HAND).also {
                    // Only chests, barrels and shulker boxes open a menu here, and each opening
                    // builds a fresh empty 27-slot Container, so nothing placed in it stays; in
                    // Paper the block keeps its contents.
                    if (fire(it) && action == Action.RIGHT_CLICK_BLOCK && block!!.type in listOf(Material.CHEST, Material.BARREL, Material.SHULKER_BOX)) {
                        p.openInventory(Container(block).getInventory())
                    }
                    if (action == Action.RIGHT_CLICK_AIR && item != null) server.print("[host] the held ${item.type} ${if (it.useItemInHand() == Event.Result.DENY) "was not used" else "was used"}")
                }
            }
            "break" -> BlockBreakEvent(at(2).block, p).also { if (fire(it)) it.block.type = Material.AIR }
            "place" -> BlockPlaceEvent(at(3).block, p).also { if (fire(it)) it.block.type = Material.valueOf(w[2].uppercase()) }
            "move" -> p.teleports.let { before -> PlayerMoveEvent(p, p.location, at(2)).also { if (fire(it) && p.teleports == before) p.moveTo(it.to) } }
            "tp" -> {
                val to = location(w, 2, world(w.getOrNull(5)))
                p.teleport(to, PlayerTeleportEvent.TeleportCause.valueOf(w.getOrNull(6)?.uppercase() ?: "PLUGIN"))
            }
            "sneak" -> PlayerToggleSneakEvent(p, !p.isSneaking).also { if (fire(it)) p.isSneaking = it.isSneaking }
            "sprint" -> PlayerToggleSprintEvent(p, !p.isSprinting).also { if (fire(it)) p.isSprinting = it.isSprinting }
            "fly" -> PlayerToggleFlightEvent(p, !p.isFlying).also { if (fire(it)) p.isFlying = it.isFlying }
            "attack" -> {
                val target = server.player(w[2]) ?: StandinEntity.create(w[2], at(3))?.also { it.world.entities += it }
                    ?: error("No player or entity type ${w[2]}")
                // Damage is always 1.0 whatever the player holds, and only a player target loses
                // health; in Paper damage comes from the weapon and attributes and any creature
                // takes it.
                EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0).also {
                    if (fire(it) && target is StandinPlayer) target.health -= it.damage
                }
            }
            "damage" -> {
                val cause = EntityDamageEvent.DamageCause.valueOf(w[2].uppercase())
                EntityDamageEvent(p, cause, w.getOrNull(3)?.toDouble() ?: 1.0).also { if (fire(it)) p.health -= it.damage }
            }
            "click" -> InventoryClickEvent(p.openView ?: error("${p.name} has no menu open"), w[2].toInt()).also { fire(it) }
            "close" -> null.also { p.closeInventory() }
            "status" -> null.also {
                val l = p.location
                val items = (0 until p.inventory.size).mapNotNull { p.inventory.getItem(it) }.joinToString(", ") { item ->
                    item.itemMeta.displayName()?.let { "${item.type} \"${StandinPlayer.plain(it)}\"" } ?: item.type.name
                }
                server.print(
                    "[${p.name} status] ${l.world?.name} ${l.x} ${l.y} ${l.z}, health ${p.health}, food ${p.foodLevel}, " +
                        "flying ${p.isFlying} (allowed ${p.allowFlight}), effects [${p.effects.joinToString(", ") { "${it.type.name} ${it.amplifier} ${it.duration / 20}s" }}], " +
                        "inventory [$items]"
                )
            }
            else -> error("Unknown action ${w[1]}")
        }
    }
}

/** The start command: a stand-in server with PolyGuard (and WorldEdit with -Dworldedit), driven by standard input. */
fun main() {
    val server = StandinServer(File("."))
    server.start(worldEdit = System.getProperty("worldedit") != null)
    val console = Console(server)
    while (true) {
        val line = readLine() ?: break
        if (!console.handle(line)) break
    }
    server.stop()
}

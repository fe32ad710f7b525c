/*
 * Checks that each mob, entity and world flag decides its Bukkit event inside region spawn. For
 * most flags, assertDecides fires a freshly built event with the flag set to ALLOW, then DENY, and
 * expects it to go ahead and then be cancelled. Events that are altered rather than cancelled,
 * such as explosions, redstone current and dropped experience, are checked by their outcome.
 * Spawns are checked through the host's printed result. One test writes the regions file by hand
 * before the server starts, to test priority.
 */
package velvinor.thebestharrison.polyguard

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Material
import org.bukkit.Raid
import org.bukkit.block.BlockFace
import org.bukkit.entity.Item
import org.bukkit.entity.LightningStrike
import org.bukkit.entity.LivingEntity
import org.bukkit.event.Event
import org.bukkit.event.block.*
import org.bukkit.event.entity.*
import org.bukkit.event.raid.RaidTriggerEvent
import org.bukkit.event.weather.LightningStrikeEvent
import org.bukkit.event.world.PortalCreateEvent
import org.junit.jupiter.api.Test

class EntityWorldTest : HostTest() {

    @Test
    fun `mob and entity rules`() {
        val host = withSpawn()
        val bob = host.player("Bob")
        // Block 5 65 5 lies inside spawn, which runs from 0 64 0 to 10 70 10; mob puts each entity
        // at that same point.
        val block = host.block(5, 65, 5)
        fun mob(type: String) = host.entity(type, 5.0, 65.0, 5.0)
        // Each case is a lambda, so every check in assertDecides starts from a new, uncancelled
        // event.
        val cases = mapOf<String, () -> Event>(
            "enderman-grief" to { EntityChangeBlockEvent(mob("ENDERMAN"), block) },
            "wither-block-break" to { EntityChangeBlockEvent(mob("WITHER"), block) },
            "mob-targeting" to { EntityTargetEvent(mob("ZOMBIE"), bob) },
            "creeper-damage" to { EntityDamageByEntityEvent(mob("CREEPER"), bob, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 1.0) },
            "ghast-fireball" to { EntityDamageByEntityEvent(mob("FIREBALL"), bob, EntityDamageEvent.DamageCause.PROJECTILE, 1.0) },
            "mob-damage" to { EntityDamageByEntityEvent(mob("ZOMBIE"), bob, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0) },
            "crop-trample" to { EntityInteractEvent(mob("ZOMBIE"), block.also { it.type = Material.FARMLAND }) },
            "glide" to { EntityToggleGlideEvent(bob, true) },
            "swim" to { EntityToggleSwimEvent(bob, true) },
            "frost-walker" to { EntityBlockFormEvent(bob, block, block.state) },
            "regain-health" to { EntityRegainHealthEvent(bob, 1.0) },
            "raid-start" to { RaidTriggerEvent(object : Raid { override val location = block.location }, bob) },
            "mob-item-pickup" to { EntityPickupItemEvent(mob("ZOMBIE") as LivingEntity, mob("ITEM") as Item) }
        )
        cases.forEach { (flag, event) -> host.assertDecides(flag, event) }
        // Each flag is cleared after its case, and a zombie targeting a cow rather than a player
        // is then not cancelled.
        assertFalse(host.cancels(EntityTargetEvent(mob("ZOMBIE"), mob("COW"))))
        host.run("Ann /pg flag spawn mob-spawning DENY", "Ann /pg flag spawn phantom-spawn DENY", "Ann /pg flag spawn patrol-spawn DENY")
        // A natural zombie spawn inside is cancelled by mob-spawning DENY, while one from a
        // spawner egg goes ahead. The same spawn at 50 65 50, outside the region, is untouched.
        assertContains(host.run("spawn ZOMBIE 5 65 5"), "[host] CreatureSpawnEvent cancelled")
        assertContains(host.run("spawn ZOMBIE 5 65 5 SPAWNER_EGG"), "[host] CreatureSpawnEvent went ahead")
        // With all three spawn flags denied, the phantom is cancelled even though it is spawned by
        // command, and so is the patrol zombie.
        assertContains(host.run("spawn PHANTOM 5 65 5 COMMAND"), "[host] CreatureSpawnEvent cancelled")
        assertContains(host.run("spawn ZOMBIE 5 65 5 PATROL"), "[host] CreatureSpawnEvent cancelled")
        assertContains(host.run("spawn ZOMBIE 50 65 50"), "[host] CreatureSpawnEvent went ahead")
        host.run("Ann /pg flag spawn creeper-explosion DENY")
        // Explosions are not cancelled but stripped of blocks: none are removed inside spawn, ten
        // at 50 64 50 outside.
        assertContains(host.run("explode CREEPER 5 64 5"), "[host] the explosion removed 0 blocks")
        assertContains(host.run("explode CREEPER 50 64 50"), "[host] the explosion removed 10 blocks")
        host.run("Ann /pg flag spawn wither-block-break DENY", "Ann /pg flag spawn ghast-fireball ALLOW")
        // With ghast-fireball allowed, a wither skull still removes no blocks, so
        // wither-block-break is the flag it obeys.
        assertContains(host.run("explode WITHER_SKULL 5 64 5"), "[host] the explosion removed 0 blocks")
        host.run("Ann /pg flag spawn exp-drops DENY")
        // exp-drops DENY shows as the event's dropped experience lowered from 5 to 0.
        assertEquals(0, EntityDeathEvent(mob("ZOMBIE") as LivingEntity, 5).also { host.server.pluginManager.callEvent(it) }.droppedExp)
    }

    @Test
    fun `gravity counts an unset flag as deny, the others allow it`() {
        val host = withSpawn()
        val falling = { EntityChangeBlockEvent(host.entity("FALLING_BLOCK", 5.0, 65.0, 5.0), host.block(5, 65, 5)) }
        // Before the menu touches gravity, a falling block is not stopped.
        assertFalse(host.cancels(falling()))
        // ALLOW, DENY, then UNSET in the menu
        host.run("Ann /pg menu spawn", "Ann click 30", "Ann click 26", "Ann click 26", "Ann click 49", "Ann click 10", "Ann click 2", "Ann click 2")
        // Once the menu leaves gravity at an explicit UNSET, the falling block is stopped. The
        // other flag left the same way in the menu lets the zombie's attack on Bob go ahead.
        assertTrue(host.cancels(falling()))
        assertFalse(host.cancels(EntityDamageByEntityEvent(host.entity("ZOMBIE", 5.0, 65.0, 5.0), host.player("Bob"), EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0)))
        host.run("Ann /pg flag spawn gravity DENY")
        // Gravity DENY also cancels physics for sand but not for stone.
        assertTrue(host.cancels(BlockPhysicsEvent(host.block(5, 65, 5), Material.SAND)))
        assertFalse(host.cancels(BlockPhysicsEvent(host.block(5, 65, 5), Material.STONE)))
    }

    @Test
    fun `the region of highest priority decides first`() {
        File(dir, "plugins/PolyGuard/regions").mkdirs()
        // Two regions share the box 0..10, 0..100, 0..10: low has priority 1 and tnt DENY, high
        // has priority 5 and tnt ALLOW. For the rule "1: DENY", substringBefore gives 1 and
        // substringAfter gives DENY.
        File(dir, "plugins/PolyGuard/regions/world.yml").writeText(
            listOf("low" to "1: DENY", "high" to "5: ALLOW").joinToString("") { (id, rule) ->
                "$id:\n  min: {x: 0.0, y: 0.0, z: 0.0}\n  max: {x: 10.0, y: 100.0, z: 10.0}\n" +
                    "  priority: ${rule.substringBefore(":")}\n  flags: {tnt: ${rule.substringAfter(": ")}}\n"
            }
        )
        val host = host()
        // Ten blocks removed means the priority 5 ALLOW won over the priority 1 DENY for the same
        // spot.
        assertContains(host.run("explode TNT 5 64 5"), "[host] the explosion removed 10 blocks")
    }

    @Test
    fun `world rules`() {
        val host = withSpawn()
        val inside = host.block(5, 65, 5)
        // x 11 is one past the region's maximum of 10, so outside sits just beyond its edge.
        val outside = host.block(11, 65, 5)
        // typed changes the inside block's type and returns it, so the change happens only when a
        // case's lambda builds its event.
        fun typed(type: Material) = inside.also { it.type = type }
        fun igniting(cause: BlockIgniteEvent.IgniteCause) = { BlockIgniteEvent(inside, cause) }
        // A list of pairs rather than a map, because fire-spread, pistons and lightning each
        // appear more than once and map keys would overwrite one another.
        val cases = listOf<Pair<String, () -> Event>>(
            "fire-spread" to igniting(BlockIgniteEvent.IgniteCause.SPREAD),
            "lava-fire" to igniting(BlockIgniteEvent.IgniteCause.LAVA),
            "lightning" to igniting(BlockIgniteEvent.IgniteCause.LIGHTNING),
            "ghast-fireball" to igniting(BlockIgniteEvent.IgniteCause.FIREBALL),
            "explosion-grief" to igniting(BlockIgniteEvent.IgniteCause.EXPLOSION),
            "fire-spread" to { BlockBurnEvent(inside) },
            "fire-spread" to { BlockSpreadEvent(inside, outside.also { it.type = Material.FIRE }, inside.state) },
            "grass-spread" to { BlockSpreadEvent(inside, outside.also { it.type = Material.GRASS_BLOCK }, inside.state) },
            "mushroom-growth" to { BlockSpreadEvent(inside, outside.also { it.type = Material.RED_MUSHROOM }, inside.state) },
            "leaf-decay" to { LeavesDecayEvent(inside) },
            "portal-create" to { PortalCreateEvent(listOf(inside.state), inside.world) },
            "pistons" to { BlockPistonExtendEvent(host.block(12, 65, 5), listOf(outside), BlockFace.WEST) },
            "pistons" to { BlockPistonRetractEvent(host.block(12, 65, 5), listOf(outside), BlockFace.WEST) },
            "water-flow" to { BlockFromToEvent(outside.also { it.type = Material.WATER }, host.block(10, 65, 5)) },
            "lava-flow" to { BlockFromToEvent(outside.also { it.type = Material.LAVA }, host.block(10, 65, 5)) },
            "ice-form" to { BlockFormEvent(inside, org.bukkit.block.BlockState(inside, Material.ICE)) },
            "snow-fall" to { BlockFormEvent(inside, org.bukkit.block.BlockState(inside, Material.SNOW)) },
            "ice-melt" to { BlockFadeEvent(typed(Material.ICE), inside.state) },
            "soil-dry" to { BlockFadeEvent(typed(Material.FARMLAND), inside.state) },
            "vine-growth" to { BlockGrowEvent(typed(Material.VINE), inside.state) },
            "lightning" to { LightningStrikeEvent(inside.world, host.entity("LIGHTNING_BOLT", 5.0, 65.0, 5.0) as LightningStrike) }
        )
        // The piston and flow cases act on the region's edge from outside. The pistons at 12 push
        // the block at 11 west, and water or lava flows from 11 into 10, the last block inside.
        cases.forEach { (flag, event) -> host.assertDecides(flag, event) }
        // With every flag above cleared again, an ignition by flint and steel is not cancelled.
        assertFalse(host.cancels(BlockIgniteEvent(inside, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL)))
        host.run("Ann /pg flag spawn redstone DENY")
        // redstone DENY sets the new current to 0 inside, while the same change outside keeps 15.
        assertEquals(0, BlockRedstoneEvent(inside, 0, 15).also { host.server.pluginManager.callEvent(it) }.newCurrent)
        assertEquals(15, BlockRedstoneEvent(outside, 0, 15).also { host.server.pluginManager.callEvent(it) }.newCurrent)
        host.block(10, 64, 5).type = Material.STONE
        host.run("Ann /pg flag spawn explosion-grief DENY")
        // An explosion centred outside still removes ten blocks, but explosion-grief DENY keeps
        // the stone inside at 10 64 5.
        assertContains(host.run("explode ZOMBIE 11 64 5"), "[host] the explosion removed 10 blocks")
        assertEquals(Material.STONE, host.block(10, 64, 5).type)
        assertContains(host.run("Ann /pg flag spawn fire-spread DENY", "ignite 5 65 5 SPREAD"), "[host] BlockIgniteEvent cancelled")
    }
}

/*
 * Enforces region flags on world mechanics by cancelling, muting or trimming Bukkit block, weather
 * and explosion events. Each mechanic handler maps the event's cause or block material to one Flag
 * and asks the shared check helper whether that flag allows the action at a location. The helper
 * walks the regions that apply there, in the order RegionContainer returns them. The two unload
 * handlers only pass world and chunk identifiers on to BorderManager, and the class keeps no state
 * of its own.
 */
package velvinor.thebestharrison.polyguard.core.listener

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBurnEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.block.BlockFadeEvent
import org.bukkit.event.block.BlockFormEvent
import org.bukkit.event.block.BlockFromToEvent
import org.bukkit.event.block.BlockGrowEvent
import org.bukkit.event.block.BlockIgniteEvent
import org.bukkit.event.block.BlockPhysicsEvent
import org.bukkit.event.block.BlockPistonExtendEvent
import org.bukkit.event.block.BlockPistonRetractEvent
import org.bukkit.event.block.BlockRedstoneEvent
import org.bukkit.event.block.BlockSpreadEvent
import org.bukkit.event.block.LeavesDecayEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.weather.LightningStrikeEvent
import org.bukkit.event.world.ChunkUnloadEvent
import org.bukkit.event.world.PortalCreateEvent
import org.bukkit.event.world.WorldUnloadEvent
import velvinor.thebestharrison.polyguard.core.region.BorderManager
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags

/**
 * Bukkit finds the handlers through their EventHandler annotations. Every mechanic handler runs at
 * LOWEST priority, so later listeners see its decision, and it ignores events that are already
 * cancelled.
 */
class WorldListener : Listener {

    /* --- MECHANICS & MODIFICATIONS --- */

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onRedstone(event: BlockRedstoneEvent) {
        // This event has no cancel flag, so a denied change is suppressed by forcing the new
        // current to 0 instead.
        if (!check(event.block.location, Flags.REDSTONE)) {
            event.newCurrent = 0
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBlockIgnite(event: BlockIgniteEvent) {
        val loc = event.block.location
        // Any cause not listed gives false, so those ignitions are never blocked here.
        val deny = when (event.cause) {
            BlockIgniteEvent.IgniteCause.SPREAD -> !check(loc, Flags.FIRE_SPREAD)
            BlockIgniteEvent.IgniteCause.LAVA -> !check(loc, Flags.LAVA_FIRE)
            BlockIgniteEvent.IgniteCause.LIGHTNING -> !check(loc, Flags.LIGHTNING)
            // A fireball ignition is blocked if either GHAST_FIREBALL or EXPLOSION_GRIEF denies at
            // the block, so both flags must allow it.
            BlockIgniteEvent.IgniteCause.FIREBALL -> !check(loc, Flags.GHAST_FIREBALL) || !check(loc, Flags.EXPLOSION_GRIEF)
            BlockIgniteEvent.IgniteCause.EXPLOSION -> !check(loc, Flags.EXPLOSION_GRIEF)
            else -> false
        }
        if (deny) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBlockBurn(event: BlockBurnEvent) {
        val loc = event.block.location
        // The handler does not tell fire from lava here, so burning is blocked when either
        // FIRE_SPREAD or LAVA_FIRE denies.
        if (!check(loc, Flags.FIRE_SPREAD) || !check(loc, Flags.LAVA_FIRE)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onFireSpread(event: BlockSpreadEvent) {
        val source = event.source.type
        val loc = event.block.location

        // The flag is chosen from the spreading source's material. For example, a source named
        // RED_MUSHROOM matches the "MUSHROOM" substring and gives MUSHROOM_GROWTH. A source with
        // no mapping gives null and returns early without any check.
        val flag = when (source) {
            Material.FIRE, Material.SOUL_FIRE -> Flags.FIRE_SPREAD
            Material.LAVA -> Flags.LAVA_FIRE
            Material.MYCELIUM, Material.DIRT, Material.GRASS_BLOCK -> Flags.GRASS_SPREAD
            else -> if (source.name.contains("MUSHROOM")) Flags.MUSHROOM_GROWTH
            else if (source == Material.VINE) Flags.VINE_GROWTH
            else null
        } ?: return

        // The check is made at the block being spread into, not at the source.
        if (!check(loc, flag)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onLeafDecay(event: LeavesDecayEvent) {
        if (!check(event.block.location, Flags.LEAF_DECAY)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onExplosion(event: EntityExplodeEvent) {
        // If the blast origin denies, every block is dropped from the list. Otherwise only blocks
        // standing in denying regions are removed: a creeper outside a protected region destroys
        // only the outside blocks. The event itself is never cancelled here.
        if (!check(event.location, Flags.EXPLOSION_GRIEF)) event.blockList().clear()
        else event.blockList().removeIf { !check(it.location, Flags.EXPLOSION_GRIEF) }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onBlockExplosion(event: BlockExplodeEvent) {
        // This uses the same trimming as entity explosions, with the exploding block's location as
        // the origin.
        if (!check(event.block.location, Flags.EXPLOSION_GRIEF)) event.blockList().clear()
        else event.blockList().removeIf { !check(it.location, Flags.EXPLOSION_GRIEF) }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onPortalCreate(event: PortalCreateEvent) {
        // Only the first listed block decides for the whole portal, and a portal with no blocks is
        // allowed.
        val loc = event.blocks.firstOrNull()?.location ?: return
        if (!check(loc, Flags.PORTAL_CREATE)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onPistonExtend(event: BlockPistonExtendEvent) {
        val loc = event.block.location
        // If the piston's own location denies, the event is cancelled at once and the moved blocks
        // are not examined.
        if (!check(loc, Flags.PISTON_MOVEMENT)) { event.isCancelled = true; return }

        // Each moved block is checked where it stands and one step along the event direction. A
        // push from an allowed area into a denying region therefore cancels the whole move, and
        // the loop stops at the first failure.
        for (block in event.blocks) {
            if (!check(block.location, Flags.PISTON_MOVEMENT) ||
                !check(block.getRelative(event.direction).location, Flags.PISTON_MOVEMENT)) {
                event.isCancelled = true
                break
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onPistonRetract(event: BlockPistonRetractEvent) {
        val loc = event.block.location
        if (!check(loc, Flags.PISTON_MOVEMENT)) { event.isCancelled = true; return }

        // This runs the same per-block test as extension, checking each block and its neighbour
        // along event.direction.
        for (block in event.blocks) {
            if (!check(block.location, Flags.PISTON_MOVEMENT) ||
                !check(block.getRelative(event.direction).location, Flags.PISTON_MOVEMENT)) {
                event.isCancelled = true
                break
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onFlow(event: BlockFromToEvent) {
        // Only flows whose source block is water or lava are judged, and the destination block is
        // checked.
        val flag = when (event.block.type) {
            Material.WATER -> Flags.WATER_FLOW
            Material.LAVA -> Flags.LAVA_FLOW
            else -> null
        } ?: return

        if (!check(event.toBlock.location, flag)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onForm(event: BlockFormEvent) {
        val type = event.newState.type
        // The flag is chosen from the type the block will become, and it is checked at the forming
        // block's location.
        val flag = when (type) {
            Material.ICE, Material.FROSTED_ICE -> Flags.ICE_FORM
            Material.SNOW, Material.SNOW_BLOCK -> Flags.SNOW_FALL
            else -> null
        } ?: return

        if (!check(event.block.location, flag)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onFade(event: BlockFadeEvent) {
        // Here the flag is chosen from the block's current type, before it fades.
        val flag = when (event.block.type) {
            Material.ICE, Material.FROSTED_ICE -> Flags.ICE_MELT
            Material.SNOW, Material.SNOW_BLOCK -> Flags.SNOW_MELT
            Material.FARMLAND -> Flags.SOIL_DRY
            else -> null
        } ?: return

        if (!check(event.block.location, flag)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onGrow(event: BlockGrowEvent) {
        val type = event.block.type
        // The mushroom test matches any material whose name contains "MUSHROOM", and it runs
        // before the vine test.
        val flag = if (type.name.contains("MUSHROOM")) Flags.MUSHROOM_GROWTH
        else if (type == Material.VINE) Flags.VINE_GROWTH
        else null

        // Growth of any other material gives a null flag and is never blocked.
        if (flag != null && !check(event.block.location, flag)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onLightning(event: LightningStrikeEvent) {
        if (!check(event.lightning.location, Flags.LIGHTNING)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onPhysics(event: BlockPhysicsEvent) {
        // Only physics updates whose changed type has gravity, such as sand, are checked against
        // GRAVITY.
        if (event.changedType.hasGravity()) {
            if (!check(event.block.location, Flags.GRAVITY)) event.isCancelled = true
        }
    }

    // The first applicable region with an explicit ALLOW or DENY decides; otherwise allowed.
    private fun check(loc: Location, flag: Flag<FlagState>): Boolean {
        // A location without a world is always allowed.
        val regions = RegionContainer.get(loc.world ?: return true).getApplicableRegions(loc)
        for (region in regions) {
            val state = region.getFlag(flag)
            // A region whose state is neither DENY nor ALLOW does not decide, so the loop moves on
            // to the next region. When no region applies, or none sets the flag, the result is
            // true.
            if (state == FlagState.DENY) return false
            if (state == FlagState.ALLOW) return true
        }
        return true
    }

    /* --- BORDER HANDLING --- */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChunkUnload(event: ChunkUnloadEvent) {
        // Notify the border manager about the unloaded chunk
        BorderManager.handleChunkUnload(event.world.name, event.chunk.x, event.chunk.z)
    }

    /**
     * MONITOR runs after all other listeners. Because ignoreCancelled is set, unloads cancelled by
     * another listener are not forwarded to BorderManager.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onWorldUnload(event: WorldUnloadEvent) {
        // Notify the border manager about the unloaded world
        BorderManager.handleWorldUnload(event.world.name)
    }
}

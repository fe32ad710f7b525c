/*
 * Draws an animated glass outline around each non-global region whose visual-border flag is ALLOW,
 * but only while a player is within 48 blocks of its box. A repeating task started by start()
 * calls tick every server tick. Each tick drops borders whose region vanished or lost the flag,
 * creates a RegionBorderState the first time a player comes near, and then moves and recolours
 * each column's BlockDisplay. The perimeter and surface heights are computed once per state and
 * reused, while displays are spawned lazily. stop, removeBorder and the unload handlers each
 * remove the display entities they drop from the maps.
 */
package velvinor.thebestharrison.polyguard.core.region

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.BlockDisplay
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.util.Vector
import velvinor.thebestharrison.polyguard.PolyGuard
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags

object BorderManager {

    /**
     * Stores the dynamic state of a region's visual border.
     * Maps each perimeter column to the BlockDisplay entity shown there.
     */
    data class RegionBorderState(
        val regionId: String,
        val worldName: String,
        val displays: MutableMap<Pair<Int, Int>, BlockDisplay> = ConcurrentHashMap(),
        val perimeter: List<Pair<Int, Int>>,
        val surfaceYs: Map<Pair<Int, Int>, Double>
    )

    // Stores active borders: Key = region id, Value = active border state
    private val activeBorders = ConcurrentHashMap<String, RegionBorderState>()

    // Incremented once per run of the border task
    private var tickCount = 0L

    /**
     * Null while no timer is scheduled. start checks it so a second call does not add a second
     * timer, and stop resets it so start can run again.
     */
    private var task: BukkitRunnable? = null

    // Colours cycled through by the rainbow border
    private val glassColors = listOf(
        Material.RED_STAINED_GLASS,
        Material.ORANGE_STAINED_GLASS,
        Material.YELLOW_STAINED_GLASS,
        Material.LIME_STAINED_GLASS,
        Material.GREEN_STAINED_GLASS,
        Material.CYAN_STAINED_GLASS,
        Material.LIGHT_BLUE_STAINED_GLASS,
        Material.BLUE_STAINED_GLASS,
        Material.PURPLE_STAINED_GLASS,
        Material.MAGENTA_STAINED_GLASS,
        Material.PINK_STAINED_GLASS
    )

    // Border colour flag values mapped to their glass material
    private val colorMap = mapOf(
        "red" to Material.RED_STAINED_GLASS,
        "orange" to Material.ORANGE_STAINED_GLASS,
        "yellow" to Material.YELLOW_STAINED_GLASS,
        "lime" to Material.LIME_STAINED_GLASS,
        "green" to Material.GREEN_STAINED_GLASS,
        "cyan" to Material.CYAN_STAINED_GLASS,
        "blue" to Material.BLUE_STAINED_GLASS,
        "purple" to Material.PURPLE_STAINED_GLASS,
        "magenta" to Material.MAGENTA_STAINED_GLASS,
        "pink" to Material.PINK_STAINED_GLASS
    )

    fun start() {
        if (task != null) return
        task = object : BukkitRunnable() {
            override fun run() {
                // Incremented before tick runs, so the first pass sees 1. The wave phase and the
                // rainbow index both derive from this counter.
                tickCount++
                tick()
            }
        }
        // Runs every tick
        task?.runTaskTimer(PolyGuard.instance, 1L, 1L)
    }

    /**
     * Cancels the timer before removing every display, so no further tick can respawn them.
     */
    fun stop() {
        task?.cancel()
        task = null
        cleanupAll()
    }

    private fun tick() {
        val allWorlds = Bukkit.getWorlds()
        // Collects regions from every loaded world. The global region never gets a border.
        val regionsWithBorder = allWorlds.flatMap { world ->
            RegionContainer.get(world).regions.values
        }.filter { region ->
            region.id != "__global__" &&
                    region.getFlag(Flags.VISUAL_BORDER) == FlagState.ALLOW
        }

        val regionIdsWithBorder = regionsWithBorder.map { it.id }.toSet()

        // Clean up removed or flag-disabled instances
        activeBorders.keys.filter { it !in regionIdsWithBorder }.forEach { removeBorder(it) }

        regionsWithBorder.forEach { region ->
            val id = region.id
            // If the region's world is not loaded, its existing border state is left untouched
            // this tick.
            val world = Bukkit.getWorld(region.worldName) ?: return@forEach

            // The state is discarded as soon as nobody is near, so the perimeter and surface
            // heights are recomputed on the next approach.
            if (!isPlayerNear(region)) {
                if (activeBorders.containsKey(id)) removeBorder(id)
                return@forEach
            }

            // Create the border state the first time a player comes near
            val borderState = activeBorders.computeIfAbsent(id) {
                // createBorderState runs only when no state exists yet. Terrain changes under a
                // live border are not picked up until that border is removed.
                createBorderState(region, world)
            }

            updateBorderAnimations(borderState, world)
        }
    }

    private fun createBorderState(region: Region, world: World): RegionBorderState {
        val perimeter = calculatePerimeter(region.min, region.max)
        val surfaceYs = perimeter.associateWith { (x, z) ->
            getSurfaceY(world, x, z, region.min.blockY, region.max.blockY)
        }
        return RegionBorderState(
            regionId = region.id,
            worldName = world.name,
            displays = ConcurrentHashMap(),
            perimeter = perimeter,
            surfaceYs = surfaceYs
        )
    }

    private fun updateBorderAnimations(borderState: RegionBorderState, world: World) {
        val currentTick = tickCount

        // The region is looked up again to read the current colour flag. If it has gone, nothing
        // moves this tick, and the next tick's cleanup removes the border.
        val region = RegionContainer.get(world).getRegion(borderState.regionId) ?: return
        // Lowercasing makes matching against "rainbow" and the colorMap keys case-insensitive.
        val colorFlagValue = region.getFlag(Flags.BORDER_COLOR).lowercase()

        borderState.perimeter.forEach { (x, z) ->
            val surfaceY = borderState.surfaceYs[Pair(x, z)] ?: return@forEach

            // --- Hovering wave ---
            // Phase shifts along the perimeter with x + z
            val bounceSpeed = 0.08
            val bounceDepth = 0.12
            // The offset stays between 0.03 and 0.27 above the surface. For example, at tick 0
            // with x+z = 0, sin(0) = 0, giving 0.15. One full bob takes about 2π/0.08 ≈ 79 ticks,
            // and adjacent columns are 0.3 radians apart in phase.
            val waveOffset = (sin((currentTick * bounceSpeed) + ((x + z) * 0.3)) * bounceDepth) + 0.15

            val currentY = surfaceY + waveOffset

            var display = borderState.displays[Pair(x, z)]

            // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not
            // 0.
            val chunkX = x shr 4
            val chunkZ = z shr 4

            // Columns in unloaded chunks lose their display. The display is spawned again on a
            // later tick once the chunk is loaded.
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                if (display != null) {
                    if (display.isValid) display.remove()
                    borderState.displays.remove(Pair(x, z))
                }
                return@forEach
            }

            // A display that became invalid is replaced with a new one, not moved.
            if (display == null || !display.isValid) {
                display = spawnDisplay(world, x, currentY, z)
                borderState.displays[Pair(x, z)] = display
            } else {
                // Apply floating wave offset height shifts
                val currentLoc = display.location
                // Only the height changes. The x, z and rotation come from the display's current
                // location.
                currentLoc.y = currentY
                display.teleport(currentLoc)
            }

            // --- Colour selection ---
            val targetMaterial = if (colorFlagValue == "rainbow") {
                // Colour advances one step every 4 ticks
                val index = Math.floorMod((currentTick / 4) + x + z, glassColors.size.toLong()).toInt()
                // floorMod keeps the index non-negative for negative coordinates. For example,
                // tick 40, x = 3, z = -20 gives 10 + 3 - 20 = -7, and floorMod(-7, 11) = 4, which
                // is GREEN.
                glassColors[index]
            } else {
                // Any flag value not in colorMap falls back to red.
                colorMap[colorFlagValue] ?: Material.RED_STAINED_GLASS
            }

            // Block data is replaced only when the material differs, so a fixed colour is written
            // once per display.
            if (display.block.material != targetMaterial) {
                display.block = Bukkit.createBlockData(targetMaterial)
            }
        }
    }

    /**
     * Non-persistent displays are not saved with the chunk. The red block set here is corrected by
     * the colour step in the same pass.
     */
    private fun spawnDisplay(world: World, x: Int, y: Double, z: Int): BlockDisplay {
        val loc = Location(world, x.toDouble(), y, z.toDouble())
        val display = world.spawn(loc, BlockDisplay::class.java)

        display.isPersistent = false
        display.setGravity(false)

        val transform = display.transformation
        // Flattened to a thin slab slightly wider than a block
        transform.scale.set(1.002f, 0.03f, 1.002f)
        display.transformation = transform

        display.block = Bukkit.createBlockData(
            Material.RED_STAINED_GLASS
        )
        return display
    }

    /**
     * The set removes duplicate corners. For example, min (0,0) and max (3,2) give 8 edge points
     * from the x loop, and the z loop adds only (0,1) and (3,1), for 10 in total. A single-column
     * region yields one point.
     */
    private fun calculatePerimeter(min: Vector, max: Vector): List<Pair<Int, Int>> {
        val minX = min.blockX
        val maxX = max.blockX
        val minZ = min.blockZ
        val maxZ = max.blockZ
        val linePoints = mutableSetOf<Pair<Int, Int>>()

        for (x in minX..maxX) {
            linePoints.add(Pair(x, minZ))
            linePoints.add(Pair(x, maxZ))
        }
        for (z in minZ..maxZ) {
            linePoints.add(Pair(minX, z))
            linePoints.add(Pair(maxX, z))
        }
        return linePoints.toList()
    }

    /**
     * Scans downward from the region top for the first solid block and returns the height of its
     * top face; a solid block at y 64 gives 65.0. A column with no solid block returns the region
     * floor.
     */
    private fun getSurfaceY(world: World, x: Int, z: Int, minRegionY: Int, maxRegionY: Int): Double {
        for (y in maxRegionY downTo minRegionY) {
            val block = world.getBlockAt(x, y, z)
            if (block.type.isSolid) {
                return y + 1.0
            }
        }
        return minRegionY.toDouble()
    }

    /**
     * Measures each player's distance to the nearest point of the region box, found by clamping,
     * so a player inside the box is at distance 0. Squared distances are compared, so no square
     * root is needed. For example, a player 30 blocks past max.x but inside the y and z range
     * gives 900 < 2304, so the region counts as near.
     */
    private fun isPlayerNear(region: Region): Boolean {
        val world = Bukkit.getWorld(region.worldName) ?: return false
        val players = world.players
        if (players.isEmpty()) return false

        val min = region.min
        val max = region.max

        return players.any { player ->
            if (player.world.name != region.worldName) return@any false

            val loc = player.location
            val clampedX = loc.x.coerceIn(min.x, max.x)
            val clampedY = loc.y.coerceIn(min.y, max.y)
            val clampedZ = loc.z.coerceIn(min.z, max.z)

            val dx = loc.x - clampedX
            val dy = loc.y - clampedY
            val dz = loc.z - clampedZ

            (dx * dx + dy * dy + dz * dz) < (48.0 * 48.0)
        }
    }

    /**
     * Removes the state before deleting its entities. Unknown ids return early.
     */
    fun removeBorder(regionId: String) {
        val state = activeBorders.remove(regionId) ?: return
        state.displays.values.forEach { if (it.isValid) it.remove() }
        state.displays.clear()
    }

    /**
     * Only displays whose column falls in the unloaded chunk are removed. The state stays, so tick
     * respawns them when the chunk is loaded again.
     */
    fun handleChunkUnload(worldName: String, chunkX: Int, chunkZ: Int) {
        activeBorders.values.forEach { state ->
            if (state.worldName == worldName) {
                val toRemove = state.displays.keys.filter { (x, z) ->
                    (x shr 4) == chunkX && (z shr 4) == chunkZ
                }
                toRemove.forEach { key ->
                    state.displays[key]?.let { if (it.isValid) it.remove() }
                    state.displays.remove(key)
                }
            }
        }
    }

    /**
     * Ids are collected into a list first, then each border is removed through removeBorder.
     */
    fun handleWorldUnload(worldName: String) {
        activeBorders.values.filter { it.worldName == worldName }
            .map { it.regionId }
            .forEach { removeBorder(it) }
    }

    /**
     * Removes every border's displays, then clears the map.
     */
    fun cleanupAll() {
        activeBorders.keys.forEach { removeBorder(it) }
        activeBorders.clear()
    }
}

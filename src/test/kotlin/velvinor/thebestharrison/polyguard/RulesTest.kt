/*
 * Unit tests that build plug-in objects directly, with no host running. They cover the chunk
 * spatial index's lookups and ordering, how a region inherits flags from its parents, and how
 * Pagination clamps page numbers.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.util.Vector
import org.junit.jupiter.api.Test
import velvinor.thebestharrison.polyguard.core.region.ProtectedRegion
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.region.index.ChunkSpatialIndex
import velvinor.thebestharrison.polyguard.ui.pagination.Pagination
import velvinor.thebestharrison.polyguard.util.MessageUtils

class RulesTest {
    private val world = World("world")

    private fun region(id: String, min: Vector, max: Vector, priority: Int = 0) = ProtectedRegion(id, "world", min, max, priority)

    /**
     * Looks up at height 64 and keeps only the ids, in the order the index returns them.
     */
    private fun ids(index: ChunkSpatialIndex, x: Double, z: Double) = index.getApplicableRegions(Location(world, x, 64.0, z)).map { it.id }

    @Test
    fun `the spatial index finds regions across chunk borders and negative coordinates, highest priority first`() {
        val index = ChunkSpatialIndex()
        val west = region("west", Vector(-16, 0, -16), Vector(-1, 100, -1))
        index.add(west)
        index.add(region("across", Vector(15, 0, 0), Vector(17, 100, 0), priority = 1))
        index.add(region("high", Vector(16, 0, 0), Vector(16, 100, 0), priority = 5))
        // This region spans about 3,750,000 chunks on each axis. With priority -1 it must still
        // come back last, after every other match.
        index.add(region("__global__", Vector(-30000000.0, -64.0, -30000000.0), Vector(30000000.0, 320.0, 30000000.0), priority = -1))
        assertEquals(listOf("west", "__global__"), ids(index, -1.0, -1.0))
        // -16.0 lies exactly on west's minimum, so both bounds count as inside.
        assertEquals(listOf("west", "__global__"), ids(index, -16.0, -16.0))
        // The z of -0.5 falls in chunk -1, as west does, but x 0.5 is outside west's x range of
        // -16..-1.
        assertEquals(listOf("__global__"), ids(index, 0.5, -0.5))
        assertEquals(listOf("across", "__global__"), ids(index, 15.5, 0.0))
        // across runs over x 15..17, spanning chunks 0 and 1. At x 16.0 it meets high, and order
        // follows priority: 5, then 1, then -1.
        assertEquals(listOf("high", "across", "__global__"), ids(index, 16.0, 0.0))
        index.remove(west)
        assertEquals(listOf("__global__"), ids(index, -1.0, -1.0))
    }

    @Test
    fun `a region's flag comes from itself, then its parents, then the default`() {
        val grandparent = region("a", Vector(0, 0, 0), Vector(1, 1, 1))
        val parent = region("b", Vector(0, 0, 0), Vector(1, 1, 1)).apply { this.parent = grandparent }
        val child = region("c", Vector(0, 0, 0), Vector(1, 1, 1)).apply { this.parent = parent }
        // No region in the chain sets PVP, so the default ALLOW comes back.
        assertEquals(FlagState.ALLOW, child.getFlag(Flags.PVP))
        grandparent.flags[Flags.PVP] = FlagState.DENY
        grandparent.flags[Flags.GREETING] = "hi"
        assertEquals(FlagState.DENY, child.getFlag(Flags.PVP))
        parent.flags[Flags.PVP] = FlagState.ALLOW
        assertEquals(FlagState.ALLOW, child.getFlag(Flags.PVP))
        // The parent sets PVP but not GREETING, so the grandparent's value still passes through to
        // the child.
        assertEquals("hi", child.getFlag(Flags.GREETING))
        child.flags[Flags.GREETING] = "own"
        assertEquals("own", child.getFlag(Flags.GREETING))
    }

    private fun page(items: List<String>, page: Int) = Pagination("t", items, command = "/pg list", renderer = { it }).render(page).map { MessageUtils.toPlain(it) }

    @Test
    fun `pagination clamps the page and answers an empty list`() {
        val items = (1..25).map { "item$it" }
        // 25 items fill ten per page. Page 0 is clamped up to the first page, which runs from
        // item1 to item10.
        assertEquals(listOf("• item1", "• item10"), page(items, 0).filter { it.startsWith("•") }.let { listOf(it.first(), it.last()) })
        val last = page(items, 9)
        // Page 9 is clamped down to the last page, 3/3, which holds the leftover items 21 to 25.
        assertEquals((21..25).map { "• item$it" }, last.filter { it.startsWith("•") })
        assertTrue(last.any { "3/3" in it })
        val empty = page(emptyList(), 2)
        // An empty list still renders one page, 1/1, with a line for no items, even when page 2 is
        // asked for.
        assertTrue(empty.any { "ɴᴏ ɪᴛᴇᴍꜱ ꜰᴏᴜɴᴅ" in it } && empty.any { "1/1" in it })
    }
}

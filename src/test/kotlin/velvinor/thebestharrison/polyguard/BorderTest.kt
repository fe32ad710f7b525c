/*
 * Starts a server with region spawn and counts the block displays listed by the entities command.
 * It checks that visual-border creates them and that border-color sets their block. It also checks
 * that they go when no player is near, when the flag is turned off in the menu, and when the
 * server stops.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BorderTest : HostTest() {
    private fun displays(host: Host) = host.run("entities").filter { it.startsWith("[entity] BLOCK_DISPLAY") }

    @Test
    fun `the visual border shows while a player is near, in its colour, and goes with the flag`() {
        val host = withSpawn()
        host.run("Ann /pg flag spawn visual-border ALLOW", "tick 5")
        val rainbow = displays(host)
        assertEquals(40, rainbow.size)
        // The rainbow border mixes more than five distinct blocks, read from the last word of each
        // line.
        assertTrue(rainbow.map { it.substringAfterLast(" ") }.toSet().size > 5)
        host.run("Ann /pg flag spawn border-color blue", "tick 2")
        assertTrue(displays(host).all { it.endsWith("BLUE_STAINED_GLASS") })
        host.run("Ann move 100 64 100", "Bob move 100 64 100", "tick 2")
        assertEquals(emptyList(), displays(host))
        host.run("Ann move 40 64 10", "tick 2")
        assertEquals(40, displays(host).size)
        host.run("Ann /pg menu spawn", "Ann click 32", "Ann click 0")
        assertEquals(emptyList(), displays(host))
        // Starting from ALLOW, two more clicks on the same slot bring the displays back, as a
        // state flag cycles through deny and unset to allow.
        host.run("Ann click 0", "Ann click 0", "tick 2")
        assertEquals(40, displays(host).size)
        host.stop()
        assertEquals(emptyList(), displays(host))
    }
}

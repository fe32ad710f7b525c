/*
 * Moves, teleports and toggles Bob against region spawn's flags, then reads back his messages,
 * position and state. Denied moves and teleports leave him where he was and send a message in
 * small capitals. Entry and exit messages and actions fire only when he crosses the region's
 * border.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MoveTest : HostTest() {
    /**
     * Formats Bob's position as x y z, to compare with expected text.
     */
    private fun location(host: Host) = host.player("Bob").location.let { "${it.x} ${it.y} ${it.z}" }

    @Test
    fun `entry and exit deny keep the player in place`() {
        val host = withSpawn()
        host.run("Bob move 30 64 30", "Ann /pg flag spawn entry DENY")
        val refused = host.run("Bob move 5 64 5")
        assertContains(refused, "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ᴀʟʟᴏᴡᴇᴅ ᴛᴏ ᴇɴᴛᴇʀ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
        // The refused move leaves him at 30 64 30 rather than at the target.
        assertEquals("30.0 64.0 30.0", location(host))
        // polyguard.bypass.entry lets Bob past entry DENY but not past the exit DENY set next.
        host.run("perm Bob polyguard.bypass.entry true", "Bob move 5 64 5", "Ann /pg flag spawn exit DENY")
        assertContains(host.run("Bob move 30 64 30"), "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ᴀʟʟᴏᴡᴇᴅ ᴛᴏ ʟᴇᴀᴠᴇ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
        assertEquals("5.0 64.0 5.0", location(host))
        // Moving within the region crosses no border, so exit DENY does not apply.
        assertContains(host.run("Bob move 6 64 6"), "[host] PlayerMoveEvent went ahead")
        host.player("Bob").moveTo(host.at(30.0, 64.0, 30.0)) // respawned outside, as after a death
        // Starting from outside, the next move goes ahead even though exit DENY is set.
        assertContains(host.run("Bob move 31 64 31"), "[host] PlayerMoveEvent went ahead")
        assertContains(host.run("join Carl", "Carl move 2 64 2"), "[host] PlayerMoveEvent went ahead")
    }

    @Test
    fun `ender pearl, chorus fruit, teleport in and out`() {
        val host = withSpawn()
        host.run("Bob move 30 64 30", "Ann /pg flag spawn enderpearl DENY", "Ann /pg flag spawn chorus-fruit DENY")
        assertContains(host.run("Bob tp 5 64 5 world ENDER_PEARL"), "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴇɴᴅᴇʀ ᴘᴇᴀʀʟꜱ ʜᴇʀᴇ!")
        assertContains(host.run("Bob tp 5 64 5 world CHORUS_FRUIT"), "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴄʜᴏʀᴜꜱ ꜰʀᴜɪᴛ ʜᴇʀᴇ!")
        // A pearl landing at 40 64 40, outside spawn, is not refused.
        assertContains(host.run("Bob tp 40 64 40 world ENDER_PEARL"), "[Bob teleported] world 40.0 64.0 40.0")
        host.run("Ann /pg flag spawn teleport-in DENY")
        assertContains(host.run("Bob tp 5 64 5"), "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴛᴇʟᴇᴘᴏʀᴛ ɪɴᴛᴏ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
        assertEquals("40.0 64.0 40.0", location(host))
        host.run("Ann /pg flag spawn teleport-in clear", "Bob tp 5 64 5", "Ann /pg flag spawn teleport-out DENY")
        assertContains(host.run("Bob tp 40 64 40"), "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴛᴇʟᴇᴘᴏʀᴛ ᴏᴜᴛ ᴏꜰ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
        assertEquals("5.0 64.0 5.0", location(host))
    }

    @Test
    fun `sneak, sprint and fly`() {
        val host = withSpawn()
        host.run("Bob move 5 64 5", "Ann /pg flag spawn sneak DENY", "Ann /pg flag spawn sprint DENY")
        assertContains(host.run("Bob sneak"), "[host] PlayerToggleSneakEvent cancelled")
        assertContains(host.run("Bob sprint"), "[host] PlayerToggleSprintEvent cancelled")
        // Outside the region, the sneak toggle is not cancelled.
        assertContains(host.run("Bob move 30 64 30", "Bob sneak"), "[host] PlayerToggleSneakEvent went ahead")
        host.run("Ann /pg flag spawn fly ALLOW", "Bob move 5 64 5")
        // After fly ALLOW and a move inside, allowFlight is on.
        assertTrue(host.player("Bob").allowFlight)
        assertContains(host.run("Bob fly"), "[host] PlayerToggleFlightEvent went ahead")
        host.run("Ann /pg flag spawn fly DENY", "Bob move 6 64 6")
        // With fly DENY, a move inside removes both allowFlight and flying, and the flight toggle
        // is then cancelled.
        assertFalse(host.player("Bob").allowFlight || host.player("Bob").isFlying)
        assertContains(host.run("Bob fly"), "[host] PlayerToggleFlightEvent cancelled")
    }

    @Test
    fun `greeting, farewell, entry title, subtitle and action bar`() {
        val host = withSpawn()
        host.run(
            "Bob move 30 64 30", "Ann /pg flag spawn greeting <green>Welcome", "Ann /pg flag spawn farewell Goodbye",
            "Ann /pg flag spawn entry-title Spawn", "Ann /pg flag spawn entry-subtitle Be nice", "Ann /pg flag spawn entry-actionbar Safe zone"
        )
        val entered = host.run("Bob move 5 64 5")
        // The <green> tag does not appear in the greeting text, and title and subtitle arrive as
        // one title line.
        listOf("[Bob] Welcome", "[Bob title] Spawn | Be nice", "[Bob actionbar] Safe zone").forEach { assertContains(entered, it) }
        // A second move inside the region sends nothing.
        assertEquals(emptyList(), host.run("Bob move 6 64 6").filter { it.startsWith("[Bob") })
        assertContains(host.run("Bob move 30 64 30"), "[Bob] Goodbye")
    }

    @Test
    fun `entry and exit actions set by command run on entry and exit and are kept across a restart`() {
        val host = withSpawn()
        host.run(
            "Bob move 30 64 30",
            "Ann /pg flag spawn entry-actions message <green>Hi %player%",
            "Ann /pg flag spawn entry-actions title Welcome | to spawn",
            "Ann /pg flag spawn entry-actions effect speed 1 5",
            "Ann /pg flag spawn exit-actions command [console] say bye %player%",
            "Ann /pg flag spawn exit-actions tp world 100 64 100",
            "Ann /pg flag spawn farewell Bye now"
        )
        // An unknown sound name is refused.
        assertContains(host.run("Ann /pg flag spawn entry-actions sound NOT_A_SOUND"), "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Invalid value for flag type.")
        // Each entry-actions command adds an action rather than replacing the last, so all three
        // run, in order, on entry.
        val expected = listOf("[Bob] Hi Bob", "[Bob title] Welcome | to spawn", "[Bob effect] SPEED 1 5")
        assertEquals(expected, host.run("Bob move 5 64 5").filter { it.startsWith("[Bob") })
        val left = host.run("Bob move 30 64 30")
        // The command action runs from the console with %player% filled in; this server answers
        // say as unknown, which still shows the command was dispatched.
        assertContains(left, "[console] Unknown command: say bye Bob")
        // The exit tp action runs before the farewell message.
        assertEquals(listOf("[Bob teleported] world 100.0 64.0 100.0", "[Bob] Bye now"), left.filter { it.startsWith("[Bob") })
        assertEquals("100.0 64.0 100.0", location(host))

        val again = restart(host)
        again.run("op Ann", "join Ann", "join Bob", "Bob move 30 64 30")
        // The actions still run after a restart, so they are saved with the region.
        assertEquals(expected, again.run("Bob move 5 64 5").filter { it.startsWith("[Bob") })
        again.run("Ann /pg flag spawn entry-actions clear", "Bob move 30 64 30")
        // clear removes every entry action at once.
        assertEquals(emptyList(), again.run("Bob move 5 64 5").filter { it.startsWith("[Bob") })
    }

    @Test
    fun `heal and feed restore one point a second`() {
        val host = withSpawn()
        host.run("Ann /pg flag spawn heal-player ALLOW", "Ann /pg flag spawn feed-player ALLOW", "Bob damage FALL 5")
        host.player("Bob").foodLevel = 10
        host.run("tick 40")
        // Two seconds at one point a second add 2, so health reaching 17 means it was 15 after the
        // fall; food goes from 10 to 12 the same way.
        assertEquals(17.0, host.player("Bob").health)
        assertEquals(12, host.player("Bob").foodLevel)
        host.run("Bob move 30 64 30", "tick 40")
        // Outside the region, health stays at 17 over the same 40 ticks.
        assertEquals(17.0, host.player("Bob").health)
    }

    @Test
    fun `an operator joining without WorldEdit is told to use the wand`() {
        val host = host()
        // Only the operator gets the warning; Bob's join prints nothing.
        assertTrue(host.run("op Ann", "join Ann").any { it.startsWith("[Ann] [!] PolyGuard Warning") })
        assertEquals(emptyList(), host.run("join Bob"))
    }
}

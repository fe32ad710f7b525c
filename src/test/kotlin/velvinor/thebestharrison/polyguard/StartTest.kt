/*
 * Plays a full first session on a fresh host: wand corners, creating spawn, a duplicate refused,
 * listing, a non-member's refused break and toggling pvp through the menu. It then restarts in the
 * same folder and finds spawn again. A second test checks that plugin.yml asks the host for the
 * Kotlin standard library at the version the tests run with.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.yaml.snakeyaml.Yaml

class StartTest : HostTest() {
    @Test
    fun `the README's first session, then a restart in the same folder`() {
        val host = host()
        assertTrue(host.lines.any { "PolyGuard Protection Engine | Enabled" in it })
        val out = host.run(
            "op Ann", "join Ann", "join Bob", "Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 0 64 0", "Ann right 10 70 10",
            "Ann /pg create spawn", "Ann /pg create spawn", "Ann /pg list", "Bob /pg list", "Bob break 5 64 5",
            "Ann /pg menu spawn", "Ann click 10", "Ann click 0"
        )
        assertContains(out, "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Received PolyGuard Wand!")
        assertContains(out, "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Position 1 set to 0, 64, 0")
        assertContains(out, "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Position 2 set to 10, 70, 10")
        assertContains(out, "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Region spawn successfully created!")
        assertContains(out, "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] A region with that ID already exists!")
        assertContains(out, "[Ann] • spawn")
        assertContains(out, "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴅᴏɴ'ᴛ ʜᴀᴠᴇ ᴘᴇʀᴍɪꜱꜱɪᴏɴ ᴛᴏ ᴜꜱᴇ ᴛʜɪꜱ ᴄᴏᴍᴍᴀɴᴅ!")
        assertContains(out, "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴ'ᴛ ʙʀᴇᴀᴋ ʙʟᴏᴄᴋꜱ ʜᴇʀᴇ!")
        assertContains(out, "[host] BlockBreakEvent cancelled")
        assertContains(out, "[Ann menu] ᴘᴏʟʏɢᴜᴀʀᴅ (1.0.0) - ᴄᴀᴛᴇɢᴏʀɪᴇꜱ")
        assertContains(out, "[Ann menu] ᴄᴏᴍʙᴀᴛ & ᴅᴀᴍᴀɢᴇ (ꜱᴘᴀᴡɴ)")
        // The last redraw of slot 0 decides, so the status it shows after the click must be deny.
        assertTrue(out.last { it.startsWith("  0: ᴘᴠᴘ") }.contains("ꜱᴛᴀᴛᴜꜱ: deny"))

        val again = restart(host)
        // The old host logs that it was disabled before the new one starts, and the new host lists
        // spawn from the shared folder.
        assertTrue(host.lines.last().endsWith("Plugin has been disabled!"))
        assertContains(again.run("op Ann", "join Ann", "Ann /pg list"), "[Ann] • spawn")
    }

    @Test
    fun `plugin yml asks the host for the Kotlin runtime the plug-in is built with`() {
        val yaml = Yaml().load<Map<String, Any?>>(javaClass.classLoader.getResourceAsStream("plugin.yml"))
        // There must be exactly this one library, at KotlinVersion.CURRENT. A change to the Kotlin
        // version that plugin.yml does not follow fails here.
        assertEquals(listOf("org.jetbrains.kotlin:kotlin-stdlib:${KotlinVersion.CURRENT}"), yaml["libraries"])
    }
}

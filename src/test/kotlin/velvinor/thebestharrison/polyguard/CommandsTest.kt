/*
 * Runs each /pg sub-command from Ann's console lines and checks the prefixed replies, the saved
 * region file and tab completion. Most tests start from withSpawn, so Ann is an operator with the
 * wand and region spawn already exists; the wand test and the create/delete test build their own
 * server. Replies are compared as whole lines, so any change in message wording or in the prefix
 * fails them.
 */
package velvinor.thebestharrison.polyguard

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CommandsTest : HostTest() {
    /**
     * Every reply to Ann starts with this prefix, so expected lines are built as prefix plus
     * message.
     */
    private val prefix = "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] "

    @Test
    fun `only the named wand sets positions`() {
        val host = host()
        // Here the rod is held before /pg wand runs, the reverse of the order in withSpawn, and
        // the left click below goes ahead uncancelled.
        host.run("op Ann", "join Ann", "Ann hold BLAZE_ROD", "Ann /pg wand")
        assertEquals(listOf("[host] PlayerInteractEvent went ahead"), host.run("Ann left 1 64 1"))
        assertEquals(listOf("[host] PlayerInteractEvent went ahead"), host.run("Ann hold STONE", "Ann right 1 64 1"))
        // No success line means neither click stored a selection.
        assertEquals(emptyList(), host.run("Ann /pg create x").filter { "successfully" in it })
    }

    @Test
    fun `create refuses a missing selection, delete refuses an unknown id and the global region`() {
        val host = host()
        host.run("op Ann", "join Ann")
        assertContains(host.run("Ann /pg create spawn"), "${prefix}Make a selection with /pg wand first!")
        assertContains(host.run("Ann /pg create"), "${prefix}Usage: /pg create <id>")
        host.run("Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 0 64 0", "Ann right 10 70 10", "Ann /pg create spawn")
        // A newly created region is saved with block-break set to DENY.
        assertContains(host.regionsFile.readText(), "block-break: DENY")
        assertContains(host.run("Ann /pg delete nosuch"), "${prefix}Region not found!")
        assertContains(host.run("Ann /pg delete __global__"), "${prefix}You cannot delete the global region!")
        assertContains(host.run("Ann /pg delete spawn"), "${prefix}Region spawn successfully deleted!")
        assertFalse(host.run("Ann /pg list").any { "spawn" in it })
    }

    @Test
    fun `list shows ten a page and clamps the page`() {
        val host = withSpawn()
        (1..11).forEach { host.run("Ann /pg create r$it") }
        // With spawn and r1 to r11 there are twelve regions, and page one shows ten bullet lines.
        // The last page holds three, so the listing has thirteen entries, one more than the
        // regions created.
        assertEquals(10, host.run("Ann /pg list").count { it.startsWith("[Ann] • ") })
        // A page past the end is clamped to the last page, 2/2, and page 0 to the first, 1/2.
        val last = host.run("Ann /pg list 99")
        assertEquals(3, last.count { it.startsWith("[Ann] • ") })
        assertTrue(last.any { "2/2" in it })
        assertTrue(host.run("Ann /pg list 0").any { "1/2" in it })
    }

    @Test
    fun `flags lists every flag and flag sets, clears and refuses values of each kind`() {
        val host = withSpawn()
        assertTrue(host.run("Ann /pg flags spawn").any { "1/12" in it })
        assertContains(host.run("Ann /pg flags nosuch"), "${prefix}Region not found.")
        // The value is matched regardless of case but echoed as typed; the file check below finds
        // DENY.
        assertContains(host.run("Ann /pg flag spawn pvp deny"), "${prefix}Successfully set pvp to deny")
        // The echo drops the <b> tag, while the saved value keeps it, as the YAML check below
        // shows.
        assertContains(host.run("Ann /pg flag spawn greeting Hello <b>there"), "${prefix}Successfully set greeting to Hello there")
        assertContains(host.run("Ann /pg flag spawn light-level 7"), "${prefix}Successfully set light-level to 7")
        assertContains(host.run("Ann /pg flag spawn light-level high"), "${prefix}Value must be an integer.")
        assertContains(host.run("Ann /pg flag spawn pvp MAYBE"), "${prefix}Invalid value for flag type.")
        assertContains(host.run("Ann /pg flag nosuch pvp DENY"), "${prefix}Region not found.")
        assertContains(host.run("Ann /pg flag spawn nosuch DENY"), "${prefix}Flag not found.")
        assertContains(host.run("Ann /pg flag spawn pvp"), "${prefix}Usage: /pg flag <region> <flag> <value...>")
        val yaml = host.regionsFile.readText()
        // An integer flag is saved as the quoted string '7', not as a number.
        listOf("pvp: DENY", "greeting: Hello <b>there", "light-level: '7'").forEach { assertContains(yaml, it) }
        // clear removes the key from the file rather than storing an empty value.
        assertContains(host.run("Ann /pg flag spawn greeting clear"), "${prefix}Successfully cleared greeting on spawn")
        assertFalse("greeting" in host.regionsFile.readText())
        // With an extra word after the value, the reply still carries the flags listing for spawn.
        assertTrue(host.run("Ann /pg flag spawn fly ALLOW silent").any { "ꜰʟᴀɢꜱ: ꜱᴘᴀᴡɴ" in it })
    }

    @Test
    fun `highlight outlines the region for that player for ten seconds`() {
        val host = withSpawn()
        // 300 ticks runs past the ten seconds, so shown counts every particle line the highlight
        // drew: twenty identical lines spanning the region's corners.
        val out = host.run("Ann /pg highlight spawn", "tick 300")
        val shown = out.filter { it.startsWith("[Ann particles]") }
        assertEquals(20, shown.size)
        assertTrue(shown.all { it == "[Ann particles] 116 END_ROD from (0.0,64.0,0.0) to (10.0,70.0,10.0)" })
        assertFalse(out.any { it.startsWith("[Bob particles]") })
        // An unknown region gives no output at all, not an error message.
        assertEquals(emptyList(), host.run("Ann /pg highlight nosuch", "tick 20"))
    }

    @Test
    fun `setparent makes the child inherit unset flags and refuses itself and cycles`() {
        val host = withSpawn()
        // Region inner spans 20 to 30, outside spawn's box, and has no pvp flag of its own. Bob
        // attacking Carl there is cancelled only through the parent's DENY.
        host.run("join Carl", "Ann left 20 64 20", "Ann right 30 70 30", "Ann /pg create inner", "Ann /pg flag spawn pvp DENY", "Bob move 25 64 25", "Carl move 25 64 25")
        assertContains(host.run("Ann /pg setparent inner spawn"), "${prefix}Set parent of inner to spawn")
        assertContains(host.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent cancelled")
        val refused = "${prefix}Failed to set parent. Check region names or cyclical inheritance."
        // Making spawn a child of its own child, making a region its own parent, and naming an
        // unknown parent all give the same refusal.
        assertContains(host.run("Ann /pg setparent spawn inner"), refused)
        assertContains(host.run("Ann /pg setparent inner inner"), refused)
        assertContains(host.run("Ann /pg setparent inner nosuch"), refused)
        assertContains(host.run("Ann /pg setparent inner"), "${prefix}Removed parent from inner")
        // Once the parent is removed, inner has no pvp value and the attack goes ahead.
        assertContains(host.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent went ahead")
    }

    @Test
    fun `copyglobal copies the global flags to another world and refuses an unknown one`() {
        val host = withSpawn()
        host.run("world other", "Ann /pg flag __global__ mob-spawning DENY")
        assertContains(host.run("Ann /pg copyglobal world nowhere"), "${prefix}One or both worlds not found.")
        assertContains(host.run("Ann /pg copyglobal world other"), "${prefix}Global flags copied from world to other!")
        // The copy writes a regions file for the target world, other.yml, beside world.yml.
        assertContains(File(dir, "plugins/PolyGuard/regions/other.yml").readText(), "mob-spawning: DENY")
    }

    @Test
    fun `members and owners are added and removed`() {
        val host = withSpawn()
        assertContains(host.run("Ann /pg addmember spawn Bob"), "${prefix}Added Bob as member of spawn")
        assertContains(host.run("Ann /pg addowner spawn Dan"), "${prefix}Added Dan as owner of spawn")
        assertContains(host.run("Ann /pg addmember nosuch Bob"), "${prefix}Region not found.")
        // The file is checked after a restart for the ids the server gives Bob and Dan, so players
        // are saved by id rather than by name.
        val again = restart(host)
        val yaml = host.regionsFile.readText()
        assertContains(yaml, standin.StandinServer.idOf("Bob").toString())
        assertContains(yaml, standin.StandinServer.idOf("Dan").toString())
        again.run("op Ann", "join Ann")
        assertContains(again.run("Ann /pg removemember spawn Bob"), "${prefix}Removed Bob from members of spawn")
        assertContains(again.run("Ann /pg removeowner spawn Dan"), "${prefix}Removed Dan from owners of spawn")
        again.stop()
        // Once the last member and owner are removed, neither key remains in the saved file.
        assertFalse("owners" in again.regionsFile.readText() || "members" in again.regionsFile.readText())
    }

    @Test
    fun `tab completion of sub-commands, regions, worlds, players, flags and values`() {
        val host = withSpawn()
        assertContains(host.run("Ann tab /pg cr"), "[Ann tab] create")
        assertContains(host.run("Ann tab /pg delete "), "[Ann tab] spawn")
        // Delete completion offers only spawn, leaving out __global__, which cannot be deleted;
        // menu completion offers both.
        assertContains(host.run("Ann tab /pg menu "), "[Ann tab] spawn, __global__")
        assertContains(host.run("Ann tab /pg global w"), "[Ann tab] world")
        assertContains(host.run("Ann tab /pg addmember spawn b"), "[Ann tab] Bob")
        assertContains(host.run("Ann tab /pg flag spawn pv"), "[Ann tab] pvp")
        assertContains(host.run("Ann tab /pg flag spawn pvp "), "[Ann tab] ALLOW, DENY, UNSET")
        // State flags complete to the three states, while border-color values are filtered by
        // prefix, so r gives rainbow and red.
        assertContains(host.run("Ann tab /pg flag spawn border-color r"), "[Ann tab] rainbow, red")
    }
}

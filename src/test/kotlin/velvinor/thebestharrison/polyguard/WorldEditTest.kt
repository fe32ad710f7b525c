/*
 * Checks where /pg create takes its box from. Without WorldEdit it uses the wand corners and warns
 * that WorldEdit is missing. With WorldEdit it uses only WorldEdit's two positions, refusing until
 * both are set and ignoring the wand.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class WorldEditTest : HostTest() {
    @Test
    fun `without WorldEdit, create uses the wand selection`() {
        val host = host()
        assertTrue(host.run("op Ann", "join Ann").any { "WorldEdit/FAWE was not detected." in it })
        host.run("Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 1 64 2", "Ann right -3 60 7")
        assertContains(host.run("Ann /pg create box"), "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Region box successfully created!")
        // Each axis is sorted separately: corners 1,64,2 and -3,60,7 give min -3,60,2 and max
        // 1,64,7.
        assertContains(host.regionsFile.readText(), "box:\n  min:\n    x: -3.0\n    y: 60.0\n    z: 2.0\n  max:\n    x: 1.0\n    y: 64.0\n    z: 7.0\n")
    }

    @Test
    fun `with WorldEdit, create uses its selection over exactly that box`() {
        val host = host(worldEdit = true)
        // With WorldEdit present, joining prints nothing, not even the warning.
        assertEquals(emptyList(), host.run("op Ann", "join Ann"))
        assertContains(host.run("Ann /pg create box"), "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Make a WorldEdit selection first!")
        host.run("Ann tp 8 70 -4", "Ann //pos1", "Ann tp 2 64 3")
        // pos1 alone is not a selection, so create is still refused.
        assertContains(host.run("Ann /pg create box"), "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Make a WorldEdit selection first!")
        host.run("Ann //pos2", "Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 0 0 0", "Ann right 1 1 1")
        assertContains(host.run("Ann /pg create box"), "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] Region box successfully created!")
        // The wand box 0,0,0 to 1,1,1 is ignored. The positions 8,70,-4 and 2,64,3 give min
        // 2,64,-4 and max 8,70,3.
        assertContains(host.regionsFile.readText(), "box:\n  min:\n    x: 2.0\n    y: 64.0\n    z: -4.0\n  max:\n    x: 8.0\n    y: 70.0\n    z: 3.0\n")
    }
}

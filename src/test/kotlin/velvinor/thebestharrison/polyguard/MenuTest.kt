/*
 * Drives the region menu by clicking slot numbers and typing chat lines, reading each slot from
 * the lines printed when a menu is drawn. Clicks that need text open a chat prompt that the next
 * chat line answers, after which the menu is drawn again with the new value.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextColor
import org.junit.jupiter.api.Test

class MenuTest : HostTest() {
    private val prefix = "[Ann] [ᴘᴏʟʏɢᴜᴀʀᴅ] "

    /**
     * Takes the last printed line for that slot, so the result comes from the most recent drawing
     * of the menu.
     */
    private fun slot(out: List<String>, slot: Int) = out.last { it.startsWith("  $slot: ") }

    /** The colour a text ends in: the last child's own, else the one it inherits. */
    private fun endColour(component: Component, inherited: TextColor? = null): TextColor? =
        component.children().lastOrNull()?.let { endColour(it, component.color() ?: inherited) } ?: component.color() ?: inherited

    @Test
    fun `state flags cycle, border colours cycle and the back button returns to the categories`() {
        val host = withSpawn()
        host.run("Ann /pg menu spawn", "Ann click 12")
        // Three clicks on slot 0 give allow, deny, then unset. The file then holds build: UNSET,
        // so the cycle ends on an explicit UNSET rather than a removed key.
        val states = listOf("allow", "deny", "unset").map { slot(host.run("Ann click 0"), 0) }
        assertEquals(listOf("allow", "deny", "unset"), states.map { it.substringAfter("ꜱᴛᴀᴛᴜꜱ: ").substringBefore(" ") })
        assertContains(host.regionsFile.readText(), "build: UNSET")
        host.run("Ann click 49", "Ann click 32")
        // Each click on slot 1 moves the border colour on, first to red and then to orange.
        assertContains(slot(host.run("Ann click 1"), 1), "ꜱᴛᴀᴛᴜꜱ: red")
        assertContains(slot(host.run("Ann click 1"), 1), "ꜱᴛᴀᴛᴜꜱ: orange")
        assertContains(host.run("Ann click 49"), "[Ann menu] ᴘᴏʟʏɢᴜᴀʀᴅ (1.0.0) - ᴄᴀᴛᴇɢᴏʀɪᴇꜱ")
        // An unknown id is reported as no region at the player's location.
        assertContains(host.run("Ann /pg menu nosuch"), "${prefix}No region found at your location!")
    }

    @Test
    fun `string and integer flags are asked for in chat`() {
        val host = withSpawn()
        host.run("Ann /pg menu spawn", "Ann click 30")
        assertContains(host.run("Ann click 9"), "${prefix}Please type the new value for greeting in chat (type 'clear' to unset, or 'cancel' to exit):")
        val set = host.run("Ann chat Welcome home")
        assertContains(set, "${prefix}Successfully set greeting to Welcome home")
        // The chat line is cancelled, so the typed value is not broadcast, and the redrawn slot
        // shows the value in lower case.
        assertContains(set, "[host] AsyncPlayerChatEvent cancelled")
        assertContains(slot(set, 9), "ꜱᴛᴀᴛᴜꜱ: welcome home")
        host.run("Ann click 9")
        assertContains(host.run("Ann chat clear"), "${prefix}Successfully cleared greeting.")
        host.run("Ann click 25")
        // Integer flags accept only numbers or clear, and each answer, even a refused one, is
        // followed by a new click to reopen the prompt.
        assertContains(host.run("Ann chat bright"), "${prefix}Value must be an integer or 'clear'.")
        host.run("Ann click 25")
        assertContains(host.run("Ann chat 12"), "${prefix}Successfully set light-level to 12")
        host.run("Ann click 25")
        assertContains(host.run("Ann chat cancel"), "${prefix}Cancelled chat input.")
        // cancel leaves the earlier value of 12 in place.
        assertContains(host.regionsFile.readText(), "light-level: '12'")
    }

    @Test
    fun `search, copy and paste, the titles page and the global menu`() {
        val host = withSpawn()
        host.run("Ann left 20 64 20", "Ann right 30 70 30", "Ann /pg create other", "Ann /pg flag spawn pvp DENY", "Ann /pg menu spawn")
        host.run("Ann click 48")
        val found = host.run("Ann chat border")
        assertContains(found, "[Ann menu] ꜱᴇᴀʀᴄʜ: \"ʙᴏʀᴅᴇʀ\" (ꜱᴘᴀᴡɴ)")
        assertTrue(slot(found, 0).startsWith("  0: ᴠɪꜱᴜᴀʟ-ʙᴏʀᴅᴇʀ") && slot(found, 1).startsWith("  1: ʙᴏʀᴅᴇʀ-ᴄᴏʟᴏʀ"))
        // Searching for border lists only the two border flags, in slots 0 and 1.
        assertTrue(found.none { it.startsWith("  2: ") })
        host.run("Ann click 49")
        assertContains(host.run("Ann click 46"), "${prefix}Flags copied to clipboard!")
        host.run("Ann /pg menu other")
        assertContains(host.run("Ann click 47"), "${prefix}Flags pasted from clipboard!")
        host.run("Ann click 10")
        // host.lines holds every line printed so far, so slot reads the latest drawing, which
        // shows deny pasted from spawn's pvp DENY.
        assertContains(slot(host.lines, 0), "ꜱᴛᴀᴛᴜꜱ: deny")
        host.run("Ann /pg flag spawn entry-title <gold>Spawn", "Ann /pg menu spawn", "Ann click 34")
        val currentTitle = host.player("Ann").openView!!.topInventory.getItem(11)!!.itemMeta.lore()!![3]
        assertEquals(TextColor.fromHexString("#A3B1C6"), endColour(currentTitle), "the value's colours end before its closing quote")
        // The preview joins title and subtitle with |, leaving the subtitle empty here.
        assertContains(host.run("Ann click 12"), "[Ann title] Spawn | ")
        assertContains(host.run("Ann click 15"), "${prefix}Entry Subtitle is not set yet!")
        host.run("Ann click 14")
        host.run("Ann chat Have fun")
        assertContains(host.run("Ann click 15"), "[Ann title]  | Have fun")
        assertTrue(host.run("Ann /pg global").any { it == "[Ann menu] ᴘᴏʟʏɢᴜᴀʀᴅ (1.0.0) - ᴄᴀᴛᴇɢᴏʀɪᴇꜱ" })
    }
}

/*
 * Drives running plug-in hosts through scripted commands and checks what reaches the regions file.
 * One test saves a varied setup, loads it into a fresh host and expects the same file back. One
 * interleaves a hundred edits with reads of the file. One reaches the WorldGuard shim by
 * reflection.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import org.bukkit.World
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Test

class PersistenceTest : HostTest() {
    @Test
    fun `bounds, priority, parents, owners, members and every kind of flag are saved and loaded`() {
        val host = withSpawn()
        // The box from 20,60,20 to 30,70,30 becomes inner, a child of spawn with Bob as owner and
        // Carl as member. Its flags cover a state, a text, a number and a list of actions.
        host.run(
            "join Carl", "Ann left 20 60 20", "Ann right 30 70 30", "Ann /pg create inner", "Ann /pg setparent inner spawn",
            "Ann /pg addowner inner Bob", "Ann /pg addmember inner Carl", "Ann /pg flag spawn pvp DENY",
            "Ann /pg flag inner greeting Hello", "Ann /pg flag inner light-level 4", "Ann /pg flag inner exit-actions message bye"
        )
        host.stop()
        val saved = host.regionsFile.readText()
        // The number 4 is written as the quoted string '4', and y: 60.0 is the lower corner's
        // height.
        listOf("parent: spawn", "priority: 0", "greeting: Hello", "light-level: '4'", "- message bye", "pvp: DENY", "y: 60.0")
            .forEach { assertContains(saved, it) }

        val again = host()
        // Bob and Carl stand inside inner's 20..30 bounds, so the cancelled attack shows that the
        // pvp DENY set on spawn still applies there after loading.
        again.run("op Ann", "join Ann", "join Bob", "join Carl", "Bob move 25 64 25", "Carl move 26 64 26")
        assertContains(again.run("Bob attack Carl"), "[host] EntityDamageByEntityEvent cancelled")
        again.stop()
        // Loading and then saving must reproduce the file byte for byte, so key order and number
        // formats have to stay stable.
        assertEquals(saved, again.regionsFile.readText())
    }

    @Test
    fun `a save running in the background neither overwrites nor drops the changes made meanwhile`() {
        val host = withSpawn()
        // Odd rounds set DENY and even rounds ALLOW, and round n adds the nth member. Round 1
        // expects DENY with one member and round 2 expects ALLOW with two, so spawn must start
        // with no members.
        for (round in 1..100) {
            val state = if (round % 2 == 0) "ALLOW" else "DENY"
            host.run("Ann /pg addmember spawn Player$round", "Ann /pg flag spawn pvp $state")
            // The file is read straight after each run, with the host still going, so a late write
            // from an earlier save would show the previous state or a smaller count.
            val spawn = YamlConfiguration.loadConfiguration(host.regionsFile).getConfigurationSection("spawn")!!
            assertEquals(state, spawn.getConfigurationSection("flags")!!.getString("pvp"), "round $round")
            assertEquals(round, spawn.getStringList("members").size, "round $round")
        }
    }

    @Test
    fun `the WorldGuard shim answers PolyGuard's region manager of a world`() {
        val host = withSpawn()
        val world = host.server.worlds[0]
        val loader = host.server.pluginManager.getPlugin("PolyGuard")!!.javaClass.classLoader
        // getMethod matches declared parameter types, so a World argument is looked up as World
        // rather than as its instance's class; the String id uses its own class.
        fun call(target: Any, name: String, vararg args: Any) =
            target.javaClass.getMethod(name, *args.map { if (it is World) World::class.java else it.javaClass }.toTypedArray()).invoke(target, *args)
        val wg = loader.loadClass("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null)
        val manager = call(call(call(wg, "getPlatform"), "getRegionContainer"), "get", world)
        val container = loader.loadClass("velvinor.thebestharrison.polyguard.core.region.RegionContainer")
        // assertSame needs the very object, so the shim must hand out the manager that
        // RegionContainer itself holds.
        assertSame(call(container.getField("INSTANCE").get(null), "get", world), manager)
        assertNotNull(call(manager, "getRegion", "spawn"))
        assertSame(host.server.pluginManager.getPlugin("PolyGuard"), loader.loadClass("com.sk89q.worldguard.bukkit.WorldGuardPlugin").getMethod("inst").invoke(null))
    }
}

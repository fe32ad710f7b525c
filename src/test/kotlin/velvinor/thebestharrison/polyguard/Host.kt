package velvinor.thebestharrison.polyguard

import java.io.File
import java.util.Collections
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Location
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import standin.Console
import standin.StandinEntity
import standin.StandinServer

/** The stand-in server with PolyGuard enabled from its plugin.yml, driven by console lines. */
class Host(val dir: File, worldEdit: Boolean = false) {
    /**
     * Output can arrive from asynchronous tasks, so the list is synchronized.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val server = StandinServer(dir) { lines += it }
    private val console = Console(server)
    var running = true
        private set

    init {
        server.start(worldEdit)
    }

    /** Handles the lines and answers what they printed. */
    fun run(vararg input: String): List<String> {
        val from = lines.size
        input.forEach { console.handle(it) }
        // subList is only a view of the growing list, so it is copied before later lines are
        // added.
        return lines.subList(from, lines.size).toList()
    }

    fun stop() {
        // stop may be called twice, by restart and by the after-test hook, and only the first call
        // stops the server.
        if (running) server.stop()
        running = false
    }

    fun player(name: String) = server.player(name)!!

    /**
     * worlds[0] is the world called "world", whose regions go to world.yml.
     */
    fun block(x: Int, y: Int, z: Int) = server.worlds[0].getBlockAt(x, y, z)

    fun at(x: Double, y: Double, z: Double) = Location(server.worlds[0], x, y, z)

    fun entity(type: String, x: Double, y: Double, z: Double) = StandinEntity.create(type, at(x, y, z))!!

    /** Fires the event through the plug-in's handlers; true when one cancelled it. */
    fun cancels(event: Event): Boolean {
        server.pluginManager.callEvent(event)
        // Only Cancellable events may be passed in, or the cast fails.
        return (event as Cancellable).isCancelled
    }

    /** Ann sets the flag on spawn: ALLOW lets the event go ahead, DENY cancels it; then she clears it. */
    fun assertDecides(flag: String, event: () -> Event) {
        run("Ann /pg flag spawn $flag ALLOW")
        assertFalse(cancels(event()), "$flag ALLOW")
        run("Ann /pg flag spawn $flag DENY")
        assertTrue(cancels(event()), "$flag DENY")
        // Each check ends with the flag cleared, so the next case starts with no value.
        run("Ann /pg flag spawn $flag clear")
    }

    /** The saved regions, read once the asynchronous saves already started have finished. */
    val regionsFile: File
        get() {
            // Reading the file before pending saves finish could return old contents.
            server.scheduler.awaitAsync()
            return File(dir, "plugins/PolyGuard/regions/world.yml")
        }
}

/** Each test gets a folder of its own; the servers it started are stopped after it. */
abstract class HostTest {
    @TempDir
    lateinit var dir: File
    private val hosts = mutableListOf<Host>()

    /**
     * Every host of a test shares the folder, so a new host loads what the last one saved.
     */
    fun host(worldEdit: Boolean = false): Host = Host(dir, worldEdit).also { hosts += it }

    /** Stops the server and starts a new one in the same folder. */
    fun restart(host: Host): Host {
        host.stop()
        // The new server starts with nobody joined or opped, so callers run op and join again.
        return host()
    }

    /** Ann an operator with region spawn from 0 64 0 to 10 70 10, Bob not an operator. */
    fun withSpawn(): Host = host().also {
        // Ann is holding the wand when she clicks, so the two clicks set the selection corners.
        it.run("op Ann", "join Ann", "join Bob", "Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 0 64 0", "Ann right 10 70 10", "Ann /pg create spawn")
    }

    @AfterEach
    fun stopHosts() = hosts.forEach { it.stop() }
}

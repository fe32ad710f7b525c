package velvinor.thebestharrison.polyguard

import java.io.File
import java.util.Collections
import standin.Console
import standin.StandinServer

/** The stand-in server with PolyGuard enabled from its plugin.yml, driven by console lines. */
class Host(val dir: File, worldEdit: Boolean = false) {
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val server = StandinServer(dir) { lines += it }
    private val console = Console(server)

    init {
        server.start(worldEdit)
    }

    /** Handles the lines and answers what they printed. */
    fun run(vararg input: String): List<String> {
        val from = lines.size
        input.forEach { console.handle(it) }
        return lines.subList(from, lines.size).toList()
    }

    fun stop() = server.stop()

    fun restart(): Host {
        stop()
        return Host(dir)
    }

    fun player(name: String) = server.player(name)!!

    val regionsFile: File get() = File(dir, "plugins/PolyGuard/regions/world.yml")

    companion object {
        /** Ann an operator with region spawn from 0 64 0 to 10 70 10, Bob not an operator. */
        fun withSpawn(dir: File): Host = Host(dir).also {
            it.run("op Ann", "join Ann", "join Bob", "Ann /pg wand", "Ann hold BLAZE_ROD", "Ann left 0 64 0", "Ann right 10 70 10", "Ann /pg create spawn")
        }
    }
}

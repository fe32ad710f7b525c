// Stand-in for the Paper server (the host), used only to build and run PolyGuard here; not the real Paper.
package standin

import com.sk89q.worldedit.bukkit.WorldEditPlugin
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler

/**
 * Loads plug-ins the way the host does and keeps the worlds, players, commands and tasks.
 * Data folders are plugins/<name>/ under [root]; every line shown goes to [out].
 */
class StandinServer(private val root: File, private val out: (String) -> Unit = ::println) : Server {
    override val worlds = CopyOnWriteArrayList(listOf(World("world")))
    override val onlinePlayers = CopyOnWriteArrayList<StandinPlayer>()
    override val pluginManager = PluginManager()
    override val scheduler = BukkitScheduler()
    override val consoleSender: CommandSender = object : CommandSender {
        override val name = "CONSOLE"
        override val server: Server get() = this@StandinServer
        override val isOp = true

        override fun hasPermission(name: String) = true

        override fun sendMessage(message: Component) = print("[console] ${StandinPlayer.plain(message)}")
    }
    val ops = mutableSetOf<String>()
    val permissions = HashMap<String, MutableMap<String, Boolean>>()
    private val commands = HashMap<String, PluginCommand>()

    init {
        Bukkit.server = this
        val rootLogger = Logger.getLogger("")
        rootLogger.handlers.forEach { rootLogger.removeHandler(it) }
        rootLogger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) =
                print("[console] [${record.loggerName}] ${record.level}: ${record.message}" + (record.thrown?.let { " ($it)" } ?: ""))

            override fun flush() {}

            override fun close() {}
        })
    }

    @Synchronized
    fun print(line: String) = out(line)

    /** Loads WorldEdit first when asked, then the plug-in whose plugin.yml is on the classpath. */
    fun start(worldEdit: Boolean = false) {
        if (worldEdit) enable(WorldEditPlugin(), WorldEditPlugin.DESCRIPTION)
        val url = javaClass.classLoader.getResource("plugin.yml") ?: error("No plugin.yml on the classpath")
        val description = url.openStream().use { PluginDescriptionFile.read(it) }
        val loader = PluginClassLoader(URL(url.toString().removeSuffix("plugin.yml")), javaClass.classLoader)
        enable(loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin, description)
    }

    private fun enable(plugin: JavaPlugin, description: PluginDescriptionFile) {
        plugin.init(this, description, File(root, "plugins/${description.name}"))
        // Only the aliases are read from each command's entry, while Paper also applies its
        // permission, usage and description.
        for ((name, spec) in description.commands) {
            val aliases = (spec["aliases"] as? List<*>)?.map { it.toString() } ?: listOfNotNull(spec["aliases"]?.toString())
            val command = PluginCommand(name, aliases, plugin, plugin)
            (aliases + name).forEach { commands[it.lowercase()] = command }
        }
        pluginManager.plugins += plugin
        // An exception from onEnable escapes start here, while Paper logs it and disables the
        // plug-in.
        plugin.onEnable()
    }

    /** Disables the plug-ins, last loaded first, then waits for their asynchronous tasks. */
    fun stop() {
        for (plugin in pluginManager.plugins.reversed()) {
            // An exception from onDisable ends this loop and leaves the remaining plug-ins
            // enabled, while Paper logs it and moves on.
            plugin.onDisable()
            scheduler.cancelTasks(plugin)
            pluginManager.unregisterAll(plugin)
            commands.values.removeIf { it.plugin == plugin }
            pluginManager.plugins.remove(plugin)
        }
        scheduler.awaitAsync()
    }

    /** One tick: the due tasks run, then each player's particles of that tick are shown. */
    fun tick() {
        scheduler.tick()
        onlinePlayers.forEach { it.flushParticles() }
    }

    fun player(name: String): StandinPlayer? = onlinePlayers.firstOrNull { it.name == name }

    override fun getOfflinePlayer(name: String): OfflinePlayer = player(name) ?: object : OfflinePlayer {
        override val uniqueId = idOf(name)
        override val name = name
    }

    override fun getPluginCommand(name: String): PluginCommand? = commands[name.lowercase()]

    override fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val parts = commandLine.split(" ").dropLastWhile { it.isEmpty() }
        // Only bare names and aliases match here, while Paper also accepts each command prefixed
        // with its plug-in's name and a colon.
        val command = commands[parts.firstOrNull()?.lowercase()] ?: run {
            sender.sendMessage(Component.text("Unknown command: $commandLine"))
            return false
        }
        try {
            command.execute(sender, parts[0], parts.drop(1).toTypedArray())
        } catch (e: Exception) {
            Logger.getLogger(command.plugin.name).log(java.util.logging.Level.SEVERE, "Unhandled exception executing '$commandLine'", e)
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"))
        }
        return true
    }

    fun tabComplete(sender: Player, line: String): List<String> {
        val parts = line.split(" ")
        val command = commands[parts[0].lowercase()] ?: return emptyList()
        return command.tabComplete(sender, parts[0], parts.drop(1).toTypedArray())
    }

    /** Each plug-in gets classes of its own, as on a real server; the host's classes are shared. */
    private class PluginClassLoader(root: URL, parent: ClassLoader) : URLClassLoader(arrayOf(root), parent) {
        private val hostPackages = listOf("org.bukkit.", "com.destroystokyo.", "com.sk89q.worldedit.", "standin.")

        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (hostPackages.any { name.startsWith(it) }) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: try {
                findClass(name)
            } catch (e: ClassNotFoundException) {
                super.loadClass(name, resolve)
            }
        }
    }

    companion object {
        /** The offline-mode id of a player name, the same in every run. */
        fun idOf(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    }
}

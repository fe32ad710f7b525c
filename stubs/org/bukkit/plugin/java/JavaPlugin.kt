// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile

abstract class JavaPlugin : Plugin, CommandExecutor {
    lateinit var server: Server
        private set
    final override lateinit var description: PluginDescriptionFile
        private set
    lateinit var dataFolder: File
        private set

    override val name: String get() = description.name

    val logger: Logger get() = Logger.getLogger(name)

    /** What the host hands a plug-in before enabling it. */
    fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
    }

    /**
     * Paper lowercases the name and, failing a match, also tries it prefixed with the plugin's own
     * name; this lookup uses the name only as given.
     */
    fun getCommand(name: String): PluginCommand? = server.getPluginCommand(name)?.takeIf { it.plugin == this }

    override fun onEnable() {}

    override fun onDisable() {}

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean = false

    companion object {
        @JvmStatic
        fun <T : JavaPlugin> getPlugin(clazz: Class<T>): T =
            clazz.cast(Bukkit.getPluginManager().plugins.firstOrNull { clazz.isInstance(it) }
                ?: throw IllegalArgumentException("${clazz.name} is not loaded"))
    }
}

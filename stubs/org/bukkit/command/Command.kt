// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import org.bukkit.Server
import org.bukkit.plugin.Plugin

interface CommandSender : Audience {
    val name: String
    val server: Server
    val isOp: Boolean

    fun hasPermission(name: String): Boolean
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>?
}

abstract class Command(val name: String, val aliases: List<String>)

/** A command that a plug-in declares in its plugin.yml. */
class PluginCommand(name: String, aliases: List<String>, val plugin: Plugin, private var executor: CommandExecutor) : Command(name, aliases) {
    var tabCompleter: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor ?: plugin as CommandExecutor
    }

    /**
     * Unlike Paper, this stub runs no enabled or permission check first, and a false result sends
     * no usage message.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean = executor.onCommand(sender, this, label, args)

    fun tabComplete(sender: CommandSender, alias: String, args: Array<String>): List<String> =
        (tabCompleter ?: executor as? TabCompleter)?.onTabComplete(sender, this, alias, args) ?: emptyList()
}

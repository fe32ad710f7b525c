// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

interface Server {
    val worlds: List<World>
    val onlinePlayers: Collection<Player>
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
    val consoleSender: CommandSender

    fun getOfflinePlayer(name: String): OfflinePlayer

    fun getPluginCommand(name: String): PluginCommand?

    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean
}

interface OfflinePlayer {
    val uniqueId: java.util.UUID
    val name: String?
}
